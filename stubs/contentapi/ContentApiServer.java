package contentapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the content API server, which can't be had here. It answers, on loopback, the
 * calls of the app's FlapNetwork, FlintNetwork and Flap clients at a base URL such as
 * http://127.0.0.1:PORT (the app's "server_baseurl" preference), keeps its state in memory and
 * serves the small invented content set in content.json (on the class path).
 *
 * <p>Run it with {@code mvn -q exec:java -Dexec.mainClass=contentapi.ContentApiServer
 * -Dexec.args=PORT} (0 picks a free port), or from a test with {@link #start(int)},
 * {@link #port()} and {@link #stop()}.
 */
public final class ContentApiServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Api api;

    private ContentApiServer(HttpServer server, ExecutorService executor, Api api) {
        this.server = server;
        this.executor = executor;
        this.api = api;
    }

    /** Starts a server with a fresh state on the given loopback port, 0 for a free one. */
    public static ContentApiServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final Api api = new Api(Store.load(), "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", exchange -> handle(api, exchange));
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "contentapi");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return new ContentApiServer(server, executor, api);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The push registration ids the server holds for the user. */
    public List<String> pushTokens(String uid) {
        synchronized (api.store) {
            Store.Account account = api.store.accounts.get(uid);
            return account == null ? Collections.emptyList() : new ArrayList<>(account.pushTokens);
        }
    }

    /** The ad impressions, clicks and metrics the ad server was told of ("event value"), in order. */
    public List<String> adEvents() {
        synchronized (api.store) {
            return new ArrayList<>(api.store.adEvents);
        }
    }

    /** What the stand-in kept of a call it was sent: "social/save" (service and link), "social/like" (item and the service it is shared to) or "usage" (event batches). */
    public List<String> kept(String call) {
        return api.kept(call);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ContentApiServer server = start(port);
        System.out.println("content API stand-in listening on http://127.0.0.1:" + server.port());
    }

    private static void handle(Api api, HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = api.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Calls.failure(500, "Server error: " + e));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        boolean noBody = reply.status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    /** One request: method, path, the query and form parameters in order, headers and body. */
    static final class Request {
        final String method;
        /** The path segments with empty ones dropped, so "//v1/x" and "/v1/x/" read alike. */
        final List<String> segments = new ArrayList<>();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;
        final String contentEncoding;
        final String ifNoneMatch;
        final String baseUrl;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment, false));
                }
            }
            parseForm(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            String host = exchange.getRequestHeaders().getFirst("Host");
            baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
            boolean form = contentType == null || contentType.startsWith("application/x-www-form-urlencoded");
            if (form && contentEncoding == null && body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        /** The first value of a parameter, or null. */
        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** Every value of a parameter, in the order sent. */
        List<String> all(String key) {
            List<String> values = params.get(key);
            return values == null ? Collections.<String>emptyList() : values;
        }

        int intParam(String key, int fallback) {
            try {
                String value = p(key);
                return value == null ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean boolParam(String key) {
            return "true".equalsIgnoreCase(p(key)) || "1".equals(p(key));
        }

        String segment(int index) {
            return index < segments.size() ? segments.get(index) : null;
        }

        /** The user the call is made for: the userid parameter, else the path's user segment. */
        String uid() {
            String uid = p("userid");
            if (uid == null && segments.size() >= 4 && "v1".equals(segments.get(0))) {
                uid = segments.get(3);
            }
            return uid == null || uid.isEmpty() ? "0" : uid;
        }

        String udid() {
            String udid = p("udid");
            return udid == null ? "" : udid;
        }
    }

    /** What is sent back. */
    static final class Reply {
        int status = 200;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(int status, JsonElement json) {
            Reply reply = bytes("application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            reply.status = status;
            return reply;
        }

        static Reply bytes(String contentType, byte[] body) {
            Reply reply = new Reply();
            reply.contentType = contentType;
            reply.body = body;
            return reply;
        }

        static Reply status(int status) {
            Reply reply = new Reply();
            reply.status = status;
            return reply;
        }
    }

    /**
     * A JSON object from key/value pairs. Null values are left out; strings, numbers, booleans,
     * JSON elements and collections of these are taken as they are.
     */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            JsonElement value = toJson(keysAndValues[i + 1]);
            if (!value.isJsonNull()) {
                object.add((String) keysAndValues[i], value);
            }
        }
        return object;
    }

    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object element : (Collection<?>) value) {
                array.add(toJson(element));
            }
            return array;
        }
        return GSON.toJsonTree(value);
    }

    static String decode(String text, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
