// A stand-in for the maker's JSON library configuration (com.flipboard.json), which is not
// fetched here: it holds the serializer the app registers at start-up.
package com.flipboard.json;

public final class JsonConfig {
    private static Object jsonSerializer;

    private JsonConfig() {
    }

    public static void setJsonSerializer(Object serializer) {
        jsonSerializer = serializer;
    }
}
