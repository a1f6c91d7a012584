package kd.fi.cal.common.util;

import java.util.Arrays;

public class ArrayUtils {

    /**
     * The first array followed by the others, for example ({a}, {b, c}) gives {a, b, c}.
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        T[] all = Arrays.copyOf(first, length);
        int at = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, all, at, array.length);
            at += array.length;
        }
        return all;
    }
}
