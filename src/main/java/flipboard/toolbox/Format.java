package flipboard.toolbox;

import java.util.Locale;

/**
 * String formatting with a fixed locale, so numbers come out the same whatever the device language.
 */
public final class Format {
	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
