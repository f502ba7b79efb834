package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.messenger.MessengerThreadParams;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.gui.ProgressToast;
import flipboard.json.JsonUtil;
import flipboard.model.FeedItem;
import flipboard.model.LengthenURLResponse;
import flipboard.resources.AppResources;
import flipboard.sharepackages.SharePackage;
import flipboard.sharepackages.ShareHelper;
import flipboard.toolbox.BuildInfo;
import flipboard.toolbox.ActivityTransformer;
import flipboard.toolbox.ErrorSubscriber;
import flipboard.util.DeepLinkHandler;

import java.util.Set;

/**
 * Processes incoming share-intents from the Facebook Messenger app.
 */
public class FacebookMessengerProxy extends FlipboardActivity {
    /**
     * Lets shareToMessenger return its result through the running pick activity. It is set only on
     * the pick path and cleared in onDestroy.
     */
    private static FacebookMessengerProxy currentInstance;
    private int resumeCount;

    /**
     * True while a platform pick is in progress. It is reset in onDestroy.
     */
    public static boolean handlingPlatformPick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Only a pick with the platform thread category is processed. Any other launch just
        // listens for close events.
        if (Intent.ACTION_PICK.equals(intent.getAction()) && intent.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
            handlingPlatformPick = true;
            Set<String> categories = intent.getCategories();
            MessengerThreadParams params;
            // This repeats the hasCategory test above, so params is always set on this path.
            if (categories != null && categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
                Bundle appLinkData = a.a_2.a(intent);
                String threadToken = appLinkData.getString("com.facebook.orca.extra.THREAD_TOKEN");
                String metadata = appLinkData.getString("com.facebook.orca.extra.METADATA");
                String participants = appLinkData.getString("com.facebook.orca.extra.PARTICIPANTS");
                boolean isReply = appLinkData.getBoolean("com.facebook.orca.extra.IS_REPLY");
                boolean isCompose = appLinkData.getBoolean("com.facebook.orca.extra.IS_COMPOSE");
                MessengerThreadParams.Origin origin = MessengerThreadParams.Origin.UNKNOWN;
                // Reply takes precedence over compose. When neither flag is set, the origin stays
                // UNKNOWN.
                if (isReply) {
                    origin = MessengerThreadParams.Origin.REPLY_FLOW;
                } else if (isCompose) {
                    origin = MessengerThreadParams.Origin.COMPOSE_FLOW;
                }
                params = new MessengerThreadParams(origin, threadToken, metadata, com.facebook.messenger.a_2.a(participants));
            } else {
                params = null;
            }
            final SharePackage sp = JsonUtil.fromJson(params.c, SharePackage.class);
            // A parsed package with a source URL opens that content. Anything else opens the
            // launch screen.
            if (sp != null && sp.sourceURL != null) {
                FlipboardManager.getInstanceStatic().getFlapClient2().lengthenUrl(sp.shortURL)
                        .b(rx.f.a_2.b())
                        .a(rx.a.b.a_2.a())
                        .a(new ErrorSubscriber<LengthenURLResponse>() {
                    @Override
                    public void onNext(LengthenURLResponse response) {
                        if (DeepLinkHandler.isValidResponse(response)) {
                            DeepLinkHandler.openResult(FacebookMessengerProxy.this, response.result, "fb_messenger", null);
                        } else {
                            // An invalid response takes the same path as a failed request.
                            onError(new RuntimeException());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Shows the error toast, then closes the proxy.
                        ProgressToast progressToast = new ProgressToast(FacebookMessengerProxy.this);
                        progressToast.setText(AppResources.StringRes.compose_url_shorten_error);
                        progressToast.show();
                        FacebookMessengerProxy.this.finish();
                    }
                });
            } else {
                Intent launchIntent = LaunchActivity.createIntent(this, "facebook_app");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TOP brings back an existing launch screen and closes the activities above
                // it.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
            currentInstance = this;
        }

        BuildInfo.eventBus().a(ActivityTransformer.forActivity(this)).c(new rx.b.b<BuildInfo.BusEvent>() {
            @Override
            public void call(BuildInfo.BusEvent event) {
                // Closes this activity when a Close event arrives on the bus.
                if (event instanceof BuildInfo.BusEvent.Close) {
                    finish();
                }
            }
        });
    }

    /**
     * Does nothing unless a platform pick is in progress. Renders the share image, builds the
     * package, hands the result back to the calling app, then sends the quit broadcast.
     */
    public static void shareToMessenger(final Section section, final FeedItem item) {
        final FlipboardActivity current = currentInstance;
        if (current == null) {
            return;
        }

        ShareHelper.renderShareImage(current, section, item, false)
                .d(new rx.b.g<Uri, SharePackage>() {
            @Override
            public SharePackage call(Uri uri) {
                SharePackage sp = new SharePackage();
                sp.imageUri = uri;
                sp.id = item.getIdString();
                sp.sourceURL = item.getSourceURL();
                return sp;
            }
        }).c(ShareHelper.createShareTransform(current, section, item))
                .d(new rx.b.g<SharePackage, com.facebook.messenger.b>() {
            @Override
            public com.facebook.messenger.b call(SharePackage sp) {
                com.facebook.messenger.c shareParams = com.facebook.messenger.b.a(sp.imageUri, "image/jpeg");
                shareParams.c = JsonUtil.toJson(sp);
                return new com.facebook.messenger.b(shareParams);
            }
        }).a(rx.a.b.a_2.a())
                .b(new rx.b.b<com.facebook.messenger.b>() {
            @Override
            public void call(com.facebook.messenger.b shareResult) {
                Activity activity = current;
                Intent intent = activity.getIntent();
                Set<String> categories = intent.getCategories();
                if (categories != null && categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
                    Bundle appLinkData = a.a_2.a(intent);
                    Intent data = new Intent();
                    if (categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
                        data.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
                        data.putExtra("com.facebook.orca.extra.THREAD_TOKEN", appLinkData.getString("com.facebook.orca.extra.THREAD_TOKEN"));
                        data.setDataAndType(shareResult.d, shareResult.e);
                        // Grants the calling app read access to the rendered image URI.
                        data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        data.putExtra("com.facebook.orca.extra.APPLICATION_ID", com.facebook.f.j());
                        data.putExtra("com.facebook.orca.extra.METADATA", shareResult.f);
                        data.putExtra("com.facebook.orca.extra.EXTERNAL_URI", shareResult.g);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                        return;
                    } else {
                        throw new RuntimeException();
                    }

                } else {
                    // Without the thread category there is nothing to answer, so the pick is
                    // cancelled.
                    activity.setResult(Activity.RESULT_CANCELED, null);
                    activity.finish();
                }
            }
        }).c(new rx.b.a_2() {
            @Override
            public void a() {
                FlipboardManager.getInstanceStatic().sendQuitBroadcast();
            }
        }).a(new ErrorSubscriber<com.facebook.messenger.b>());
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeCount++;
        // Any resume after the first means the user came back to this screen, so it closes.
        if (resumeCount > 1) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reset here so later shares do not target a destroyed activity.
        handlingPlatformPick = false;
        currentInstance = null;
    }

    @Override
    public String getScreenName() {
        return "FacebookMessengerProxy";
    }
}
