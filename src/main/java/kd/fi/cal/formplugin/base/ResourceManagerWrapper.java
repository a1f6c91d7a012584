/*
 * Static accessors that return localized prompt texts for period closing, cost calculation and
 * settlement. Each one loads a string by key from the "fi-cal-formplugin" resource, with the
 * Chinese text as the default.
 */
package kd.fi.cal.formplugin.base;

import kd.bos.dataentity.resource.ResManager;

public class ResourceManagerWrapper {
    public static String getCostCalcMsg() {
        // An empty argument array means the text has no placeholders to fill.
        return ResManager.loadKDString("期末成本计算", "CloseAccountPlugin_14", "fi-cal-formplugin", new Object[0]);
    }

    public static String getDiffCalcMsg() {
        return ResManager.loadKDString("差异分摊计算", "CloseAccountPlugin_15", "fi-cal-formplugin", new Object[0]);
    }

    public static String getCalcMsg() {
        return ResManager.loadKDString("正在运行中，反关账会终止当前正在计算的任务，是否确认反关账？", "CloseAccountPlugin_17", "fi-cal-formplugin", new Object[0]);
    }

    public static String getNoDiffCalcPerm() {
        return ResManager.loadKDString("没有权限中断计算。", "CloseAccountPlugin_16", "fi-cal-formplugin", new Object[0]);
    }

    public static String getIsCostCalc() {
        return ResManager.loadKDString("存货数据变动后未进行成本计算。", "SettleAccountPlugin_33", "fi-cal-formplugin", new Object[0]);
    }
}
