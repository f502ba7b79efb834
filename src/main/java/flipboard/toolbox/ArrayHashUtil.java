package flipboard.toolbox;

import java.util.Arrays;

/**
 * Hash codes made of several values.
 */
public final class ArrayHashUtil {
	public static int hash(int... values) {
		return Arrays.hashCode(values);
	}
}
