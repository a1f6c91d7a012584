/*
 * Loads the two localized prompts of the settlement parameter form from the fi-cal-formplugin
 * resources, each under its own key, with the Chinese text as the default.
 */
package kd.fi.cal.formplugin.settleparam.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * The tip texts of the inner settlement parameter form.
 */
public class FormLang {

    public static String plsSelectTagFieldName() {
        return ResManager.loadKDString("请选择归集维度。", "FormLang_0", "fi-cal-formplugin");
    }

    public static String plsSelectOwnerType() {
        return ResManager.loadKDString("请先选择货主类型。", "FormLang_1", "fi-cal-formplugin");
    }
}
