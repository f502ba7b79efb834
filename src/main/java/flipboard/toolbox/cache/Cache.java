package flipboard.toolbox.cache;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Values stored under string keys.
 */
public interface Cache {
	void put(String cacheKey, Object value);

	/**
	 * @return the value stored under the key, or null
	 */
	<T> T get(String cacheKey, Class<T> clazz);

	<T> T getOfType(String cacheKey, Type type);

	void remove(String cacheKey);

	void clear();

	Map<String, Object> getAll();
}
