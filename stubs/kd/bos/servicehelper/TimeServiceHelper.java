// Stand-in of the platform's time service: the local clock.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {
    /** Today at 00:00. */
    public static Date today() {
        return Date.from(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    public static Date now() {
        return new Date();
    }

    /** The user's now as text, "yyyy-MM-dd HH:mm:ss". */
    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }
}
