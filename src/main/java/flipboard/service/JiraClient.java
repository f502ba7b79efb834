/*
 * Builds and caches a Retrofit service for the issue tracker's REST API, and holds the Gson models
 * it sends and receives. getJiraService creates the service once, on an OkHttp client derived from
 * the network manager's client, with an interceptor that adds headers and logs each call. Issue
 * and its nested Fields form the body of a create request, with chainable setters that fill
 * numbered custom fields. IssueResponse returns the new key, which the attachments call then takes
 * as its path. Fields.create fills device, OS and app data from the manager singleton, so callers
 * only add the summary, project and similar values.
 */
package flipboard.service;

import flipboard.json.BaseModel;
import flipboard.json.JsonUtil;
import flipboard.toolbox.Utils;
import flipboard.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit client for the Jira REST API used to file bug reports.
 */
public final class JiraClient {
    /**
     * Null until the first getJiraService call, then reused for every later call.
     */
    private static Jira jiraService;

    /**
     * The tracker base url preference is read only while the service is being built, so changing
     * it later has no effect on the cached service. The backend host header, by contrast, is read
     * again on every request.
     */
    public static Jira getJiraService() {
        if (jiraService == null) {
            Retrofit.Builder builder = new Retrofit.Builder();

            // newBuilder starts from the app client's settings and connection pool, so the
            // interceptor added here applies only to tracker calls.
            OkHttpClient.Builder clientBuilder = FlipboardManager.getInstanceStatic().getNetworkManager().client.newBuilder();
            clientBuilder.interceptors().add(new Interceptor() {
                @Override
                public final Response intercept(Interceptor.Chain chain) throws IOException {
                    // addHeader appends Accept and the user id. header replaces any existing
                    // backend-host value with the server_baseurl preference, which is read at
                    // request time.
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader("Accept", "application/json");
                    requestBuilder.addHeader("FlUserID", FlipboardManager.getInstanceStatic().getUser().uid);
                    requestBuilder.header("FlBackendHost", FlipboardManager.getInstanceStatic().getDefaultPreferences().getString("server_baseurl", "https://api.app.example"));
                    Request request = requestBuilder.build();
                    // Each request is logged at debug level before it proceeds, and its response
                    // is logged after.
                    Log.main.debug("Making request to Jira: " + request.toString());
                    Response response = chain.proceed(request);
                    Log.main.debug("Jira response: " + response.toString());
                    return response;
                }
            });
            builder.client(clientBuilder.build());

            // The Rx call adapter lets the interface methods return Observables. The converter
            // uses the app's shared Gson instance for bodies and responses.
            builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            // Retrofit resolves the relative paths in Jira against this base, so it must keep its
            // trailing slash: "issue" becomes .../rest/api/2/issue. The "issue_tracker_baseurl"
            // preference points it at another tracker.
            builder.baseUrl(FlipboardManager.getInstanceStatic().getDefaultPreferences().getString("issue_tracker_baseurl", "https://bugs.app.example/rest/api/2/"));
            builder.addConverterFactory(GsonConverterFactory.create(JsonUtil.gson()));
            jiraService = builder.build().create(Jira.class);
        }
        return jiraService;
    }

    /**
     * Paths are relative to the base url. findUser searches users by name, createIssue posts an
     * Issue as json, and attachments uploads multipart files to the issue named by key.
     */
    public interface Jira {
        @GET("user/search")
        @Headers("Content-Type: application/json")
        Observable<List<User>> findUser(@Query("username") String name);

        @Headers("Content-Type: application/json;charset=UTF-8")
        @POST("issue")
        Observable<IssueResponse> createIssue(@Body Issue issue);

        /**
         * Each part name closes the quote of the Content-Disposition name, so every part is sent
         * under the field name file, each with its own filename. A null body leaves its part out.
         */
        @Headers("X-Atlassian-Token: nocheck")
        @Multipart
        @POST("issue/{key}/attachments")
        Observable<List<AttachmentsResponse>> attachments(
                @Path("key") String key,
                @Part("file\"; filename=\"history.json") RequestBody history,
                @Part("file\"; filename=\"selectedSection.json") RequestBody selectedSection,
                @Part("file\"; filename=\"item.json") RequestBody item,
                @Part("file\"; filename=\"userState.json") RequestBody userState,
                @Part("file\"; filename=\"favorites.json") RequestBody favorites,
                @Part("file\"; filename=\"apiRequests.json") RequestBody apiRequests,
                @Part("file\"; filename=\"screenshot.jpg") RequestBody screenshot,
                @Part("file\"; filename=\"experiments.txt") RequestBody experiments,
                @Part("file\"; filename=\"networkInfo.json") RequestBody networkInfo
        );
    }

    /**
     * Immutable holder of three strings and a flag. The constructor's third argument sets enabled,
     * and its fourth sets the field named third.
     */
    public final static class SettingsSnapshot {
        public final boolean enabled;
        public final String first;
        public final String second;
        public final String third;

        public SettingsSnapshot(String first, String second, boolean third, String fourth) {
            this.first = first;
            this.second = second;
            this.enabled = third;
            this.third = fourth;
        }
    }

    /**
     * Result of createIssue. Its key is the value passed to attachments as the path.
     */
    public static class IssueResponse extends BaseModel {
        public List<String> errorMessages;
        public String id;
        public String key;
        public String self;
    }

    /**
     * One entry per uploaded file. IssueUploadFunc discards these and keeps the creation response.
     */
    public static class AttachmentsResponse extends BaseModel {
        public String content;
        public String created;
        public String filename;
        public String mimeType;
        public String self;
        public String size;
        public String thumbnail;
    }

    /**
     * One result of findUser.
     */
    public static class User extends BaseModel {
        public String emailAddress;
        public String name;
        public String key;
    }

    /**
     * Body of createIssue, with its data under fields. create is the usual way to build one,
     * because it also fills the device and version fields through Fields.create.
     */
    public static class Issue extends BaseModel {
        public Fields fields;

        public static Issue create() {
            Issue instance = new Issue();
            instance.fields = Fields.create();
            return instance;
        }

        // raw item json, added as an attachment later; transient so it is not part of the issue json
        public transient String itemData;

        public transient int descriptionEnd = 0;


        /**
         * Every setter returns this so calls can be chained, as in create. Each named setter
         * writes one numbered custom field, and where a getter exists it reads the same field
         * back.
         */
        public static class Fields extends BaseModel {
            public static Fields create() {
                Fields fields = new Fields();

                // The device type joins platform, form factor and model with commas; a phone gives
                // Android,phone,<model>. The device details join device info and screen
                // description the same way.
                fields.setDeviceType("Android," + (FlipboardManager.getInstanceStatic().isTablet() ? "tablet" : "phone") + "," + FlipboardManager.getInstanceStatic().getDeviceModel())
                        .setOsVersion(FlipboardManager.getInstanceStatic().getOsVersion()).setAppVersion(FlipboardManager.getInstanceStatic().getAppVersion())
                        .setDeviceDetails(FlipboardManager.getInstanceStatic().getDeviceInfo() + "," + FlipboardManager.getInstanceStatic().getScreenDescription());

                return fields;
            }

            /**
             * Serializes as an object with one id string. of accepts any object and uses its
             * toString, so the number 3 becomes "3". A null input returns null, leaving the field
             * unset.
             */
            public static class FieldId extends BaseModel {
                public static FieldId of(Object id) {
                    if (id == null) {
                        return null;
                    }
                    FieldId instance = new FieldId();
                    instance.id = id.toString();
                    return instance;
                }

                public String id;
            }

            /**
             * Serializes as an object holding the project key. The key also decides the components
             * in setProject.
             */
            public static class Project extends BaseModel {
                public String key;

                public static Project of(String key) {
                    Project instance = new Project();
                    instance.key = key;
                    return instance;
                }
            }

            /**
             * Wraps a reporter's user name. A null name returns null, so no reporter is set.
             */
            public static class Reporter extends BaseModel {
                public String name;

                public static Reporter of(String name) {
                    if (name == null) {
                        return null;
                    }
                    Reporter instance = new Reporter();
                    instance.name = name;
                    return instance;
                }
            }

            public String summary;
            public String description;
            public Project project;
            public FieldId issuetype;
            public Reporter reporter;
            public String customfield_10530; // app version
            public String customfield_10531; // Device type info
            public String customfield_10532; // Locale
            public String customfield_10533; // os version
            public String customfield_10534; // partner id
            public String customfield_10535; // email
            public String customfield_10536;
            public FieldId customfield_10537; // reproduceability
            public String customfield_10538; // feed id
            public String customfield_10539; // aml url
            public String customfield_10630; // device info
            public String customfield_11030; // source url
            /**
             * Set only by setProject, as a list holding a single map with a name entry, or null.
             */
            public List<Map<String, String>> components;

            public FieldId getReproducibility() {
                return customfield_10537;
            }

            public Fields setSummary(String summary) {
                this.summary = summary;
                return this;
            }

            public Fields setDescription(String description) {
                this.description = description;
                return this;
            }

            /**
             * Setting the project also sets components. For key AND it holds one component, chosen
             * by whether isInBriefing is true; for any other key it is null. The project and its
             * key must be non-null here.
             */
            public Fields setProject(Project project) {
                this.project = project;
                if (project.key.equals("AND")) {
                    Map<String, String> component = new android.support.v4.util.ArrayMap<>();
                    component.put("name", FlipboardManager.getInstanceStatic().isInBriefing() ? "Briefing client" : "Main client");
                    components = Utils.asList(component);
                } else {
                    components = null;
                }
                return this;
            }

            public Fields setIssuetype(FieldId issuetype) {
                this.issuetype = issuetype;
                return this;
            }

            public Fields setReporter(Reporter reporter) {
                this.reporter = reporter;
                return this;
            }

            /**
             * Reproducibility is stored as a FieldId rather than a plain string, and
             * getReproducibility reads it back.
             */
            public Fields setReproducibility(FieldId reproducibility) {
                customfield_10537 = reproducibility;
                return this;
            }

            public Fields setDeviceType(String deviceType) {
                customfield_10531 = deviceType;
                return this;
            }

            public Fields setOsVersion(String osVersion) {
                customfield_10533 = osVersion;
                return this;
            }

            public Fields setAppVersion(String appVersion) {
                customfield_10530 = appVersion;
                return this;
            }

            public Fields setDeviceDetails(String deviceDetails) {
                customfield_10630 = deviceDetails;
                return this;
            }

            public Fields setLocale(String locale) {
                customfield_10532 = locale;
                return this;
            }

            public Fields setPartnerId(String partnerId) {
                customfield_10534 = partnerId;
                return this;
            }

            public Fields setFeedId(String feedId) {
                customfield_10538 = feedId;
                return this;
            }

            public Fields setAmlUrl(String amlUrl) {
                customfield_10539 = amlUrl;
                return this;
            }

            public Fields setReporterEmail(String reporterEmail) {
                customfield_10535 = reporterEmail;
                return this;
            }

            public Fields setSourceURL(String url) {
                customfield_11030 = url;
                return this;
            }

            public String getLocale() {
                return customfield_10532;
            }

            public String getPartnerId() {
                return customfield_10534;
            }

            /**
             * IssueUploadFunc reads the feed id here to decide whether to attach section data.
             */
            public String getFeedId() {
                return customfield_10538;
            }

            public String getReporterEmail() {
                return customfield_10535;
            }

            public String getSourceURL() {
                return customfield_11030;
            }
        }
    }
}
