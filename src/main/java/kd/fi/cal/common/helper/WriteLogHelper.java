/*
 * Writes error and info entries to the given platform logger on behalf of the caller.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

public class WriteLogHelper {

    /**
     * Logs an exception with the place it was caught.
     */
    public static void writeErrorLog(Log logger, String where, Exception e) {
        // The place is the message, and the exception is passed along so its stack trace is
        // logged.
        logger.error(where, e);
    }

    /** Logs a message at info level, with the values it names. */
    public static void writeInfoLog(Log logger, String message, Object... values) {
        logger.info(message, values);
    }
}
