// Stand-in of the platform's config client string utilities.
package kd.bos.config.client.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
