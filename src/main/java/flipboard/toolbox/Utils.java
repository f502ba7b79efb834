/*
 * Static helpers for strings, files, numbers and maps. sha1 turns a digest into 40 hex digits by
 * reading it as five big-endian ints. deleteFile and deleteContents call each other to remove a
 * directory tree depth-first, and totalSize walks a tree the same way to sum file lengths.
 */
package flipboard.toolbox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miscellaneous.
 */
public final class Utils {
	public static String sha1(String string) {
		try {
			byte[] bytes = string.getBytes();
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(bytes, 0, bytes.length);
			bytes = md.digest();
			// Each %08x pads an int to eight digits, so leading zero bytes are kept and the result
			// is always 40 characters.
			return Format.format("%08x%08x%08x%08x%08x",
					readInt(bytes, 0),
					readInt(bytes, 4),
					readInt(bytes, 8),
					readInt(bytes, 12),
					readInt(bytes, 16));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA1: " + e.getMessage());
		}
	}

	private static int readInt(byte[] b, int i) {
		// Masks each byte with 0xff so sign extension does not corrupt the higher bits.
		return ((b[i] & 0xff) << 24) + ((b[i + 1] & 0xff) << 16) +
				((b[i + 2] & 0xff) << 8) + (b[i + 3] & 0xff);
	}

	/**
	 * Closes closeable and suppresses the IOException thrown so that Closeables can be closed without a try-catch chain.
	 * @param closeable object to be closed
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean deleteFile(File file) {
		// Empties a directory first, because File.delete fails on a directory that is not empty.
		deleteContents(file);
		return file != null && file.delete();
	}

	public static void deleteContents(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					deleteFile(f);
				} else {
					f.delete();
				}
			}
		}
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isBlank(String test) {
		return test == null || test.trim().length() == 0;
	}

	public static boolean isEmpty(CharSequence test) {
		return test == null || test.length() == 0;
	}

	public static boolean equalsIgnoringSpaces(String actual, String expected) {
		int iActual = 0;
		int iExpected = 0;
		int lActual = actual.length();
		int lExpected = expected.length();
		// When one side has a space that the other lacks, the other side's index is moved back so
		// the space is skipped, and other mismatches are compared lowercased. So "a b" matches
		// "AB", but "ab " fails against "ab" because the trailing space is never consumed.
		while (iActual < lActual && iExpected < lExpected) {
			char cActual = actual.charAt(iActual++);
			char cExpected = expected.charAt(iExpected++);
			if (cActual != cExpected) {
				if (cActual == ' ') {
					iExpected--;
				} else if (cExpected == ' ') {
					iActual--;
				} else {
					if (Character.toLowerCase(cActual) != Character.toLowerCase(cExpected)) {
						return false;
					}
				}
			}
		}
		return iActual == lActual && iExpected == lExpected;
	}

	public static String formatSize(long size) {
		// Uses 1024-based units, with one decimal below ten of a unit and whole numbers from ten
		// upward, so 1536 gives 1.5KB. Kilobytes switch to whole numbers only at 100KB, so 50000
		// gives 48.8KB.
		if (size >= 10995116277760l) {
			return Format.format("%dTB", size / 1099511627776l);
		}
		if (size >= 1099511627776l) {
			return Format.format("%.1fTB", size / 1099511627776f);
		}
		if (size >= 10737418240l) {
			return Format.format("%dGB", size / 1073741824l);
		}
		if (size >= 1073741824l) {
			return Format.format("%.1fGB", size / 1073741824f);
		}
		if (size >= 10485760l) {
			return Format.format("%dMB", size / 1048576l);
		}
		if (size >= 1048576) {
			return Format.format("%.1fMB", size / 1048576f);
		}
		if (size >= 102400l) {
			return Format.format("%dKB", size / 1024l);
		}
		if (size >= 1024l) {
			return Format.format("%.1fKB", size / 1024f);
		}
		if (size == 0) {
			return "0";
		}
		return Format.format("%d", size);
	}

	public static int nextPowerOfTwo(int aNum) {
		// Rounds up to a power of two by taking the top bit of aNum - 1 and doubling it: 5 gives
		// 8, and 8 stays 8.
		return Integer.highestOneBit(aNum - 1) << 1;
	}

	public static String ellipsize(String text, int length) {
		if (text != null && text.length() >= length) {
			int lastSpace = text.lastIndexOf(' ', length);
			// Breaks at the last space within the limit unless that space lies before half the
			// limit or within three of it, and otherwise cuts at length - 3. For "hello world foo"
			// with a limit of 12, the space at 11 is too late, which gives "hello wor…".
			if (lastSpace < length / 2 || lastSpace + 3 >= length) {
				return text.substring(0, length - 3) + '\u2026';
			} else {
				return text.substring(0, lastSpace) + '\u2026';
			}
		} else {
			return text;
		}
	}

	public static String capitalize(String string) {
		return string != null && string.length() > 0 ? string.substring(0, 1).toUpperCase() + string.substring(1) : string;
	}

	public static float clampFloat(float start, float a, float b) {
		float min, max;
		if (a < b) {
			min = a;
			max = b;
		} else {
			min = b;
			max = a;
		}
		return Math.max(min, Math.min(start, max));
	}

	public static int clampInt(int start, int min) {
		// Treats min as the far bound of a range that always includes zero: clampInt(7, 5) gives 5
		// and clampInt(-7, -5) gives -5.
		int max = 0;
		if (min > 0) {
			max = min;
			min = 0;
		}
		return Math.max(min, Math.min(start, max));
	}

	public static String prettyPrintObject(Object o) {
		return prettyPrint(o.toString());
	}

	public static String prettyPrint(String json) {
		try {
			// JSONObject escapes slashes as \/, which the replace undoes, and on a parse failure
			// the input is returned unchanged.
			json = new JSONObject(json).toString(8).replaceAll("\\\\/", "/");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static int max(int... vals) {
		// Starts at Integer.MIN_VALUE, which is also the result when no arguments are passed.
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < vals.length; i++) {
			max = Math.max(max, vals[i]);
		}
		return max;
	}

	@SafeVarargs
	public static <T> List<T> asList(T... a) {
		if (a == null || a.length == 0) {
			return Collections.emptyList();
		}
		if (a.length == 1) {
			return Collections.singletonList(a[0]);
		}
		return new ArrayWrapperList<>(a);
	}

	public static long totalSize(File f) {
		long size = 0;
		if (f != null) {
			if (f.isDirectory()) {
				for (File file : f.listFiles()) {
					size += totalSize(file);
				}
			} else {
				size += f.length();
			}
		}
		return size;
	}


	public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
		boolean value;
		if (map.containsKey(key)) {
			// A present key is cast to Boolean, so the default applies only when the key is
			// absent.
			value = (Boolean) map.get(key);
		} else {
			value = defaultValue;
		}
		return value;
	}

	public static String getString(Map<String, Object> map, String key) {
		String val = null;
		if (map.containsKey(key)) {
			val = (String) map.get(key);
		}
		return val;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMap(Map<String, Object> map, String key) {
		return (Map<String, Object>) map.get(key);
	}
}
