package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

public class WriteLogHelper {

    /**
     * Logs an exception with the place it was caught.
     */
    public static void writeErrorLog(Log logger, String where, Exception e) {
        logger.error(where, e);
    }
}
