package flipboard.toolbox.cache;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Writes values to files and reads them back, for {@link FileCache}.
 */
public interface Serializer {
	void write(File file, Object value);

	/**
	 * @return the value in the file, or null when there is none
	 */
	<T> T read(File file, Class<T> clazz);

	<T> T read(File file, Type type);
}
