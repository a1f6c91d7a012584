/*
 * Hands the given parameter map unchanged to the doService method of ExceCostSummaryBillPlugin.
 */
package kd.fi.cal.formplugin.summary.service;

import java.util.Map;

import kd.fi.cal.formplugin.summary.ExceCostSummaryBillPlugin;

public  class ExceCostSummaryService {

    public  void  doService(Map<String,Object> params){
        // Each call builds a new plugin instance.
        ExceCostSummaryBillPlugin aicCostComputeBillPlugin = new ExceCostSummaryBillPlugin();
        aicCostComputeBillPlugin.doService(params);
    }


}
