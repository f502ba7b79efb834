package flipboard.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Names a generic type for {@link JsonUtil}. An anonymous subclass
 * ({@code object : TypeDescriptor<Map<String, Set<String>>>() {}}) carries its full type argument; a
 * plain instance describes any JSON value (objects become maps, arrays become lists).
 */
public class TypeDescriptor<T> {
	private final Type type;

	public TypeDescriptor() {
		Type superclass = getClass().getGenericSuperclass();
		if (superclass instanceof ParameterizedType) {
			type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
		} else {
			type = Object.class;
		}
	}

	public Type getType() {
		return type;
	}
}
