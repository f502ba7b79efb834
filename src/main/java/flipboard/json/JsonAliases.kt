package flipboard.json

// The same JSON helpers, under the names some callers use.
typealias JsonSerializationWrapper = JsonUtil
typealias JsonSerializer = JsonUtil
typealias Json = JsonUtil
typealias StringListTypeToken<T> = TypeDescriptor<T>
