/*
 * Keeps one static int array that any code may read or replace.
 */
package flipboard.util;

public final class IntArrays {
    /**
     * Starts empty, so its length is zero until reassigned.
     */
    public static int[] values = {};
}
