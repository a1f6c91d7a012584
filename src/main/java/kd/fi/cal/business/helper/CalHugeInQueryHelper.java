package kd.fi.cal.business.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * Large "in" queries are cut into batches: the batch size is the parameter huge_in_batch_size,
 * 1000 when it is not set.
 */
public class CalHugeInQueryHelper {
    private static final int DEFAULT_BATCH_SIZE = 1000;

    public int getBatchSize() {
        int size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.HUGE_IN_BATCH_SIZE);
        return size > 0 ? size : DEFAULT_BATCH_SIZE;
    }
}
