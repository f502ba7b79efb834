/*
 * Stores each cache entry as one file in a directory, named by the URL-encoded key and written and
 * read by the serializer. Every keyed method encodes the key the same way, so put, get, getOfType
 * and remove reach the same file, and getAll decodes file names back into keys. clear removes the
 * directory's contents but keeps the directory itself.
 */
package flipboard.toolbox.cache;

import android.support.v4.util.ArrayMap;

import java.net.URLDecoder;
import flipboard.toolbox.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A cache that stores each entry as a file in a directory.
 */
public final class FileCache implements Cache {

	private final File directory;
	private final Serializer serializer;

	public FileCache(File directory, Serializer serializer) {
		this.directory = directory;
		this.serializer = serializer;
	}

	@Override
	public final void put(String cacheKey, Object value) {
		cacheKey = encodeKey(cacheKey);
		serializer.write(new File(directory, cacheKey), value);
	}

	@Override
	public final <T> T get(String cacheKey, Class<T> clazz) {
		cacheKey = encodeKey(cacheKey);
		return serializer.read(new File(directory, cacheKey), clazz);
	}

	@Override
	public final <T> T getOfType(String cacheKey, Type type) {
		cacheKey = encodeKey(cacheKey);
		return serializer.read(new File(directory, cacheKey), type);
	}

	@Override
	public final void remove(String cacheKey) {
		cacheKey = encodeKey(cacheKey);
		new File(directory, cacheKey).delete();
	}

	private static String encodeKey(String cacheKey) {
		try {
			// URL encoding turns characters such as / into escapes, so "a/b c" becomes "a%2Fb+c"
			// and each key names a single file directly inside the directory.
			cacheKey = URLEncoder.encode(cacheKey, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return cacheKey;
	}

	@Override
	public final void clear() {
		Utils.deleteContents(directory);
	}

	@Override
	public final Map<String, Object> getAll() {
		File[] files = directory.listFiles();
		// A missing directory, or one that cannot be listed, yields an empty map.
		if (files == null) return Collections.emptyMap();
		List<String> names = new ArrayList<String>(files.length);
		for (File file : files) {
			try {
				names.add(URLDecoder.decode(file.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException ignored) {
			}
		}

		ArrayMap<String, Object> entries = new ArrayMap<String, Object>(names.size());
		for (int i = 0, namesSize = names.size(); i < namesSize; i++) {
			String name = names.get(i);
			// Pairs each decoded name with the file at the same index in the listing.
			File file = files[i];
			Object value = serializer.read(file, Object.class);
			entries.put(name, value);
		}
		return entries;
	}
}
