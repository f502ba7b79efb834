package contentapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import contentapi.ContentApiServer.Request;
import contentapi.Store.Account;
import contentapi.Store.Magazine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import static contentapi.ContentApiServer.obj;

/**
 * Part of the stand-in for the content API server (see {@link ContentApiServer}).
 *
 * <p>What the calls share: the answers for success and failure, who is calling (a signed-in account,
 * an anonymous reader), and small helpers for ids, text and request bodies.
 */
abstract class Calls {
    static final int ERROR_GENERAL = 1100;
    static final int ERROR_WRONG_CREDENTIALS = 1101;
    static final int ERROR_ACCOUNT_DISABLED = 1102;
    static final int ERROR_EMAIL_TAKEN = 3109;
    static final String NOTIFICATIONS = "auth/flipboard/curator/notifications";

    final Store store;
    final Shapes shapes;

    Calls(Store store, Shapes shapes) {
        this.store = store;
        this.shapes = shapes;
    }

    // ---- answers

    static JsonObject success() {
        return obj("success", true);
    }

    static JsonObject success(Object result) {
        return obj("success", true, "result", result);
    }

    static JsonObject failure(int code, String message) {
        return obj("success", false, "errorcode", code, "errormessage", message, "displaymessage", message);
    }

    /** The answer to a call that needs a signed-in account when there is none. */
    static JsonObject notSignedIn() {
        JsonObject failure = failure(ERROR_GENERAL, "Please sign in first");
        failure.addProperty("action", "relogin");
        failure.addProperty("service", "flipboard");
        return failure;
    }

    // ---- who is calling

    /** The signed-in account the call is made for, or null. */
    Account signedIn(Request r) {
        Account account = store.accounts.get(r.uid());
        if (account == null || account.anonymous || account.deactivated || !store.signedIn(account, r.udid())) {
            return null;
        }
        return account;
    }

    /**
     * The user the call is made for: a signed-in account or an anonymous reader. A reader the
     * server doesn't know yet (user id 0, or an id from before a restart) gets a new anonymous id.
     * Null for an account that isn't signed in on this device.
     */
    Account reader(Request r) {
        Account account = store.accounts.get(r.uid());
        if (account == null) {
            return store.newAccount(true);
        }
        return account.anonymous ? account : signedIn(r);
    }

    Account signedInOrNull(Request r) {
        Account account = store.accounts.get(r.uid());
        return account != null && (account.anonymous || signedIn(r) != null) ? account : null;
    }

    // ---- helpers

    /** A section id without the "auth/" prefix and with an encoded "/" ("%2F") decoded. */
    static String canonical(String id) {
        String result = id.replace("%2F", "/").replace("%2f", "/");
        return result.startsWith("auth/") ? result.substring("auth/".length()) : result;
    }

    static String slug(String id) {
        String canonical = canonical(id);
        return canonical.startsWith("flipboard/topic/") ? canonical.substring("flipboard/topic/".length()) : canonical.toLowerCase(Locale.ROOT);
    }

    /** A magazine by its id (the magazineTarget) or its remote id. */
    Magazine findMagazine(String key) {
        if (key == null) {
            return null;
        }
        String id = canonical(key);
        return store.magazines.get(id.startsWith("flipboard/magazine/") ? id.substring("flipboard/magazine/".length()) : id);
    }

    static boolean matches(String query, String... texts) {
        String q = query.toLowerCase(Locale.ROOT);
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean validUsername(String username) {
        return username != null && username.matches("[A-Za-z0-9_]{2,30}");
    }

    /** A free username made from the given text, with a number added when it is taken. */
    String freeUsername(String from) {
        String base = from == null ? "" : from.replaceAll("[^A-Za-z0-9_]", "");
        if (base.length() < 2) {
            base = "reader" + base;
        }
        base = base.length() > 24 ? base.substring(0, 24) : base;
        String candidate = base;
        for (int n = 2; store.findAccount(candidate) != null; n++) {
            candidate = base + n;
        }
        return candidate;
    }

    static String blankToNull(String text) {
        return text == null || text.trim().isEmpty() ? null : text;
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The "data" JSON of a putState body: "data=" and the state, which may be plain, URL-encoded,
     * or deflated (zlib or raw) and base64-encoded; the whole body may be deflated too.
     */
    static JsonObject decodeStateData(Request r) {
        byte[] body = r.body;
        if (r.contentEncoding != null && r.contentEncoding.toLowerCase(Locale.ROOT).contains("deflate")) {
            byte[] inflated = inflate(body);
            if (inflated != null && new String(inflated, StandardCharsets.UTF_8).startsWith("data=")) {
                body = inflated;
            }
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        String value = text.startsWith("data=") ? text.substring("data=".length()) : text;
        int end = value.indexOf('&');
        value = end >= 0 ? value.substring(0, end) : value;
        for (String candidate : new String[]{value, ContentApiServer.decode(value, false), ContentApiServer.decode(value, true)}) {
            JsonObject json = parseObject(candidate);
            if (json != null) {
                return json;
            }
            for (Base64.Decoder decoder : new Base64.Decoder[]{Base64.getDecoder(), Base64.getUrlDecoder(), Base64.getMimeDecoder()}) {
                try {
                    byte[] bytes = decoder.decode(candidate.trim());
                    byte[] inflated = inflate(bytes);
                    json = parseObject(new String(inflated != null ? inflated : bytes, StandardCharsets.UTF_8));
                    if (json != null) {
                        return json;
                    }
                } catch (IllegalArgumentException ignored) {
                    // not this encoding
                }
            }
        }
        return null;
    }

    static JsonObject parseObject(String text) {
        if (text == null || !text.trim().startsWith("{")) {
            return null;
        }
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The bytes inflated as zlib, raw deflate or gzip data; null when they are none of these. */
    static byte[] inflate(byte[] data) {
        for (boolean raw : new boolean[]{false, true}) {
            Inflater inflater = new Inflater(raw);
            try {
                inflater.setInput(data);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
                if (inflater.finished()) {
                    return out.toByteArray();
                }
            } catch (java.util.zip.DataFormatException ignored) {
                // try the next form
            } finally {
                inflater.end();
            }
        }
        try {
            return ContentApiServer.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The content type and the content (as ISO-8859-1 text) of the first part of a multipart body. */
    static String[] firstPart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int next = headersEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headersEnd);
        if (next < 0) {
            return null;
        }
        String headers = text.substring(start + boundary.length(), headersEnd);
        String type = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                type = line.substring("content-type:".length()).trim();
            }
        }
        return new String[]{type, text.substring(headersEnd + 4, next)};
    }
}
