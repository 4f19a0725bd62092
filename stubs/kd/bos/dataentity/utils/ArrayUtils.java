// Stand-in for the platform's ArrayUtils: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A copy of the array with the element appended. */
    public static <T> T[] add(T[] array, T element) {
        T[] out = Arrays.copyOf(array, array.length + 1);
        out[array.length] = element;
        return out;
    }
}
