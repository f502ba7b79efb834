package flipboard.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;

import flipboard.app.R;
import flipboard.gui.FLWebViewNoScale;
import flipboard.gui.ProgressToast;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionNavigator;
import flipboard.json.JsonUtil;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.ErrorDialogs;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.ServiceConfig;
import flipboard.service.User;
import flipboard.service.external.GoogleApiHelper;
import flipboard.service.external.GoogleAuthCallback;
import flipboard.toolbox.CompressionUtil;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.toolbox.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.HttpUrl;
import rx.Observable;

public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher {
    public static Log log = Log.getLog("servicelogin");
    private GoogleApiHelper googleApiHelper;
    /**
     * Optional extra appended to the web login URL as a token query parameter; logged URLs either
     * use the copy made before appending or have the token text removed.
     */
    private String token;
    /**
     * Uptime in milliseconds of the last back press that was accepted for in-page navigation; it
     * drives the 400 ms debounce in onBackPressed.
     */
    private long lastBackPressTime;
    String serviceId;
    /**
     * Defaults to true; when set, the section delivered by loginService is opened before
     * finishing, and the Facebook fragment receives the same flag.
     */
    boolean viewSectionAfterSuccess;
    EditText usernameField;
    EditText passwordField;
    /**
     * Written on the main thread by the loginService callback and read by finishWithSectionPrompt
     * right after.
     */
    Section section;
    private FLWebViewNoScale webView;
    private Button loginButton;
    /**
     * When true, the web login URL carries an extra subscribe=true parameter.
     */
    private boolean subscribe;
    private ConfigService serviceConfig;
    /**
     * Reported as nav_from in the login usage event.
     */
    private String usageLoginOpenedFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity, so building any UI here would
        // be wasted.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        serviceId = intent.getStringExtra("service");

        subscribe = intent.getBooleanExtra("subscribe", false);
        viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        usageLoginOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        token = intent.getStringExtra("extra_query_parameter_token");

        if (serviceId == null) {
            Log.main.error("missing service for LoginActivity");
            finish();
            return;
        }

        // The config drives the native-versus-web choice and the tablet dialog sizes, so without
        // it there is nothing to show.
        serviceConfig = flipboardManager.getConfigService(String.valueOf(serviceId));
        if (serviceConfig == null) {
            Log.main.error("No service config in LoginActivity for service=%s", serviceId);
            finish();
            return;
        }

        // The fragment is created only when the Facebook app package is installed; otherwise it
        // stays null and control falls through to the native or web route below.
        if ("facebook".equals(serviceId)) {
            Fragment facebookAuthFragment = null;
            if (serviceId.equals("facebook")) {
                boolean isFacebookInstalled = DisplayUtil.isPackageInstalled(this, "com.facebook.katana");
                if (isFacebookInstalled) {
                    facebookAuthFragment = new FacebookAuthenticateFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.ADD_TO_EXISTING_ACCOUNT);
                    args.putBoolean("openNewSessionOnCreate", true);
                    args.putBoolean("startSectionAfterSuccess", viewSectionAfterSuccess);
                    facebookAuthFragment.setArguments(args);
                }
            }
            if (facebookAuthFragment != null) {
                // Returning here skips every other login route, leaving the fragment to handle the
                // whole login.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, facebookAuthFragment).commit();
                return;
            }
        } else if ("googleplus".equals(serviceId) || "youtube".equals(serviceId)) {
            // Without Play Services reporting SUCCESS, the Google route is skipped and the service
            // falls through to the web login.
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
                GoogleApiHelper.AuthScope scope = serviceId.equals("googleplus")
                        ? GoogleApiHelper.AuthScope.GooglePlus
                        : GoogleApiHelper.AuthScope.YouTube;
                googleApiHelper = new GoogleApiHelper(this, scope, 3242, new GoogleAuthCallback() {
                    @Override
                    public final void onCanceled(AccountHelper.SignInMethod method) {
                        ProgressToast.showError(ServiceLoginActivity.this, ServiceLoginActivity.this.getResources().getString(
                                R.string.google_sign_in_error_aborted));
                        ServiceLoginActivity.this.finish();
                    }

                    @Override
                    public final void onSuccess(String accountName, String authToken, String httpToken, String idToken) {
                        DefaultSubscriber<UserInfo> observer = new DefaultSubscriber<UserInfo>() {
                            @Override
                            public final void onNext(UserInfo userInfo) {
                                // A reply without success is turned into an exception carrying its
                                // errormessage instead of being treated as a login.
                                if (userInfo.success) {
                                    ServiceLoginActivity.this.onLoginSuccess(userInfo);
                                } else {
                                    throw new RuntimeException(userInfo.errormessage);
                                }
                            }

                            @Override
                            public final void onError(Throwable e) {
                                // Dialogs are shown only while the activity is in the foreground;
                                // a result arriving in the background is dropped silently.
                                if (resumed) {
                                    ErrorDialogs.showError(ServiceLoginActivity.this,
                                            ServiceLoginActivity.this.getString(R.string.generic_login_err_title),
                                            ServiceLoginActivity.this.getString(R.string.generic_login_err_msg),
                                            true);
                                }
                            }
                        };
                        // The token exchange runs on the io scheduler and its result is delivered
                        // on the main thread, so the observer may touch the UI directly.
                        Observable first = FlipboardManager.getInstanceStatic().getFlapClient().getApi()
                                .loginServiceWithToken(serviceId, authToken, httpToken).subscribeOn(rx.schedulers.Schedulers.io())
                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                        first.subscribe(observer);
                    }

                    @Override
                    public final void onFailure(String code, String message, String stage) {
                        if (resumed) {
                            ErrorDialogs.showError(ServiceLoginActivity.this,
                                    ServiceLoginActivity.this.getString(R.string.generic_login_err_title),
                                    message,
                                    true);
                        }
                    }
                });
                // Sign-in results come back through onActivityResult, which forwards them to this
                // helper; returning prevents the web view from being set up as well.
                googleApiHelper.start(this);
                return;
            }
        }

        // The native form needs both fields non-empty before the button is enabled;
        // afterTextChanged recomputes this whenever either field changes.
        if (serviceConfig.authenticationMode != null && serviceConfig.authenticationMode.equals("native")) {
            final ConfigService service = serviceConfig;

            setContentView(R.layout.service_login_native);
            FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(service.getName());
            setupToolbar(toolbar);

            usernameField = (EditText) findViewById(R.id.username);
            usernameField.addTextChangedListener(this);
            passwordField = (EditText) findViewById(R.id.password);
            passwordField.addTextChangedListener(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            loginButton = (Button) findViewById(R.id.login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    if ((username == null || password == null) || (username.length() == 0 || password.length() == 0)) {
                        throw new RuntimeException("login button clicked with empty username or password");
                    }
                }
            });
            View help = findViewById(R.id.service_login_native_help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return;
        }

        // Phones get a full-screen page, while tablets get a wrapping dialog whose container is
        // sized from the service config.
        if (!FlipboardManager.getInstanceStatic().isTablet()) {
            setContentView(R.layout.service_login_web);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(R.layout.service_login_web_dialog);
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            updateTabletLayout();
        }
        applyDefaultWindowLayout = false;

        final User user = flipboardManager.getUser();

        String url;
        if (subscribe) {
            url = flipboardManager.flap.buildUrl("/v1/users/services", user, "loginService", serviceId, "subscribe", true);
        } else {
            url = flipboardManager.flap.buildUrl("/v1/users/services", user, "loginService", serviceId);
        }

        // the token is kept out of the log
        String urlForLog = url;
        if (token != null) {
            // Example: "…/v1/users/services?a=1" becomes "…?a=1&token=T", while a URL with no
            // query becomes "…?token=T".
            String format = url.contains("?") ? "%s&token=%s" : "%s?token=%s";
            url = Format.format(format, url, token);
        }
        log.info("login: %s -> %s", serviceId, urlForLog);

        webView = (FLWebViewNoScale) findViewById(R.id.web_view);

        final WebSettings webSettings = webView.getSettings();
        // Saved passwords, form data and caches are all turned off so credentials typed into the
        // page are not kept by the web view.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        if (ServiceConfig.get().ModifyUserAgentForTabletServiceLogin) {
            String userAgentString = webSettings.getUserAgentString();
            if (userAgentString != null) {
                // The negative lookbehind rewrites only a bare "Safari", so "… Safari/X" becomes
                // "… Mobile Safari/X" while an existing "Mobile Safari" is left untouched rather
                // than doubled.
                webSettings.setUserAgentString(userAgentString.replaceAll("(?<!Mobile )Safari", "Mobile Safari"));
            }
        }

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies from earlier sessions are cleared so the login page starts signed out; cookies
        // are then accepted again so the new login can set its own.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        final String loginUrl = url;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels navigation while the activity is not in the foreground.
                if (!resumed) {
                    return true;
                }

                log.info("loading: %s", url);
                // Each intercepted navigation shows the loading dialog; onPageFinished dismisses
                // it, or an error dialog takes its place.
                ErrorDialogs.showLoading(ServiceLoginActivity.this);
                if (url.startsWith("flipboard://yoyo?json=")) {
                    // The text after the prefix is decompressed by CompressionUtil into JSON that
                    // is parsed as a UserInfo. On success its get() result goes to onLoginSuccess,
                    // and any other error shows displaymessage or, when that is null, the generic
                    // message.
                    String b64String = url.substring("flipboard://yoyo?json=".length());
                    String jsonString = CompressionUtil.decompress(b64String);
                    UserInfo userInfo = JsonUtil.fromJson(jsonString, UserInfo.class);
                    if (userInfo.success) {
                        onLoginSuccess(userInfo.get());
                    } else if (userInfo.errorcode == 1103) {
                        // User canceled
                        log.info("%s: login was canceled: %s", serviceId, userInfo);
                        finish();
                    } else {
                        String message = userInfo.displaymessage;
                        if (message == null) {
                            message = getResources().getString(R.string.generic_login_err_msg);
                        }

                        String title = ServiceLoginActivity.this.getString(R.string.generic_login_err_title);
                        ErrorDialogs.showError(ServiceLoginActivity.this, title, message, true);
                    }
                    // Returning true keeps the web view from trying to load the custom scheme
                    // itself.
                    return true;
                }

                // Only the "url" query parameter is opened, through ACTION_VIEW in whatever app
                // handles it, and the login page stays where it is.
                if (url.startsWith("flipboard://openUrl?url=")) {
                    Uri uri = Uri.parse(url);
                    String urlToOpen = uri.getQueryParameter("url");
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                    startActivity(urlIntent);
                    return true;
                }

                // For this service every remaining URL is decided by handleNytimesCallback, so the
                // market: and mailto: branches below never run for it.
                if ("nytimes".equals(serviceId)) {
                    return handleNytimesCallback(url, user);
                }

                if (url.startsWith("market:")) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(urlIntent);
                    return true;
                }

                if (url.startsWith("mailto:")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("text/html");
                    Uri uri = Uri.parse(url);
                    emailIntent.setData(uri);
                    // When no app can take the mail intent, returning false lets the web view deal
                    // with the link instead of finishing the login screen.
                    if (!DisplayUtil.canHandleIntent(ServiceLoginActivity.this, emailIntent)) {
                        return false;
                    }
                    finish();
                    startActivity(emailIntent);
                    return true;
                }

                // False lets the web view load ordinary pages itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.info("page start: %s", token != null ? url.replace(token, "") : url);
                if (resumed) {
                    FlipboardManager.getInstanceStatic().getNetworkManager().onPageStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("page end: %s", token != null ? url.replace(token, "") : url);
                if (resumed) {
                    ErrorDialogs.dismiss(ServiceLoginActivity.this, "loading");
                }
            }
        });

        // The loading dialog covers the first page load; onPageFinished dismisses it.
        ErrorDialogs.showLoading(this);
        log.info("load url %s", urlForLog);
        webView.loadUrl(loginUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Leaving while the screen is off abandons the login instead of resuming it later.
        if (!pm.isScreenOn()) {
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One listener serves both fields, so every edit rechecks both. For example, "a" plus an
        // empty password leaves the button disabled.
        Editable username = usernameField.getText();
        Editable password = passwordField.getText();
        loginButton.setEnabled(
                username != null && username.length() > 0 &&
                password != null && password.length() > 0);

    }

    /**
     * Sizes the tablet dialog's container from dp values in the service config. The gate tests
     * only the portrait values, so landscape sizes take effect only when a portrait size is set. A
     * zero dimension means WRAP_CONTENT, and anything else is converted to pixels, e.g. 500 dp at
     * density 2.0 gives 1000 px.
     */
    private void updateTabletLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (serviceConfig.loginPageTabletPortraitWidth > 0 || serviceConfig.loginPageTabletPortraitHeight > 0) {
            int width;
            int height;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = serviceConfig.loginPageTabletPortraitWidth;
                height = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                width = serviceConfig.loginPageTabletLandscapeWidth;
                height = serviceConfig.loginPageTabletLandscapeHeight;
            }

            ViewGroup contentRoot = (ViewGroup) getContentRoot();
            if (contentRoot != null) {
                // The first child of the content root is the dialog container whose layout params
                // are changed in place.
                View tabletContainer = contentRoot.getChildAt(0);
                if (tabletContainer != null) {
                    ViewGroup.LayoutParams layoutParams = tabletContainer.getLayoutParams();
                    if (width == 0) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
                    }
                    if (height == 0) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation switches between the portrait and landscape size pairs, so the layout is
        // recomputed.
        updateTabletLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper exists only on the Google route, and it needs these results to finish its
        // sign-in.
        if (googleApiHelper != null) {
            googleApiHelper.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Returns false, letting the web view load the page, unless the URL parses as an http(s) URL,
     * its path ends with success.html and it has an NYT-S query parameter. In that case the whole
     * callback URL is passed as the "url" parameter of a flap nytimesCallback URL loaded in the
     * same web view. For example, "…/success.html?NYT-S=x" is handled, while "…/success.html"
     * alone is not.
     */
    protected final boolean handleNytimesCallback(String url, final User user) {
        if (url == null) {
            return false;
        }

        // HttpUrl.parse yields null for anything that is not http or https, such as custom
        // schemes, and such URLs fall through as unhandled.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null || !parsedUrl.encodedPath().endsWith("success.html")) {
            return false;
        }

        // collect the names of the query parameters
        Set<String> parameterNames = parsedUrl.queryParameterNames();
        if (!parameterNames.contains("NYT-S")) {
            // Error? Let the browser handle it then
            return false;
        }

        // Hand the callback URL to flap
        String nytUrl = flipboardManager.flap.buildUrl("/v1/users/nytimesCallback", user, "url", url);
        webView.loadUrl(nytUrl);
        return true;
    }

    /**
     * Runs after any route reports success. It records the usage event, sets RESULT_OK so the
     * caller sees success, broadcasts a user sync, refreshes every section served by this service,
     * and then asks flipboardManager.loginService to finish the login, with a callback that
     * decides when to close.
     */
    protected final void onLoginSuccess(UserInfo userInfo) {
        // Record the social login for analytics
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId)
                .set(UsageEvent.CommonEventData.nav_from, usageLoginOpenedFrom)
                .submit();

        setResult(RESULT_OK);

        ShareHelper.broadcastUserSync(flipboardManager.getUser(), flipboardManager.tuuid, serviceId, false);

        for (Section section : flipboardManager.getSections()) {
            if (section.getContentServiceName().equals(serviceId)) {
                SectionUpdater.update(section, false);
            }
        }

        // The event may arrive off the main thread, so the work is posted to it. The delivered
        // section is stored in the activity field, which finishWithSectionPrompt then reads. A
        // null section leaves the activity open.
        Observer<FlipboardManager, Section, Object> onSuccess = new Observer<FlipboardManager, Section, Object>() {
            private void finishWithSectionPrompt() {
                if (viewSectionAfterSuccess) {
                    SectionNavigator.fromSection(section).start(ServiceLoginActivity.this, "social_login");
                }
                finish();
            }

            @Override
            public void onEvent(FlipboardManager flipboardManager, final Section section, final Object error) {
                flipboardManager.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ServiceLoginActivity.this.section = section;
                        if (section != null) {
                            finishWithSectionPrompt();
                        }
                    }
                });
            }
        };
        flipboardManager.loginService(serviceId, userInfo, "social_login", onSuccess);
    }

    @Override
    public final String getScreenName() {
        return "service_login";
    }

    @Override
    public void onBackPressed() {
        // Goes back inside the web history only when a web view exists, the manager is not busy,
        // and at least 400 ms have passed since the last accepted press. Presses at 1000 ms and
        // 1200 ms therefore go back once and then fall through to the default back action.
        // Otherwise the default back action runs.
        if (webView != null) {
            long now = SystemClock.uptimeMillis();
            if (!flipboardManager.isBusy()) {
                if (now - lastBackPressTime >= 400) {
                    // Debounce
                    lastBackPressTime = now;
                    if (webView.canGoBack()) {
                        // If we can, go back inside the web view
                        webView.goBack();
                        return;
                    }
                }
            }
        }
        super.onBackPressed();
    }
}
