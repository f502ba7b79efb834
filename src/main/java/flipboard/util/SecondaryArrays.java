/*
 * Holds one public static int array, which starts empty and can be reassigned.
 */
package flipboard.util;

public final class SecondaryArrays {
    public static int[] values = {};
}
