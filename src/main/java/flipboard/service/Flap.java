/*
 * Sends calls to the flap server and reports the replies through callbacks. A public method such
 * as likeItem or markRead fills a request object's fields, and enqueue() runs that object's
 * execute() on an RxJava io thread. There buildUrl joins the base URL, which follows the
 * "server_baseurl" preference, with the path, the user id and the common device and locale
 * parameters, then appendParams adds the request's own key/value pairs. The map-returning requests
 * read a JSON map and succeed only when its "success" flag is true; user and login requests parse
 * a UserInfo instead. Callbacks run on the io thread, so any callback that touches UI state has to
 * hop threads itself.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import flipboard.abtest.ExperimentManager;
import flipboard.app.LocaleUtils;
import flipboard.io.NetworkManager;
import flipboard.json.JsonUtil;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.toolbox.CompressionUtil;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Observable;

/**
 * Client for the flap server APIs.
 */
public class Flap {

    /**
     * Shared logger for every request class here. The login, convertToken and loginWithToken
     * requests log their URLs through withoutQuery first, because those URLs carry credentials in
     * the query string.
     */
    public static final Log log = Log.getLog("flap");

    /**
     * Captured once, when this client is built. buildUrl and appendCommonParams read udid and
     * tuuid from it, while other lookups call getInstanceStatic() again on each use.
     */
    private final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
    final Context context;
    /**
     * The device type the manager reports at construction. It is separate from the client_id that
     * getApiToken sends.
     */
    public final String clientId;
    /**
     * Volatile because the preference listener writes it while request threads read it inside
     * buildUrl. A change applies only to URLs built after it, not to requests that already hold a
     * URL.
     */
    volatile String baseUrl;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Without
     * this strong reference the listener could be garbage-collected, and base-URL changes would
     * stop reaching this client.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener baseUrlListener;

    public interface Callback<T> {
        void onSuccess(T result);

        /**
         * Receives a readable message. LoginWithTokenRequest is the one caller here that passes
         * the bare HTTP status code as text instead.
         */
        void onError(String errorMessage);

        /** Reports a request that ended without a result of its own; counts as a success. */
        default void onResult(T result) {
            // Forwarding unchanged means an implementation of onSuccess alone covers both paths
            // unless onResult is overridden.
            onSuccess(result);
        }
    }

    /**
     * Routes every failure into onApiError. onError is final and always uses code 1100 with inner
     * code -1, so subclasses handle all errors in one method. onMaintenance may still be
     * overridden to treat HTTP 418 apart.
     */
    public static abstract class UserInfoCallback implements Callback<UserInfo> {
        @Override
        public final void onError(String errorMessage) {
            onApiError(1100, -1, errorMessage);
        }

        /**
         * UserRequest calls this on HTTP 418. Unless overridden it ends up as onApiError(1100, -1,
         * "Down for maintenance"), exactly like a transport failure.
         */
        public void onMaintenance() {
            onApiError(1100, -1, "Down for maintenance");
        }

        /**
         * errorCode is the server's errorcode field for API failures and 1100 for transport or
         * HTTP failures. innerErrorCode is loginDetails.error, or -1 when the reply has none.
         */
        public abstract void onApiError(int errorCode, int innerErrorCode, String errorMessage);
    }

    /**
     * The outcome of a request. Callers implement either onSuccess/onFailure or
     * notifySuccess/notifyFailure; the first pair hands on to the second.
     */
    public interface ResultObserver<T> {
        /**
         * The default hands on to notifySuccess, so an observer can implement only the notify pair
         * and still hear every outcome.
         */
        default void onSuccess(T result) {
            notifySuccess(result);
        }

        default void onFailure(String message) {
            notifyFailure(message);
        }

        /**
         * Empty by default. An observer that overrides neither pair silently drops both success
         * and failure.
         */
        default void notifySuccess(Object data) {
        }

        default void notifyFailure(String error) {
        }
    }

    /** A callback that hands a request's outcome to the observer. */
    static Callback<Map<String, Object>> toCallback(final ResultObserver<? super Map<String, Object>> observer) {
        // Adapts an observer for the request classes, which only take a Callback. Successes go to
        // onSuccess and errors to onFailure; each then falls through to the notify methods unless
        // overridden.
        return new Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                observer.onSuccess(result);
            }

            @Override
            public void onError(String errorMessage) {
                observer.onFailure(errorMessage);
            }
        };
    }

    public interface CommentaryCallback extends Callback<CommentaryResult> {
    }

    public interface SectionListCallback extends Callback<SectionListResult> {
    }

    /**
     * Reads the base URL once from the "flipboard_settings" preferences and checks it with
     * HttpUrl.parse, which returns null for text it cannot parse, for example a value with no
     * scheme. A rejected value shows a long toast and falls back to the default URL.
     */
    Flap(Context context) {
        this.context = context;
        this.clientId = FlipboardManager.getInstanceStatic().getDeviceType();
        // The same preference file is both read here and watched by the listener below, so edits
        // made elsewhere in the app reach baseUrl.
        final SharedPreferences prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        baseUrl = prefs.getString("server_baseurl", "https://api.example");
        if (HttpUrl.parse(baseUrl) == null) {
            // If the URL is invalid, use the default base URL.
            Toast.makeText(FlipboardManager.getInstanceStatic().appContext, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
            baseUrl = "https://api.example";
        }
        // Runs on each preference change; it ignores every key except the base URL.
        baseUrlListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("server_baseurl")) {
                    String url = sharedPreferences.getString("server_baseurl", "https://api.example");
                    // An invalid new value falls back to the default silently, without the toast
                    // the constructor shows.
                    baseUrl = HttpUrl.parse(url) != null ? url : "https://api.example";
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(baseUrlListener);
    }

    /** The retrofit API of the same server. */
    public final FlapNetwork getClient() {
        // Fetched from the manager's flap client on every call, not cached in this object.
        return flipboardManager.getFlapClient().getClient();
    }

    /**
     * Update the account profile for the user
     */
    public final UpdateProfileRequest updateAccountProfile(User user, String realName, String description, String image, String username, UserInfoCallback callback) {
        // The fields are set before enqueue so the io thread sees them when getUrl builds the
        // query. Setting them after enqueue would race with execute. The returned request has its
        // callback cleared once it has run.
        UpdateProfileRequest request = new UpdateProfileRequest(user);
        request.callback = callback;
        request.realName = realName;
        request.image = image;
        request.description = description;
        request.username = username;
        request.enqueue();
        return request;
    }

    /**
     * Same request as updateAccountProfile, under another name.
     */
    public final UpdateProfileRequest updateAccount(User user, String realName, String description, String image, String username, UserInfoCallback callback) {
        return updateAccountProfile(user, realName, description, image, username, callback);
    }

    public final void login(User user, String username, String password, UserInfoCallback callback) {
        LoginRequest request = new LoginRequest(user);
        request.callback = callback;
        request.username = username;
        request.password = password;
        // Always true here, which makes LoginRequest append forgetCurrentAccount=true after the
        // credentials.
        request.rememberAccount = true;
        request.enqueue();
    }

    public final LoginWithTokenRequest loginWithToken(String service, String accessToken, Callback<UserInfo> callback) {
        // Uses the manager's current user, not a caller-supplied one, so the URL carries that
        // user's uid.
        LoginWithTokenRequest request = new LoginWithTokenRequest(flipboardManager.getUser());
        return request.start(service, accessToken, "/v1/flipboard/loginWithToken", callback);
    }


    public final void removeService(User user, String service) {
        RemoveServiceRequest request = new RemoveServiceRequest(user);
        request.service = service;
        // With no callback, RemoveServiceRequest never parses the body. It only closes the
        // response, and a network failure is logged but not reported to anyone.
        request.callback = null;
        request.enqueue();
    }

    public final void likeItem(User user, boolean like, FeedItem item, Bundle args, LikeResultListener callback) {
        new LikeRequest(user, item).start(like, args, callback);
    }

    public final void getCommentary(User user, List<String> oidList, CommentaryCallback callback) {
        // CommentaryRequest leaves pageKey null, so only the oid list is added to the common
        // parameters.
        new CommentaryRequest(user).start(oidList, "/v1/social/commentary", callback);
    }

    public final void shareItem(User user, FeedItem item, Callback<Map<String, Object>> callback) {
        new ShareRequest(user, item).start(callback);
    }

    public final void getSectionLists(User user, ConfigService service, String pageKey, SectionListCallback callback) {
        // The path comes from the service config's subsectionMethodName; SectionListRequest puts a
        // "/" in front of it.
        new SectionListRequest(user).start(service.subsectionMethodName, pageKey, callback);
    }

    public final void markRead(User user, String itemToken, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        // An empty collection sends nothing and never calls the callback. Callers must not wait
        // for a reply when the collection is empty.
        if (items.size() > 0) {
            new MarkReadRequest(user).start(itemToken, service, items, callback);
        }
    }

    public final void markUnread(User user, String itemToken, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        // No service is passed here, so the URL for an unread call has no service parameter. The
        // same empty-collection rule as markRead applies.
        if (items.size() > 0) {
            new MarkReadRequest(user).start(itemToken, items, callback);
        }
    }

    public final void saveItem(User user, String service, FeedItem item, Callback<Map<String, Object>> callback) {
        new SaveItemRequest(user).start(service, item, callback);
    }

    public final void saveForLater(User user, String service, FeedItem item, Callback<Map<String, Object>> callback) {
        // Same request as saveItem.
        saveItem(user, service, item, callback);
    }

    public final void removeContributor(String magazineId, String contributorId, Callback<Map<String, Object>> callback) {
        // Uses the manager's current user, like loginWithToken does.
        new RemoveContributorRequest(FlipboardManager.getInstanceStatic().getUser()).start(magazineId, contributorId, callback);
    }

    public final void promoteToCover(User user, String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
        // item may be null; PromoteCoverRequest then sends an empty cover value instead of an item
        // id.
        new PromoteCoverRequest(user).start(magazineId, item, callback);
    }

    public final void getApiToken(User user, String clientId, Callback<Map<String, Object>> callback) {
        // The clientId argument becomes the client_id query parameter. It is not this class's
        // clientId field.
        new GetApiTokenRequest(user).start(clientId, callback);
    }

    /**
     * Each constant carries the path that FollowListRequest hands to buildUrl.
     */
    public enum FollowListType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail"),
        ;

        public String endpoint;

        private FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Like the other requests that go through sendRequest, it keeps its callback field after
     * running and reports through the success-flag check.
     */
    private final class GetApiTokenRequest extends BaseRequest {
        String clientId;
        Callback<Map<String, Object>> callback;

        GetApiTokenRequest(User user) {
            super(user);
        }

        public GetApiTokenRequest start(String clientId, Callback<Map<String, Object>> callback) {
            log.info("requesting api token");
            this.clientId = clientId;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // Only client_id is added beyond the common parameters, so the full URL is logged as
            // is.
            String url = buildUrl("/v1/users/getApiToken", user, "client_id", clientId);
            log.info("flap.geAPIToken: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * An IOException subtype whose message is fixed to "flap service down".
     */
    public static class ServiceDownForMaintenanceException extends IOException {
        ServiceDownForMaintenanceException() {
            super("flap service down");
        }
    }

    /**
     * Base for every request type here. Subclasses store their inputs in fields and call enqueue.
     * execute then runs on an RxJava io-scheduler thread, never on the caller's thread, so
     * subclasses may block on network calls.
     */
    public abstract static class BaseRequest implements rx.functions.Action1<Object> {
        final User user;

        protected BaseRequest(User user) {
            this.user = user;
        }

        public final void enqueue() {
            // Observable.just(this) emits the request itself, and subscribing with the request as
            // the Action1 makes call() run on the io scheduler. Fields written before this line
            // are visible to execute; fields written afterwards race with it.
            Observable.just((Object) this).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(this);
        }

        @Override
        public void call(Object o) {
            // The emitted value is ignored, since it is always this same request.
            execute();
        }

        protected abstract void execute();
    }

    /**
     * Fetches a URL only for its effect on the server. There is no callback, and the body is never
     * handed to anyone. Responses in the 5xx range are retried with doubling delays, for at most
     * three requests in total.
     */
    public abstract class RetryingRequest extends BaseRequest {
        /**
         * When true, the request goes out as a plain GET, with neither the form Content-Type
         * header nor the ab_test body.
         */
        public boolean legacyRequest = false;
        /** An ad tracking URL: fetched as a plain request, without the form of running experiments. */
        public boolean isTracking = false;
        private final boolean parseResponse = false;

        RetryingRequest(User user) {
            super(user);
        }

        /**
         * Read once per execute, so every retry hits the same URL.
         */
        protected abstract String getUrl();

        @Override
        protected final void execute() {
            final String url = getUrl();
            // Starts at 1 and is raised after each response, so the retry check sees 2 after the
            // first try, 3 after the second and 4 after the third.
            int attempt = 1;

            try {
                // Doubled after each retry: the second request waits 1000 ms and the third waits
                // 2000 ms.
                int nextDelayMs = 1000;  // first retry delay
                while (true) {
                    log.info("URL %s", url);
                    // A fresh builder on each pass, so headers and body are rebuilt for every
                    // attempt and the running experiments are read again.
                    final Request.Builder requestBuilder = NetworkManager.defaultHeaders().url(url);
                    // Only non-legacy, non-tracking requests get the form header and a chance at a
                    // POST body.
                    if (!legacyRequest && !isTracking) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                        // add running experiment info
                        final okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                        // A comma-separated list; for example "a,b" becomes two ab_test form
                        // fields. When blank, no body is attached and the request stays a GET even
                        // though the form Content-Type header is set.
                        String experimentStr = ExperimentManager.getRunningExperiments();
                        if (!Utils.isBlank(experimentStr)) {
                            String[] arr = experimentStr.split(",");
                            for (String experiment : arr) {
                                formBuilder.add("ab_test", experiment);
                            }
                            // The method changes to POST only here, so whether this is a GET or a
                            // POST depends on whether any experiment is running.
                            requestBuilder.method("POST", formBuilder.build());
                        }
                    }
                    // Only the first value of the pair is used. When it is null, the request keeps
                    // whatever User-Agent defaultHeaders set, if any.
                    String userAgent = (String) DisplayUtil.getUserAgentInfo(context).first;
                    if (userAgent != null) {
                        requestBuilder.header("User-Agent", ShareHelper.buildUserAgent(userAgent));
                    }
                    // Blocks this io thread until the server answers; that is acceptable because
                    // enqueue keeps execute off the caller's thread.
                    final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(requestBuilder.build()));
                    attempt++;
                    boolean retry;
                    try {
                        // Retries only on 5xx and only while attempt is at most 3. A 503 on the
                        // first try gives attempt 2 and a retry; a 503 on the third try gives
                        // attempt 4 and the loop stops. A 200 or any 4xx ends the loop at once.
                        retry = response.code() >= 500 && response.code() < 600 && attempt <= 3;
                        if (!retry) {
                            if (response.code() != 200) {
                                // HTTP errors are fatal
                                String text = "Unexpected response: " + response.message();
                            } else if (parseResponse) {
                                FlintObject result = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), FlintObject.class);
                            }
                        }
                    } catch (Throwable t) {
                        // Closes the response before rethrowing, so a failure while inspecting it
                        // does not hold the connection open. The outer catch then logs it.
                        response.close();
                        throw t;
                    }
                    // A response that is not retried is closed here, and execute ends whatever its
                    // status code was.
                    if (!retry) {
                        response.close();
                        return;
                    }

                    try {
                        log.warning("RETRY attempt %s after %s ms: %s", attempt, nextDelayMs, url);
                        // Blocks the io thread for the delay. An interrupt is only logged, and the
                        // loop moves straight on to the next attempt.
                        Thread.sleep(nextDelayMs);
                        nextDelayMs *= 2;  // exponential backoff
                    } catch (Throwable t) {
                        Log.main.info(t);
                    }
                    // The failed response stays open during the delay and is closed just before
                    // the next request is sent.
                    response.close();
                }
            } catch (Exception ex) {
                // Exceptions end the request after logging; only 5xx status codes lead to a retry.
                log.warning(ex);
                String text = "unexpected exception: " + ex;
            }
        }

    }

    /**
     * Runs the retry logic against an arbitrary absolute URL. setPath both stores the URL and
     * enqueues, so legacyRequest and isTracking must be set before calling it.
     */
    public final class UrlRequest extends RetryingRequest {
        String path;
        UrlRequest(User user) {
            super(user);
        }

        public UrlRequest setPath(String path) {
            this.path = path;
            super.enqueue();
            return this;
        }

        @Override
        protected String getUrl() {
            // Returned unchanged: no base URL or common parameters are added, so path must already
            // be a full URL.
            return path;
        }
    }

    private final class RemoveServiceRequest extends BaseRequest {
        String service;
        Callback<Map<String, Object>> callback;

        RemoveServiceRequest(User user) {
            super(user);
        }

        @Override
        protected void execute() {
            // The service name is the only parameter added to the common ones.
            String url = buildUrl("/v1/flipboard/removeService", user, "service", service);
            log.info("Flap removeService: %s", url);
            // No body or method is set despite the form Content-Type, so OkHttp sends a GET and
            // every parameter travels in the query string. The other requests built this way
            // behave the same.
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                // With no callback the body is never parsed, which is the case for every call made
                // through removeService.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map map = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                        if (map != null) {
                            if (Utils.getBoolean(map, "success", false)) {
                                callback.onSuccess(map);
                            } else {
                                callback.onError(Utils.getString(map, "errormessage"));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        // HTTP errors are fatal
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
                // Runs on every path that got a response, whether or not a callback was present.
                response.close();
            } catch (IOException e) {
                log.warning(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                // Drops the reference to the caller's callback once the request is done, whether
                // it succeeded or failed.
                callback = null;
            }
        }
    }


    /**
     * Likes or unlikes one item. Its listener also has an onRelogin outcome for replies that ask
     * for a new login.
     */
    private final class LikeRequest extends BaseRequest {
        final FeedItem item;
        boolean like;
        LikeResultListener callback;
        private Bundle bundle;

        LikeRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public LikeRequest start(boolean like, Bundle bundle, LikeResultListener callback) {
            this.like = like;
            this.callback = callback;
            this.bundle = bundle;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            String action = like ? "like" : "unlike";
            // The path is /v1/social/like or /v1/social/unlike, and the item's activity id, not
            // its plain id, is sent as oid.
            String url = buildUrl("/v1/social/" + action, user, "oid", item.getItemActivityId());
            if (bundle != null) {
                // Each bundle entry is added after the parameters from buildUrl, with both key and
                // value URL-encoded and the value read through getString.
                for (String key : bundle.keySet()) {
                    url += "&" + CompressionUtil.urlEncode(key) + "=" + CompressionUtil.urlEncode(bundle.getString(key));
                }
            }
            log.info("flap.%s: url=%s", action, url);
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    Map map = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                    if (map != null) {
                        // Only an explicit true "success" counts. A missing flag defaults to false
                        // and is treated as a failure.
                        if (Utils.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            String responseAction = Utils.getString(map, "action");
                            String errormessage = Utils.getString(map, "errormessage");
                            if (errormessage != null) {
                                // A failed reply whose action is "relogin" goes to onRelogin with
                                // the reply's service and message. Other failures that carry a
                                // message go to onError. A failure with no errormessage at all
                                // gets a fixed text instead.
                                if (responseAction != null && responseAction.equals("relogin")) {
                                    callback.onRelogin(Utils.getString(map, "service"), errormessage);
                                } else {
                                    callback.onError(Utils.getString(map, "errormessage"));
                                }
                            } else {
                                callback.onError("Unexpected response from flap");
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Cleared on every path, so the listener is not kept after the request finishes.
                callback = null;
            }
        }
    }

    /**
     * Fetches commentary for a list of item ids and parses the reply into a typed result rather
     * than a map.
     */
    private final class CommentaryRequest extends BaseRequest {
        List<String> oids;
        CommentaryCallback callback;
        private String pageKey;
        /**
         * Only a default; start always overwrites it with the caller's path.
         */
        private String path = "/v1/social/commentary";

        CommentaryRequest(User user) {
            super(user);
        }

        public CommentaryRequest start(List<String> oids, String path, CommentaryCallback callback) {
            this.oids = oids;
            this.callback = callback;
            this.path = path;
            // Always null after start, so appendParams leaves pageKey out of the URL.
            this.pageKey = null;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // oids is a List, so each id becomes its own parameter; for example [a, b] gives
            // &oid=a&oid=b.
            String url = buildUrl(path, user, "oid", oids, "pageKey", pageKey);
            log.info("flap.commentary: url=%s", url);
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    // No success flag is checked here. Whatever fromJson returns is passed
                    // straight to onSuccess.
                    CommentaryResult result = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), CommentaryResult.class);
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    private final class ShareRequest extends BaseRequest {
        final FeedItem item;
        Callback<Map<String, Object>> callback;

        ShareRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public ShareRequest start(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // Uses the item's social id and the item's own service, not a service chosen by the
            // caller.
            String url = buildUrl("/v1/social/share", user, "oid", item.getSocialId(),
                "service", item.getService());
            log.info("flap.share: url=%s", url);
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    Map map = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                    if (map != null) {
                        if (Utils.getBoolean(map, "success", false)) {
                            // log analytic
                            AdMetricValues adMetricValues = item.getAdMetricValues();
                            // The ad share metric is logged only for items that carry ad metric
                            // values, and only after the server confirms success, just before the
                            // callback runs.
                            if (adMetricValues != null) {
                                FLAdManager.logAdMetric(adMetricValues.getShare(), null, false, false);
                            }
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Utils.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Saves one item to a service. saveForLater sends the same request.
     */
    private final class SaveItemRequest extends BaseRequest {
        String service;
        FeedItem item;
        Callback<Map<String, Object>> callback;

        SaveItemRequest(User user) {
            super(user);
        }

        public SaveItemRequest start(String service, FeedItem item, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.item = item;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // Null values among url, title and oid are dropped by appendParams, so an item without
            // a title simply sends no title parameter.
            String url = buildUrl("/v1/social/save", user, "url", item.getSourceURL(),
                "service", service, "title", item.getTitle(), "oid", item.getId());
            log.info("flap.save: service=%s url=%s", service, url);
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    log.error("Unexpected response from flap: " + response.message());
                    // Unlike the other requests, the HTTP failure is also logged at error level
                    // before the callback hears of it.
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    Map map = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                    if (map != null) {
                        if (Utils.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Utils.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Get Section Lists
     */
    private final class SectionListRequest extends BaseRequest {
        /**
         * Given without a leading slash; execute adds it.
         */
        String path;
        String pageKey;
        SectionListCallback callback;

        SectionListRequest(User user) {
            super(user);
        }

        public SectionListRequest start(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // A path "x/y" becomes baseUrl + "/x/y/" + uid, followed by the common query and
            // pageKey when it is not null.
            String url = buildUrl("/" + path, user, "pageKey", pageKey);
            log.info("flap.lists: url=%s", url);

            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    // The typed result is handed on without a success check, the same as in
                    // CommentaryRequest.
                    SectionListResult result = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), SectionListResult.class);
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * One class serves both read and unread. The start overload chosen sets the action and the
     * fields, and the oids go in a form body rather than the query.
     */
    private final class MarkReadRequest extends BaseRequest {
        /**
         * Holds the section id for read and the item token for unread; both are sent as the
         * sectionid parameter.
         */
        String sectionId;
        Collection<FeedItem> items;
        String action;
        /**
         * The unread overload never sets it, which makes appendParams omit service from the URL.
         */
        String service;
        Callback<Map<String, Object>> callback;

        MarkReadRequest(User user) {
            super(user);
        }

        public void start(String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.enqueue();
        }

        public void start(String itemToken, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = itemToken;
            this.items = items;
            this.callback = callback;
            super.enqueue();
        }

        @Override
        protected void execute() {
            // action is "read" or "unread", giving /v1/social/read or /v1/social/unread.
            String url = buildUrl("/v1/social/" + action, user, "sectionid", sectionId, "service", service);
            StringBuilder sb = new StringBuilder();
            // items cannot be empty when markRead or markUnread called start, since both check the
            // size first, but a null collection would simply give an empty body.
            if (items != null) {
                for (FeedItem item : items) {
                    // The separator goes before every oid except the first, so two items give
                    // "oid=a&oid=b" with no leading '&'.
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append("oid=");
                    sb.append(CompressionUtil.urlEncode(item.getId()));
                }
            }
            String postData = sb.toString();
            // The log joins the URL and the body with '?', but the request itself keeps them
            // apart.
            log.info("flap.%s: url=%s?%s", action, url, postData);
            // Sent as a POST whose form body holds only the oids; the query string still carries
            // the common and section parameters.
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), postData.getBytes()));
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    Map map = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                    if (map != null) {
                        if (Utils.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Utils.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                // Reports only the exception's message, which Throwable allows to be null, and
                // unlike the other requests it does not log.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Simple request for user login/account management
     */
    public abstract class UserRequest extends BaseRequest {
        /**
         * Set by the caller before enqueue. execute clears it when done, so it must be set again
         * before any further run.
         */
        public UserInfoCallback callback;

        UserRequest(User user) {
            super(user);
        }

        @Override
        protected final void execute() {
            // The callback must be non-null before enqueue; this assert checks that only when
            // assertions are enabled.
            assert callback != null;

            // Subclasses supply the full URL, credentials included.
            String url = getUrl();
            // Only the part before the query is logged, because login URLs carry the username and
            // password in the query.
            log.info("flap: %s", withoutQuery(url));
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                // Three outcomes: 200 parses a UserInfo, 418 reaches onMaintenance, and any other
                // status is reported as an HTTP error.
                switch (response.code()) {
                    case 200:
                        UserInfo userInfo = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), UserInfo.class);
                        if (userInfo == null) {
                            callback.onError("Unexpected null response from flap");
                        } else if (!userInfo.success) {
                            // Stays -1 when the reply has no loginDetails, matching the inner code
                            // UserInfoCallback uses for non-API errors.
                            int loginDetailsError = -1;
                            if (userInfo.loginDetails != null) {
                                loginDetailsError = userInfo.loginDetails.error;
                            }
                            // A missing errormessage is passed on as an empty string, so
                            // onApiError never receives a null message from this branch.
                            callback.onApiError(userInfo.errorcode, loginDetailsError, (userInfo.errormessage != null) ? userInfo.errormessage : "");
                        } else {
                            // Experiments are saved only on success and before the callback, so
                            // code run from the callback already sees the new experiment set.
                            ExperimentManager.saveServerExperiments(userInfo.experiments);
                            // Some replies nest the account in an inner userInfo. When that inner
                            // object is present it is returned, otherwise the outer one is.
                            UserInfo result = (userInfo.userInfo == null) ? userInfo : userInfo.userInfo;
                            callback.onSuccess(result);
                        }
                        break;
                    case 418:
                        // the server answers 418 while it is down for maintenance
                        callback.onMaintenance();
                        break;
                    default:
                        // HTTP errors are fatal
                        callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        protected abstract String getUrl();
    }

    /**
     * Edit magazine
     */

    final class EditMagazineRequest extends BaseRequest {
        /**
         * Unlike most other callbacks here, this one is not cleared after the request runs, since
         * sendRequest leaves the field alone.
         */
        Callback<Map<String, Object>> callback;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String magazineId;
        private String category;
        /**
         * Always sent, as "true" or "false", because it sits in a value position that appendParams
         * never treats as a gate.
         */
        private boolean contributorsCanInvite;

        EditMagazineRequest(User user) {
            super(user);
        }

        public EditMagazineRequest start(String magazineId, MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInvite, Callback<Map<String, Object>> callback) {
            log.info("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineId, title, description, visibility, category);
            this.magazineId = magazineId;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            // Every field is set above before this call, so execute sees them all.
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // Keys and values go out as repeated parallel parameters matched by position:
            // key=magazineVisibility, key=title, [key=description],
            // key=magazineContributorsCanInviteOthers, [key=magazineCategory], then the values in
            // the same order. Description and category are each gated by the same Boolean in both
            // lists, so dropping one removes its key and its value together. For example, a null
            // description with category "news" sends four keys and the values visibility, title,
            // the invite flag and news.
            String url = buildUrl("/v1/curator/editMagazine", user,
                    "target", this.magazineId,
                    "key", "magazineVisibility",
                    "key", "title", (this.description != null),
                    "key", "description",
                    "key","magazineContributorsCanInviteOthers",
                    (this.category != null), "key", "magazineCategory",
                    "value", this.visibility,
                    "value", this.title, (this.description != null),
                    "value", this.description,
                    "value", this.contributorsCanInvite,
                    (this.category != null), "value", this.category);
            log.info("flap.editMagazine: url=%s", url);
            // Shares sendRequest's GET, success-flag and errormessage handling.
            sendRequest(callback, url);
        }
    }

    /**
     * Append common parameters to the url that we're passing into flap.
     *
     * @param baseUrl The base URL to append the parameters to.
     * @param user The user whose id is appended when they have a Flap account.
     * @return The parameterized URL.
     */
    public final String appendCommonParams(String baseUrl, User user) {
        // Starts the query with '?', so baseUrl must not already contain one. Unlike buildUrl
        // there is no path, job id or locale_cg, and userid goes last.
        StringBuilder sb = new StringBuilder(128);
        sb.append(baseUrl);

        String locale = LocaleUtils.getLocale();
        // The language comes from the JVM default locale, but Chinese is decided by the app locale
        // string. For example, an app locale of "zh_HK" gives lang=zh-Hant whatever the default
        // language is.
        String lang = resolveLanguage(Locale.getDefault().getLanguage(), locale);

        // udid, tuuid and the version go in unencoded; device, lang and locale are URL-encoded.
        sb.append(Format.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                flipboardManager.udid, flipboardManager.tuuid,
                FlipboardManager.getInstanceStatic().getFlapClient().getVersion2(),
                CompressionUtil.urlEncode(FlipboardManager.getInstanceStatic().getFlapClient().getDevice2()),
                CompressionUtil.urlEncode(lang),
                CompressionUtil.urlEncode(locale),
                FlipboardManager.getInstanceStatic().getScreenInches2()));

        // userid is added only for users who have a Flipboard account, so an anonymous user's URL
        // carries no user id.
        if (!user.hasNoFlipboardAccount()) {
            sb.append("&userid=");
            sb.append(user.uid);
        }
        return sb.toString();
    }

    /**
     * Returns currentLanguage unless currentLocale starts with "zh". Then "zh_TW…" and "zh_HK…"
     * give "zh-Hant", and any other zh locale, including plain "zh" or "zh_CN", gives "zh-Hans".
     * For example, ("en", "en_US") returns "en". currentLocale must be non-null.
     */
    public static String resolveLanguage(String currentLanguage, String currentLocale) {
        String lang = currentLanguage;

        if (currentLocale.startsWith("zh")) {
            // Matched on prefixes, so regional variants such as "zh_TW_x" still count as
            // traditional script.
            if (currentLocale.startsWith("zh_TW") || currentLocale.startsWith("zh_HK")) {
                lang = "zh-Hant";
            } else {
                lang = "zh-Hans";
            }
        }

        return lang;
    }

    public static boolean isKnownService(String service) {
        // True only when the name is one of WatchedFile.STATIC_FILES.
        return WatchedFile.STATIC_FILES.contains(service);
    }


    /**
     * Builds baseUrl + path + "/" + uid, then the common query, then jobid, then the request's own
     * pairs through appendParams. For example, path "/v1/social/share" with uid 42 gives
     * ".../v1/social/share/42?userid=42&udid=...&jobid=...&oid=...". path must begin with "/", and
     * a null user puts 0 in both the path and userid.
     */
    public final String buildUrl(String path, User user, Object... args) {
        String locale = LocaleUtils.getLocale();
        // When no content-guide locale is set, the app locale stands in for it in locale_cg.
        String localeCg = LocaleUtils.getContentGuideLocale();
        if (localeCg == null) {
            localeCg = locale;
        }
        // A fresh job id for every URL built.
        String jobId = FlipboardManager.getInstanceStatic().getNetworkManager().generateJobId();
        String language = resolveLanguage(Locale.getDefault().getLanguage(), locale);
        // app is "briefingplus" while the manager reports briefing mode, and "flipboard"
        // otherwise.
        String app = FlipboardManager.getInstanceStatic().isInBriefing() ? "briefingplus" : "flipboard";

        // baseUrl is read once here, so a preference change in the middle of building cannot mix
        // two base URLs in one URL.
        return appendParams(new StringBuilder(128)
                .append(baseUrl)
                .append(path)
                .append("/").append(user == null ? 0 : user.uid)
                .append(Format.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                        (user == null ? 0 : user.uid), flipboardManager.udid, flipboardManager.tuuid,
                        FlipboardManager.getInstanceStatic().getFlapClient().getVersion2(),
                        CompressionUtil.urlEncode(FlipboardManager.getInstanceStatic().getFlapClient().getDevice2()),
                        CompressionUtil.urlEncode(language),
                        CompressionUtil.urlEncode(locale),
                        FlipboardManager.getInstanceStatic().getScreenInches2(),
                        CompressionUtil.urlEncode(localeCg),
                        app))
                .append(String.format("&jobid=%s", jobId)), args);
    }

    /**
     * Appends key/value pairs; a Boolean before a pair decides whether the pair is appended.
     */
    private static String appendParams(StringBuilder sb, Object... args) {
        // The index advances by hand: one step for a key, one for its value, and one more when a
        // Boolean gate comes first. The arguments must therefore come as key/value pairs, each
        // optionally led by a Boolean.
        for (int i = 0; i < args.length;) {
            Object key = args[i++];
            if (key instanceof Boolean) {
                // The FALSE gate has already been consumed, and adding 2 skips the key and value
                // it guards. For example, (false, "a", "x", "b", "y") appends only &b=y.
                if (Boolean.FALSE.equals(key)) {
                    i += 2;  // skip this key/value pair
                    continue;
                }
                // A TRUE gate is followed by the real key.
                key = args[i++];
            }

            // Values are never treated as gates, so a Boolean here is appended as "true" or
            // "false", as showStaffPicks and contributorsCanInvite are.
            Object value = args[i++];
            // A null value drops its key too; this is how every optional parameter in this class
            // is left out.
            if (value != null) {
                // Arrays and Lists expand into one parameter per element with the key repeated,
                // for example &oid=a&oid=b. An empty one adds nothing at all.
                if (value instanceof Object[]) {
                    for (Object o : (Object[]) value) {
                        sb.append("&");
                        // Keys are appended as given, without encoding; only values pass through
                        // urlEncode. Callers with variable keys, such as XauthLoginRequest, encode
                        // them first.
                        sb.append(key);
                        sb.append('=');
                        sb.append(CompressionUtil.urlEncode(o.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object o : (List<?>) value) {
                        sb.append("&");
                        sb.append(key);
                        sb.append('=');
                        sb.append(CompressionUtil.urlEncode(o.toString()));
                    }
                } else {
                    sb.append("&");
                    sb.append(key);
                    sb.append('=');
                    sb.append(CompressionUtil.urlEncode(value.toString()));
                }
            }

        }
        return sb.toString();
    }

    /**
     * Drops the query string so that credentials sent in it stay out of the logs.
     */
    private static String withoutQuery(String url) {
        int queryStart = url.indexOf('?');
        return queryStart >= 0 ? url.substring(0, queryStart) : url;
    }

    /**
     * Shared path for the simple map-returning requests. It sends the URL as a GET, treats any
     * non-200 status as an error carrying the status message, parses a JSON map, and succeeds only
     * when "success" is true; otherwise it reports the map's "errormessage". It runs on the
     * calling request's io thread and clears no callback.
     */
    static void sendRequest(Callback<Map<String, Object>> callback, String url) {
        try {
            // No body is attached, so this is a GET despite the form Content-Type header.
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
            if (response.code() != 200) {
                // HTTP errors are fatal
                callback.onError("Unexpected response from flap: " + response.message());
                response.close();
            } else {
                Map map  = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                // A body that parses to null is reported as an error rather than passed to
                // onSuccess.
                if (map != null) {
                    if (Utils.getBoolean(map, "success", false)) {
                        callback.onSuccess(map);
                    } else {
                        callback.onError(Utils.getString(map, "errormessage"));
                    }
                } else {
                    callback.onError("Unexpected null response for: " + url);
                }
            }
        } catch (IOException e) {
            log.warning(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * Converts an oauth token on the server.
     */
    public final class ConvertTokenRequest extends BaseRequest {
        private String token;
        Callback<Map<String, Object>> callback;

        public ConvertTokenRequest(User user) {
            super(user);
        }

        /**
         * Wraps a callback typed for any supertype of the map into the exact Callback type the
         * field holds, forwarding each outcome unchanged.
         */
        public ConvertTokenRequest convert(String token, final Callback<? super Map<String, Object>> callback) {
            return start(token, new Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError(String errorMessage) {
                    callback.onError(errorMessage);
                }
            });
        }

        public ConvertTokenRequest start(String token, Callback<Map<String, Object>> callback) {
            log.info("converting oauth token");
            this.token = token;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildUrl("/v1/users/convertToken", user, "token", token);
            // Only the path is logged, because the oauth token travels in the query.
            log.info("flap.convertToken: url=%s", withoutQuery(url));
            sendRequest(callback, url);
        }
    }

    private final class RemoveContributorRequest extends BaseRequest {
        Callback<Map<String, Object>> callback;
        private String magazineId;
        private String contributorId;

        RemoveContributorRequest(User user) {
            super(user);
        }

        public RemoveContributorRequest start(String magazineId, String contributorId, Callback<Map<String, Object>> callback) {
            log.info("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // The magazine goes in as target and the contributor as contributorid.
            String url = buildUrl("/v1/curator/removeContributor", user, "target", magazineId, "contributorid", contributorId);
            log.info("flap.removeContributor: url=%s", url);
            sendRequest(callback, url);
        }
    }

    private final class PromoteCoverRequest extends BaseRequest {
        Callback<Map<String, Object>> callback;
        private FeedItem item;
        private String magazineId;

        PromoteCoverRequest(User user) {
            super(user);
        }

        /**
         * Logs only when the item has a title. A null item is allowed and leads to an empty cover
         * value in execute.
         */
        public PromoteCoverRequest start(String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
            if (item != null && item.getTitle() != null) {
                log.info("promoting item %s to cover of magazine %s", item.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.item = item;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            String url;
            // A null item sends key=coverItemId with an empty value, as "&key=coverItemId&value=".
            if (item == null) {
                url = buildUrl("/v1/curator/editMagazine", user,
                        "target", this.magazineId,
                        "key", "coverItemId",
                        "value", "");
            } else {
                String remoteImageUrlString = item.getImageUrl();

                // With an image URL the parallel lists are key=coverItemId, key=imageURL and
                // value=<item id>, value=<image URL>. Without one, both gated entries are dropped,
                // leaving one key and one value.
                url = buildUrl("/v1/curator/editMagazine", user,
                        "target", this.magazineId,
                        "key", "coverItemId",
                        (remoteImageUrlString != null), "key", "imageURL",
                        "value", this.item.getId(),
                        (remoteImageUrlString != null), "value", remoteImageUrlString);
            }

            log.info("flap.editMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Remove item from magazine
     */
    public final class RemoveItemRequest extends BaseRequest {
        Callback<Map<String, Object>> callback;
        private String itemId;
        private String sourceUrl;
        private String magazineId;
        public RemoveItemRequest(User user) {
            super(user);
        }

        /**
         * Reads the id and source URL from item right away, so item must be non-null and later
         * changes to it do not affect the request.
         */
        public RemoveItemRequest start(String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
            log.info("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = item.getId();
            this.sourceUrl = item.getSourceURL();
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // The source URL, item id and magazine all go in the query; null ones are omitted.
            String url = buildUrl("/v1/social/destroy", user,
                    "url", sourceUrl,
                    "oid", this.itemId,
                    "target", this.magazineId);
            log.info("flap.removeItemFromMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Create magazine
     */
    public final class CreateMagazineRequest extends BaseRequest {
        Callback<Map<String, Object>> callback;
        private MagazineVisibility visibility;
        private String link;
        private String title;
        private String description;
        private String category;

        public CreateMagazineRequest(User user) {
            super(user);
        }

        /**
         * Adapts the observer through toCallback, then follows the same path as start.
         */
        public CreateMagazineRequest create(String title, MagazineVisibility visibility, String link, ResultObserver<? super Map<String, Object>> observer) {
            return start(title, visibility, link, toCallback(observer));
        }

        public CreateMagazineRequest start(String title, MagazineVisibility visibility, String link, Callback<Map<String, Object>> callback) {
            log.info("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, null, visibility);
            this.title = title;
            // description and category are always null here, so appendParams leaves both out. Only
            // visibility, title and a non-null link are sent, with visibility as its toString
            // text.
            this.description = null;
            this.visibility = visibility;
            this.callback = callback;
            this.category = null;
            this.link = link;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildUrl("/v1/curator/createMagazine", user,
                    "magazineVisibility", visibility,
                    "title", title,
                    "description", this.description,
                    "magazineCategory", this.category,
                    "link", this.link);

            log.info("flap.createMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }

    /**
     * Delete magazine
     */
    public final class DeleteMagazineRequest extends BaseRequest {
        Callback<Map<String, Object>> callback;
        private String magazineId;

        public DeleteMagazineRequest(User user) {
            super(user);
        }

        public DeleteMagazineRequest start(String magazineId, Callback<Map<String, Object>> callback) {
            log.info("deleting magazine %s", magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            // The magazine id is the only parameter added to the common ones.
            String url = buildUrl("/v1/curator/destroyMagazine", user, "target", magazineId);

            log.info("flap.deleteMagazine: url=%s", url);
            sendRequest(callback, url);
        }
    }


    /**
     * Asks the server to reserve a URL and passes the reply map on. UploadImageRequest.submit is
     * the user shown here.
     */
    public final class ReserveUrlRequest extends BaseRequest {
        Callback<Map<String, Object>> callback;

        public ReserveUrlRequest(User user) {
            super(user);
        }

        public ReserveUrlRequest start(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildUrl("/v1/social/reserveURL", user);
            log.info("reserve url: flapurl=%s", url);

            // An explicit GET with no body, and unlike its siblings it sets no form Content-Type
            // header.
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url).method("GET", (RequestBody) null);
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    Map map = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                    if (map != null) {
                        if (Utils.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Utils.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Cleared on every path once the reply has been handled.
                callback = null;
            }
        }
    }

    /**
     * Upload avatar image
     */
    public final class UploadImageRequest extends BaseRequest {
        Callback<Map<String, Object>> callback;
        private byte[] imageBytes;
        private String mimeType;

        public UploadImageRequest(User user) {
            super(user);
        }

        /**
         * Reserves the URL the next uploaded image gets ("result" in the response map); the image
         * itself goes up through the API client's uploadImage.
         */
        public UploadImageRequest submit(ResultObserver<? super Map<String, Object>> observer) {
            // Runs a separate ReserveUrlRequest for the same user. This object's own fields stay
            // unset, and its execute does not run for this call.
            new ReserveUrlRequest(user).start(toCallback(observer));
            return this;
        }

        /**
         * Stores the bytes and MIME type so that execute can post them. Both must be set before
         * enqueue, which happens right here.
         */
        public UploadImageRequest start(byte[] imageBytes, String mimeType, Callback<Map<String, Object>> callback) {
            log.info("Upload image with mimetype %s ", mimeType);
            this.imageBytes = imageBytes;
            this.mimeType = mimeType;
            this.callback = callback;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            final String uploadType = "Avatar";
            // The upload type is fixed to Avatar and is the only extra query parameter.
            String url = buildUrl("/v1/flipboard/uploadImage", user, "type", uploadType);
            log.info("upload image: url=%s", url);
            // The raw bytes form the POST body, with the caller's MIME type as its content type.
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .method("POST", RequestBody.create(MediaType.parse(this.mimeType), imageBytes));
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError("Unexpected response from flap: " + response.message());
                    response.close();
                } else {
                    Map map = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), Map.class);
                    if (map != null) {
                        if (Utils.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Utils.getString(map, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Update account profile
     */
    public final class UpdateProfileRequest extends UserRequest {
        String realName;
        String description;
        String image;
        String username;

        UpdateProfileRequest(User user) {
            super(user);
        }

        @Override
        protected String getUrl() {
            // Null fields are omitted, so only the profile fields the caller passed end up in the
            // URL, each value URL-encoded.
            return buildUrl("/v1/flipboard/updateAccountProfile", user,
                    "realName", realName,
                    "image", image,
                    "description", description,
                    "username", username);
        }
    }

    /**
     * The fields are public and set directly by the caller, who must then call enqueue. listType
     * must be set, because its endpoint becomes the path.
     */
    public final class FollowListRequest extends BaseRequest {
        public FollowListType listType;
        public String pageKey;
        /**
         * Sent as the service parameter unless the caller replaces it; setting it to null omits
         * it.
         */
        public String service = "flipboard";
        public Callback<Map<String, Object>> callback;
        public String serviceUserId;
        public List<String> emails;
        public boolean showStaffPicks;

        public FollowListRequest(User user) {
            super(user);
        }

        @Override
        protected void execute() {
            List<String> hashedEmails = null;
            // A null list sends no email parameter at all. An empty list also sends none, but
            // still allocates the hashed list.
            if (emails != null) {
                hashedEmails = new ArrayList<>();
                for (String email : emails) {
                    // Each address is lower-cased and given the suffix "friend" before hashing, so
                    // addresses that differ only in case produce the same digest. Only the digests
                    // leave the device.
                    String hashed = Utils.sha1(email.toLowerCase() + "friend");
                    hashedEmails.add(hashed);
                }
            }
            // hashedEmails is a List, so each digest becomes its own email parameter.
            // showStaffPicks sits in a value position and is always sent as true or false.
            String url = buildUrl(listType.endpoint, user, "pageKey", pageKey, "service", service, "serviceUserid", serviceUserId,
                    "email", hashedEmails, "showStaffPicks", showStaffPicks);
            log.info("flap.followList: url=%s", url);
            sendRequest(callback, url);
        }
    }


    /**
     * Unlike UserRequest, any non-null UserInfo counts as success: the success flag is not checked
     * and no nested userInfo is unwrapped.
     */
    public final class LoginWithTokenRequest extends BaseRequest {
        Callback<UserInfo> callback;
        private String path;
        private String service;
        private String apiServerUrl;
        private String accessToken;

        LoginWithTokenRequest(User user) {
            super(user);
        }

        public LoginWithTokenRequest start(String service, String accessToken, String path, Callback<UserInfo> callback) {
            log.info("Attempt login with service \"%s\"", service);
            this.service = service;
            this.accessToken = accessToken;
            this.callback = callback;
            // Always null after start, so appendParams omits api_server_url.
            this.apiServerUrl = null;
            this.path = path;
            super.enqueue();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildUrl(this.path, user, "service", this.service, "access_token", this.accessToken, "api_server_url", this.apiServerUrl);
            // Only the path is logged, because the access token travels in the query.
            log.info("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", withoutQuery(url));
            Request.Builder httpPostBuilder = NetworkManager.defaultHeaders().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                final Response response = FirebasePerfOkHttpClient.execute(FlipboardManager.getInstanceStatic().getNetworkManager().httpClient.newCall(httpPostBuilder.build()));
                // The error message is just the status code, for example "503", so callbacks can
                // tell HTTP failures apart by number.
                if (response.code() != 200) {
                    // HTTP errors are fatal
                    callback.onError(Integer.toString(response.code()));
                    response.close();
                } else {
                    UserInfo userInfo = JsonUtil.fromJson(FlipboardManager.getInstanceStatic().getNetworkManager().getResponseStream(response), UserInfo.class);
                    if (userInfo != null) {
                        // save active experiment list
                        ExperimentManager.saveServerExperiments(userInfo.experiments);
                        // Experiments are saved just before this, so the callback already sees
                        // them.
                        callback.onSuccess(userInfo);
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                log.warning(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Cleared on every path once the request is done.
                callback = null;
            }
        }
    }

    public final class XauthLoginRequest extends UserRequest {

        ConfigService configService;
        /**
         * Public so callers can set the credentials directly before enqueue; getUrl reads them on
         * the io thread.
         */
        public String username;
        public String password;

        public XauthLoginRequest(User user, ConfigService configService) {
            super(user);

            this.configService = configService;
        }

        @Override
        protected String getUrl() {
            // The parameter name defaults to "username" and can be replaced by the service's
            // authenticationUserNameKey. It is encoded here because appendParams does not encode
            // keys.
            String username = "username";
            if (configService.authenticationUserNameKey != null) {
                username = CompressionUtil.urlEncode(configService.authenticationUserNameKey);
            }

            // A configured endpoint replaces the whole path, gets a leading "/" after encoding,
            // and no loginService is sent. Otherwise the generic xauthLogin path is used, with
            // loginService set to the service id.
            if (configService.authenticationEndPoint != null) {
                return buildUrl("/" + CompressionUtil.urlEncode(configService.authenticationEndPoint), user, username, this.username, "password", this.password);
            } else {
                return buildUrl("/v1/users/xauthLogin", user, username, this.username, "password", this.password, "loginService", configService.id);
            }
        }
    }

    private final class LoginRequest extends UserRequest {
        String username;
        String password;
        boolean rememberAccount;

        LoginRequest(User user) {
            super(user);
        }

        @Override
        protected String getUrl() {
            // rememberAccount is a Boolean gate: when true, &forgetCurrentAccount=true follows the
            // credentials; when false that pair is skipped. login always sets it to true.
            return buildUrl("/v1/flipboard/login", user, "username", this.username, "password", this.password,
                    this.rememberAccount, "forgetCurrentAccount", true);
        }
    }
}
