package app.media2;

/**
 * Null-check utility methods for arrays.
 */
public abstract class ArrayNullChecker {

    /**
     * Checks that the given array slice contains only non-null elements.
     *
     * @param len the length of the slice to verify, the first len elements (indices [0, len)) will
     *     be verified.
     * @param array the array to verify.
     * @throws NullPointerException if one of the first len elements is null
     */
    public static void checkElementsNotNull(int len, Object[] array) {
        // A len above array.length throws ArrayIndexOutOfBoundsException. A len of zero or less
        // checks nothing, even on a null array.
        for (int i = 0; i < len; i++) {
            if (array[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
    }

}
