package flipboard.json;

import com.google.gson.FieldAttributes;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Reads and writes JSON with one shared Gson. The models' public fields are the JSON members; the
 * fields behind Kotlin delegated properties are client state and are left out.
 */
public final class JsonUtil {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * The classes whose unknown members are kept, see {@link HasUnknownElements}.
	 */
	private static final Set<Class<?>> typesWithUnknownElements = new HashSet<>();

	private static final Gson gson = new GsonBuilder()
			.setExclusionStrategies(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes f) {
					return f.getName().endsWith("$delegate");
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return false;
				}
			})
			.registerTypeAdapterFactory(new UnknownElementsAdapterFactory())
			.create();

	/**
	 * Keeps the unknown members of the given {@link HasUnknownElements} classes when they are read,
	 * and writes them back with the object.
	 */
	public static void registerTypes(Class<?>... types) {
		synchronized (typesWithUnknownElements) {
			typesWithUnknownElements.addAll(Arrays.asList(types));
		}
	}

	public static Gson getGson() {
		return gson;
	}

	public static Gson gson() {
		return gson;
	}

	public static String toJson(Object value) {
		return gson.toJson(value);
	}

	public static byte[] toBytes(Object value) {
		return toJson(value).getBytes(UTF_8);
	}

	public static byte[] toJsonBytes(Object value) {
		return toBytes(value);
	}

	/**
	 * Writes the value to the stream, which is flushed but left open, so more values can follow.
	 */
	public static void writeJson(Object value, OutputStream output) throws IOException {
		Writer writer = new OutputStreamWriter(output, UTF_8);
		gson.toJson(value, writer);
		writer.flush();
	}

	public static void writeFile(Object value, File file) throws IOException {
		OutputStream output = new FileOutputStream(file);
		try {
			writeJson(value, output);
		} finally {
			output.close();
		}
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static <T> T fromJson(String json, TypeDescriptor<T> type) {
		return gson.fromJson(json, type.getType());
	}

	/**
	 * Reads one value from UTF-8 bytes; null bytes give null.
	 */
	public static <T> T fromJson(byte[] json, Class<T> type) {
		if (json == null) {
			return null;
		}
		return fromJson(new ByteArrayInputStream(json), type);
	}

	/**
	 * Reads one value from the stream; a null stream gives null.
	 */
	public static <T> T fromJson(InputStream input, Class<T> type) {
		if (input == null) {
			return null;
		}
		return gson.fromJson(new InputStreamReader(input, UTF_8), type);
	}

	public static <T> T fromJson(InputStream input, TypeToken<T> type) {
		return gson.fromJson(new InputStreamReader(input, UTF_8), type.getType());
	}

	public static <T> T fromStream(InputStream input, Class<T> type) {
		return fromJson(input, type);
	}

	public static <T> T fromBytes(byte[] json, Class<T> type) {
		return fromJson(json, type);
	}

	public static <T> T fromBytes(byte[] json, Type type) {
		return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(json), UTF_8), type);
	}

	public static <T> T fromFile(File file, Class<T> type) throws IOException {
		InputStream input = new FileInputStream(file);
		try {
			return fromJson(input, type);
		} finally {
			input.close();
		}
	}

	/**
	 * Like {@link #fromJson(byte[], Class)}, but missing data or data that is not valid JSON gives
	 * null instead of an exception.
	 */
	public static <T> T parse(byte[] json, Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/**
	 * The values that follow one another in the stream, read one at a time as the iterator is
	 * advanced.
	 */
	public static <T> Iterator<T> readValues(InputStream input, Class<T> type) {
		return new ValueIterator<>(new InputStreamReader(input, UTF_8), type);
	}

	/**
	 * The values that follow one another in the stream; the stream can be iterated once.
	 */
	public static <T> Iterable<T> readStream(final Reader reader, final Class<T> type) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new ValueIterator<>(reader, type);
			}
		};
	}

	public static <T> Iterable<T> readStream(InputStream input, Class<T> type) {
		return readStream(new InputStreamReader(input, UTF_8), type);
	}

	private static final class ValueIterator<T> implements Iterator<T> {
		private final JsonReader reader;
		private final Class<T> type;

		ValueIterator(Reader input, Class<T> type) {
			reader = new JsonReader(input);
			// Lenient, so that several top-level values may follow one another.
			reader.setLenient(true);
			this.type = type;
		}

		@Override
		public boolean hasNext() {
			try {
				return reader.peek() != JsonToken.END_DOCUMENT;
			} catch (IOException e) {
				throw new JsonParseException(e);
			}
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return gson.fromJson(reader, type);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private static final class UnknownElementsAdapterFactory implements TypeAdapterFactory {
		@Override
		public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken) {
			final Class<? super T> rawType = typeToken.getRawType();
			synchronized (typesWithUnknownElements) {
				if (!typesWithUnknownElements.contains(rawType)) {
					return null;
				}
			}
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
			final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
			final Set<String> knownNames = memberNames(rawType);
			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					if (value == null) {
						out.nullValue();
						return;
					}
					JsonObject tree = delegate.toJsonTree(value).getAsJsonObject();
					Map<String, Object> unknown = ((HasUnknownElements) value).getUnknownElements();
					if (unknown != null) {
						// The field that holds the unknown members is written as those members.
						for (Field field : fields(rawType)) {
							try {
								field.setAccessible(true);
								if (field.get(value) == unknown) {
									tree.remove(memberName(field));
								}
							} catch (IllegalAccessException ignored) {
							}
						}
						for (Map.Entry<String, Object> entry : unknown.entrySet()) {
							if (!tree.has(entry.getKey())) {
								tree.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
							}
						}
					}
					elementAdapter.write(out, tree);
				}

				@Override
				public T read(JsonReader in) throws IOException {
					JsonElement tree = elementAdapter.read(in);
					if (tree == null || tree.isJsonNull()) {
						return null;
					}
					T value = delegate.fromJsonTree(tree);
					Map<String, Object> unknown = new LinkedHashMap<>();
					for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
						if (!knownNames.contains(entry.getKey())) {
							unknown.put(entry.getKey(), toPlainValue(entry.getValue()));
						}
					}
					if (!unknown.isEmpty()) {
						((HasUnknownElements) value).setUnknownElements(unknown);
					}
					return value;
				}
			};
		}

		/**
		 * Maps, lists, strings, booleans and numbers for the JSON; numbers keep their exact text,
		 * so they are written back as they came.
		 */
		private static Object toPlainValue(JsonElement element) {
			if (element.isJsonObject()) {
				Map<String, Object> map = new LinkedHashMap<>();
				for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
					map.put(entry.getKey(), toPlainValue(entry.getValue()));
				}
				return map;
			} else if (element.isJsonArray()) {
				List<Object> list = new ArrayList<>();
				for (JsonElement item : element.getAsJsonArray()) {
					list.add(toPlainValue(item));
				}
				return list;
			} else if (element.isJsonPrimitive()) {
				JsonPrimitive primitive = element.getAsJsonPrimitive();
				if (primitive.isBoolean()) {
					return primitive.getAsBoolean();
				} else if (primitive.isNumber()) {
					return primitive.getAsBigDecimal();
				} else {
					return primitive.getAsString();
				}
			} else {
				return null;
			}
		}

		private static Set<String> memberNames(Class<?> type) {
			Set<String> names = new HashSet<>();
			for (Field field : fields(type)) {
				names.add(memberName(field));
				SerializedName serializedName = field.getAnnotation(SerializedName.class);
				if (serializedName != null) {
					names.addAll(Arrays.asList(serializedName.alternate()));
				}
			}
			return names;
		}

		private static String memberName(Field field) {
			SerializedName serializedName = field.getAnnotation(SerializedName.class);
			return serializedName != null ? serializedName.value() : field.getName();
		}

		/**
		 * The instance fields of the class and its superclasses.
		 */
		private static Set<Field> fields(Class<?> type) {
			Set<Field> fields = new HashSet<>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
						fields.add(field);
					}
				}
			}
			return fields;
		}
	}
}
