/*
 * Provides an in-app browser in which the user loads a page or searches, adds a caption and flips
 * the shown page into a magazine found by the remoteId extra. onCreate binds the views, sets up
 * zoom and a wide viewport on the WebView, and shows load progress that is hidden again when a
 * page finishes or fails. Pressing Enter in the search field turns the text into a URL or a Google
 * search URL, loads it, fades in the caption area and enables the post button. The post button
 * sends the WebView's current URL and the caption text to SocialActions.flipToMagazine.
 */
package flipboard.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import flipboard.app.AppResources.ColorRes;
import flipboard.app.AppResources.Drawable2;
import flipboard.app.AppResources.IdRes;
import flipboard.app.AppResources.LayoutRes;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.FLWebViewClient;
import flipboard.gui.FlipboardWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;
import okhttp3.HttpUrl;

import java.util.regex.Matcher;

public class WebViewActivity extends FlipboardActivity {
    FLWebView webView;
    ProgressBar progressBar;
    Magazine magazine;
    FLTextView postButton;
    LinearLayout captionLayout;
    FLEditText captionEdit;
    FLEditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_web_view);
        this.searchEdit = (FLEditText) findViewById(IdRes.search_edit_text);
        FLToolbar actionBar = (FLToolbar) findViewById(IdRes.toolbar);
        this.webView = (FLWebView) findViewById(IdRes.choose_link_web_view);
        this.progressBar = (ProgressBar) findViewById(IdRes.web_loading_progress);

        this.postButton = (FLTextView) findViewById(IdRes.link_post_button);
        this.postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity activity = WebViewActivity.this;
                // Reads the caption and the WebView's current URL at click time, so the page the
                // user navigated to last is the one that gets flipped.
                String commentary = activity.captionEdit.getText().toString();
                SocialActions.flipToMagazine(activity, activity.magazine, activity.webView.getUrl(), commentary);
            }
        });
        captionLayout = (LinearLayout)findViewById(IdRes.caption_layout);
        captionEdit = (FLEditText)findViewById(IdRes.caption_text);

        ImageView accountAvatar = (ImageView)findViewById(IdRes.account_avatar);
        TriangleView triangleView = (TriangleView) findViewById(IdRes.triangle);

        setSupportActionBar(actionBar);
        Intent intent = getIntent();
        String magazineRemoteId = intent.getStringExtra("remoteId");
        // The magazine is looked up once here, so the post button uses whichever magazine this
        // extra named when the activity was created.
        this.magazine = FlipboardManager.getInstanceStatic().getUser().findMagazineByRemoteId(magazineRemoteId);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Multiple-window support lets page requests to open new windows reach the chrome client
        // rather than being handled as normal navigation.
        webSettings.setSupportMultipleWindows(true);
        this.webView.setWebChromeClient(new FlipboardWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // Scales the 0 to 100 page progress by 100; for example 45 percent sets the bar to
                // 4500.
                progressBar.setProgress(progress * 100);
            }
        });

        this.webView.setWebViewClient(new FLWebViewClient(this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both page finish and load errors hide the bar again; it becomes visible once
                // more on the next progress update or search.
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        searchEdit.setHintTextColor(Color.BLACK);
        triangleView.setColor(ContextCompat.getColor(this, ColorRes.gray_90));
        Account account = FlipboardManager.getInstanceStatic().getUser().getAccount("flipboard");
        // The avatar is loaded only when the user has a flipboard account; otherwise the view
        // keeps its layout default.
        if (account != null) {
            ImageManager.with(this).circleCrop().withUrl(account.userService.getProfileImageUrl()).placeholder2(Drawable2.avatar_default).into(accountAvatar);
        }

        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every Enter event, both key down and key up, is consumed by returning true, but
                // only key down with non-empty text starts a load; all other keys pass through.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String s = searchEdit.getText().toString();
                    if (event.getAction() == KeyEvent.ACTION_DOWN && s.length() != 0) {
                        Matcher matcher = Patterns.WEB_URL.matcher(s);
                        String url;

                        // Text counts as a URL only when the whole string matches
                        // Patterns.WEB_URL, and an http scheme is added when it has no "://"; any
                        // other text becomes a Google search with the text as the q parameter.
                        if (matcher.find() && matcher.group().equals(s)) {
                            url = !s.contains("://") ? "http://" + s : s;
                        } else {
                            HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("https").host("www.google.com");
                            urlBuilder.addPathSegment("search");
                            url = urlBuilder.addQueryParameter("q", s).build().toString();
                        }

                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(url);
                        progressBar.setVisibility(View.VISIBLE);
                        // Shows the resolved URL in the field in place of what was typed.
                        searchEdit.setText(url);
                        showCaptionLayout();
                        postButton.setEnabled(true);
                        postButton.setBackgroundResource(Drawable2.follow_button);
                        postButton.setTextColor(ContextCompat.getColor(WebViewActivity.this, ColorRes.white));
                        DisplayUtil.hideSoftKeyboard(WebViewActivity.this);
                    }

                    return true;
                }

                return false;
            }
        });
    }

    final void showCaptionLayout() {
        // The alpha is set to 0 before the view is made visible, so it fades in over 300 ms after
        // a 100 ms delay instead of appearing at full opacity first.
        captionLayout.setAlpha(0.0f);
        captionLayout.setVisibility(View.VISIBLE);
        ViewCompat.animate(captionLayout).alpha(1.0f).setStartDelay(100L).setDuration(300L).setInterpolator(new DecelerateInterpolator()).withLayer().start();
    }

    @Override
    final public String getScreenName() {
        return "flip_compose_web_view";
    }
}
