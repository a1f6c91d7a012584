/*
 * One static call builds the show parameter and hands it to the calling plug-in's view. The custom
 * keys "type" and "costaccountids" carry the edit type and the account ids to the opened form.
 */
package kd.fi.cal.formplugin.setting.accountparams;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opens the editor of the account-level parameters (cal_accountparams) for some cost accounts,
 * modal; the plug-in that asks hears of its close (callback id: the edit type).
 */
public class ShowAccountParamsModifyViewHelper {
    public static void showModifyView(String type, String caption, String costAccountIds, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cal_accountparams");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("costaccountids", costAccountIds);
        // The callback id is the type itself, so the plug-in's close handler can branch on the
        // action id to know which edit was closed. costAccountIds travels as one string and is not
        // parsed here.
        parameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(parameter);
    }
}
