/*
 * One static helper that joins arrays into a new one, leaving the inputs unchanged.
 */
package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * Array utilities.
 */
public class ArrayUtils {

    /**
     * The first array followed by the others, in order.
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // The copy keeps the first array's runtime element type and already has room for the tail,
        // which arraycopy then fills; lengths 2, 1 and 0 give a result of 3.
        T[] all = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, all, offset, array.length);
            offset += array.length;
        }
        return all;
    }
}
