package kd.fi.cal.common.helper;

import java.util.List;
import java.util.Map;

import kd.fi.cal.common.model.CalculateInParams;

/**
 * Calls the customer extension events of the costing steps. A customer registers them as plug-ins
 * of the deployed product; this module registers none, so each call has no listener to reach.
 */
public class CalCustomEventCallHelper {

    /** After the in-cost summary costs were written back: the rows and their detail rows. */
    @SuppressWarnings("rawtypes")
    public static void calRecSumEventCall(List<CalculateInParams> params, Map<String, List> detailMap, long costAccountId) {
    }

    /** After the abnormal costs were applied: the task's parameters. */
    public static void calExceptionCostEventCall(Map<String, Object> params) {
    }
}
