package flipboard.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.app.R;
import flipboard.app.flipping.FlipView2;
import flipboard.app.flipping.PageSource;
import flipboard.flip.FlipView;
import flipboard.gui.ProgressToast;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.LoadingDialog;
import flipboard.gui.section.BrowserUtils;
import flipboard.model.FeedItem;
import flipboard.gui.ReportIssueView;
import flipboard.json.JsonUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.IssueUploadFunc;
import flipboard.service.JiraClient;
import flipboard.service.Section;
import flipboard.toolbox.DefaultSubscriber;
import flipboard.util.Log;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Base of the app's activities. It publishes its lifecycle for Rx subscriptions, keeps the
 * toolbar, the message toast and an optional bottom sheet around the content, hands back presses
 * to registered listeners first, and reports activity results and permission answers to the
 * callers that asked for them.
 */
public abstract class FlipboardActivity extends AppCompatActivity implements LifecycleProvider<ActivityEvent> {
    public static final Log activityLog = Log.getLog("activities");

    public static final String EXTRA_SKIP_QUICK_JUMP = "extra_skip_quick_jump";
    public static final String EXTRA_BACK_SECTION_ID = "extra_back_section_id";

    /** The activities that are created and not yet destroyed, oldest first. */
    private static final List<FlipboardActivity> activities = new ArrayList<>();

    protected final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
    public final Log usageLog = Log.getLog("usage");

    /** True between onResume and onPause. */
    public boolean resumed;
    /** When the activity was last resumed, in ms; 0 before the first resume. */
    public long resumeTime;
    /** Time spent resumed, in ms, up to the last pause. */
    public long activeTimeMillis;
    /** False when another app, or a switch to another part of the app, started this activity. */
    public boolean launchedByFlipboard;
    /** Set when the activity was opened from an item or link of the app's own content guide. */
    public boolean openedFromSeneca;
    /** Released, and so told that the user came back, at the next resume. */
    public ServiceCallback serviceCallback;
    /** Whether the rate-the-app prompt may be shown over this activity. */
    public boolean showAppraiseIfNeeded = true;
    /** Set on detail screens, which show one item at a time. */
    public boolean isDetailActivity;
    /** Whether what the activity shows is out of date. */
    protected boolean reloadRequired;
    /**
     * True when leaving the activity should just go back to whoever opened it; false when it was
     * opened from outside and leaving should open the app's home instead.
     */
    public boolean shouldShareUsageLaunch;
    /** False when the app's default open animation must not run, as the activity animates itself. */
    public boolean animateOpen = true;
    /** Whether the screen may follow the device's rotation; see {@link #applyOrientation()}. */
    protected boolean mAllowOrientationChange = true;
    /** Whether a swipe from the left edge acts as back; see {@link #enableTouchNavigation()}. */
    public boolean gesturesEnabled = true;
    /** Set once finish() was called. */
    public boolean finishing;
    /** Whether links open in custom tabs without the app's own action bar. */
    public boolean hasNoChromeTabsActionBar = true;
    /** The app's settings. */
    protected final SharedPreferences prefs = flipboardManager.getSharedPrefs();
    /** Whether the flip sheet may slide up over this activity; see {@link #supportsFlipSheet()}. */
    protected boolean canDisplayFlipMagazineView = true;
    /** When set before setContentView, the toolbar in the content is set up as the activity's. */
    protected boolean showActionBar;
    /**
     * Whether the window fills the screen once the activity is created; activities that size
     * their window themselves turn it off.
     */
    protected boolean applyDefaultWindowLayout = true;
    /** Set by enableBottomSheet; activities with a bottom sheet of their own turn it off. */
    protected boolean bottomSheetEnabled;
    /**
     * Sections this screen keeps by id; cleared when what they hold may have changed, e.g. after
     * another content guide edition was chosen.
     */
    public final Map<String, Section> sectionCache = new HashMap<>();

    /** Started and not yet stopped. */
    public boolean visible;
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private FLToolbar toolbar;
    private ProgressToast messageView;
    private BottomSheetLayout bottomSheetLayout;
    protected FlipView flipView;
    private FlipView2 viewAnimator;
    private Dialog progressDialog;
    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    private final SparseArray<ActivityResultCallback> resultCallbacks = new SparseArray<>();
    private final SparseArray<PublishSubject<Boolean>> permissionRequests = new SparseArray<>();
    private int nextPermissionRequest = 1;
    private GestureDetector touchNavigationDetector;
    /** Closes this screen on the app's quit broadcast (FlipboardManager.sendQuitBroadcast), as after signing out. */
    private final BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The name under which usage and logs report this screen; the class name unless the activity
     * names itself.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * The section the activity shows, or null.
     */
    public Section getSection() {
        return null;
    }

    /**
     * The items currently on screen, or null.
     */
    public List<FeedItem> getFeedItems() {
        return null;
    }

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchedByFlipboard = getIntent().getBooleanExtra("launched_by_flipboard_activity", true);
        openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);
        shouldShareUsageLaunch = launchedByFlipboard;
        synchronized (activities) {
            activities.add(this);
        }
        registerReceiver(quitReceiver, new IntentFilter("flipboard.app.broadcast.QUIT"));
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (animateOpen && savedInstanceState == null) {
            overridePendingTransition(R.anim.fade_in, R.anim.stay);
        }
        if (applyDefaultWindowLayout) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The animation for leaving the activity, for activities that call it after finish().
     */
    protected void applyExitTransition() {
        overridePendingTransition(R.anim.stay, R.anim.fade_out);
    }

    /**
     * The picture shown behind this activity's pages while they flip; none by default.
     */
    public PageSource getPageBackground() {
        return null;
    }

    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        bindCustomTabsService();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    private CustomTabsSession customTabsSession;
    private CustomTabsServiceConnection customTabsConnection;

    /**
     * The session with the browser's Custom Tabs service, so that tabs opened from this activity
     * start warm; null while not connected.
     */
    public CustomTabsSession getCustomTabsSession() {
        return customTabsSession;
    }

    private void bindCustomTabsService() {
        if (customTabsConnection != null || !BrowserUtils.useCustomTabs()) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(this, null);
        if (packageName == null) {
            return;
        }
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0);
                customTabsSession = client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                customTabsSession = null;
            }
        };
        if (CustomTabsClient.bindCustomTabsService(this, packageName, connection)) {
            customTabsConnection = connection;
        }
    }

    /**
     * The current look of the whole window.
     */
    public Bitmap takeScreenshot() {
        View decorView = getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        resumeTime = System.currentTimeMillis();
        updateOrientation();
        if (viewAnimator != null) {
            viewAnimator.resume();
        }
        // Coming back from a screen opened outside the app, such as a browser tab.
        if (serviceCallback != null) {
            ServiceCallback callback = serviceCallback;
            serviceCallback = null;
            callback.release();
        }
        activityLog.info("resumed %s", getScreenName());
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        resumed = false;
        if (resumeTime > 0) {
            activeTimeMillis += System.currentTimeMillis() - resumeTime;
        }
        if (viewAnimator != null) {
            viewAnimator.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        visible = false;
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
            customTabsConnection = null;
            customTabsSession = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        synchronized (activities) {
            activities.remove(this);
        }
        unregisterReceiver(quitReceiver);
        dismissProgressDialog();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public boolean isStarted() {
        return visible;
    }

    /**
     * Visible means started and not yet stopped.
     */
    public boolean isActivityVisible() {
        return visible;
    }

    /**
     * Active means neither finishing nor destroyed, so dialogs can still be shown over it.
     */
    public boolean isActive() {
        return !isFinishing() && !(Build.VERSION.SDK_INT >= 17 && isDestroyed());
    }

    @Override
    public Observable<ActivityEvent> lifecycle() {
        return lifecycleSubject.asObservable();
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        return RxLifecycleAndroid.bindActivity(lifecycleSubject);
    }

    /**
     * The lifecycle as {@link LifecycleEvent}s.
     */
    public Observable<LifecycleEvent> lifecycleEvents() {
        return lifecycleSubject.map(new Func1<ActivityEvent, LifecycleEvent>() {
            @Override
            public LifecycleEvent call(ActivityEvent event) {
                return LifecycleEvent.valueOf(event.name());
            }
        });
    }

    /**
     * Runs action for each live activity of the given class.
     */
    public static <T extends FlipboardActivity> void forEachActivity(Class<T> activityClass, Action1<T> action) {
        List<FlipboardActivity> snapshot;
        synchronized (activities) {
            snapshot = new ArrayList<>(activities);
        }
        for (FlipboardActivity activity : snapshot) {
            if (activityClass.isInstance(activity)) {
                action.call(activityClass.cast(activity));
            }
        }
    }

    /** The activity was opened from outside the app. */
    public boolean getLaunchedFromOutside() {
        return !launchedByFlipboard;
    }

    /** The activity was opened from outside the app, under the name some activities use. */
    public boolean getOpenedExternally() {
        return !launchedByFlipboard;
    }

    /** The activity was opened from within the app, under the name some activities use. */
    public boolean getLaunchedInternally() {
        return launchedByFlipboard;
    }

    /**
     * Builds the activity again, e.g. after a setting that changes its look.
     */
    public void restartActivity() {
        recreate();
    }

    /** The app's singletons, under the names some activities use. */
    public FlipboardManager getUserSession() {
        return flipboardManager;
    }

    public FlipboardManager getManager() {
        return flipboardManager;
    }

    /** Time spent resumed up to the last pause, in ms, under the name some activities use. */
    public long getSessionDuration() {
        return activeTimeMillis;
    }

    /** When the activity was last resumed, in ms, under the name some activities use. */
    public long getSessionStartTime() {
        return resumeTime;
    }

    /** Whether the app's default open animation runs, under the name some activities use. */
    public boolean getDefaultBehaviorEnabled() {
        return animateOpen;
    }

    public void setDefaultBehaviorEnabled(boolean enabled) {
        animateOpen = enabled;
    }

    /**
     * The part of the screen shown, for issue reports; null when the screen has only one.
     */
    public String getCurrentViewPartId() {
        return null;
    }

    /**
     * The items on screen, for issue reports.
     */
    public List<FeedItem> getItemList() {
        return getFeedItems();
    }

    /**
     * The address of what is on screen, for issue reports; null when there is none.
     */
    public String getBookmarkString() {
        return null;
    }

    // Orientation

    /**
     * Lets the screen rotate with the device on tablets, or everywhere when the labs setting
     * always_allow_rotation is on, as long as the activity allows it; otherwise it stays portrait.
     */
    public void applyOrientation() {
        boolean rotate = mAllowOrientationChange && (flipboardManager.isTablet() || prefs.getBoolean("always_allow_rotation", false));
        setRequestedOrientation(rotate ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Called on every resume, so setting changes apply when the user comes back.
     */
    public void updateOrientation() {
        applyOrientation();
    }

    // Content, toolbar and bottom sheet

    /**
     * Puts the content set afterwards inside a bottom sheet layout, so sheets can slide over it.
     * Must be called before setContentView.
     */
    public void enableBottomSheet() {
        bottomSheetEnabled = true;
    }

    public BottomSheetLayout getBottomSheetLayout() {
        return bottomSheetLayout;
    }

    /** The bottom sheet layout under the name some callers use. */
    public BottomSheetLayout getBottomSheet() {
        return bottomSheetLayout;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        if (bottomSheetEnabled) {
            super.setContentView(wrapInBottomSheet(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
        } else {
            super.setContentView(view);
        }
        setUpActionBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (bottomSheetEnabled) {
            super.setContentView(wrapInBottomSheet(view, params));
        } else {
            super.setContentView(view, params);
        }
        setUpActionBar();
    }

    /**
     * With showActionBar, the toolbar in the content becomes the activity's toolbar.
     */
    private void setUpActionBar() {
        if (showActionBar) {
            FLToolbar contentToolbar = getToolbar();
            if (contentToolbar != null) {
                setupToolbar(contentToolbar);
            }
        }
    }

    private View wrapInBottomSheet(View content, ViewGroup.LayoutParams params) {
        bottomSheetLayout = new BottomSheetLayout(this);
        bottomSheetLayout.addView(content, params);
        return bottomSheetLayout;
    }

    /**
     * The frame that holds the activity's content view.
     */
    public View getContentRoot() {
        return findViewById(android.R.id.content);
    }

    /**
     * The view that holds what the activity shows: the content frame unless the activity names
     * another.
     */
    public View getRootView() {
        return getContentRoot();
    }

    /** The content frame under the names some callers use. */
    public View getContentContainer() {
        return getContentRoot();
    }

    public View getContentView() {
        return getContentRoot();
    }

    /**
     * The view the flip sheet opens from: the toolbar when there is one, else the content under
     * the bottom sheet.
     */
    public View getFlipAnchorView() {
        return toolbar != null ? toolbar : bottomSheetLayout != null ? bottomSheetLayout.getChildAt(0) : getContentRoot();
    }

    /**
     * Makes the content measure and draw again, e.g. after a configuration change.
     */
    public void refreshLayout() {
        View root = getContentRoot();
        if (root != null) {
            root.requestLayout();
            root.invalidate();
        }
    }

    /**
     * The toolbar given through setToolbar or setupToolbar, else the one with id toolbar in the
     * content, or null.
     */
    public FLToolbar getToolbar() {
        if (toolbar == null) {
            View view = findViewById(R.id.toolbar);
            if (view instanceof FLToolbar) {
                toolbar = (FLToolbar) view;
            }
        }
        return toolbar;
    }

    public void setToolbar(FLToolbar toolbar) {
        setupToolbar(toolbar);
    }

    /**
     * Makes toolbar this activity's toolbar and gives it the up button.
     */
    public void setupToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar != null) {
            toolbar.configure(true, false, null);
        }
    }

    /**
     * Up leaves this screen; activities with their own idea of up override it.
     */
    public void navigateUp() {
        finish();
    }

    public FlipView getFlipView() {
        return flipView;
    }

    public void setFlipView(FlipView flipView) {
        this.flipView = flipView;
    }

    /**
     * The flip view is paused and resumed with the activity, so it only renders while the activity
     * is in front.
     */
    public void setViewAnimatorWithTransform(FlipView2 viewAnimator) {
        this.viewAnimator = viewAnimator;
        if (resumed) {
            viewAnimator.resume();
        }
    }

    /**
     * True when the flip sheet can slide up over this activity, which needs the bottom sheet.
     */
    public boolean supportsFlipSheet() {
        return canDisplayFlipMagazineView && bottomSheetLayout != null;
    }

    // Messages and dialogs

    /**
     * The toast this activity shows its short messages in.
     */
    public ProgressToast getMessageView() {
        if (messageView == null) {
            messageView = new ProgressToast(this);
        }
        return messageView;
    }

    /** The message toast under the names some callers use. */
    public ProgressToast getToast() {
        return getMessageView();
    }

    public ProgressToast getToastHelper() {
        return getMessageView();
    }

    /**
     * An alert with a title, a message and an OK button.
     */
    public static AlertDialogFragment createOkDialog(int titleId, int messageId) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(titleId);
        dialog.setMessage(messageId);
        dialog.setPositiveButton(R.string.ok_button);
        return dialog;
    }

    /**
     * Shows the dialog unless the activity is going away, when showing it would leak its window.
     */
    public void showDialogSafely(Dialog dialog) {
        if (isActive()) {
            dialog.show();
        }
    }

    public void showDialogSafely(FLAlertDialog.AlertDialogBuilder builder) {
        if (isActive()) {
            builder.show();
        }
    }

    public ProgressDialogBuilder newProgressDialogBuilder() {
        return new ProgressDialogBuilder();
    }

    /** A new progress dialog builder under the names some callers use. */
    public ProgressDialogBuilder getProgressIndicator() {
        return newProgressDialogBuilder();
    }

    public ProgressDialogBuilder getProgressDialog() {
        return newProgressDialogBuilder();
    }

    /**
     * Closes the progress dialog last shown through a {@link ProgressDialogBuilder}.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Builds the activity's progress dialog: a spinner with a message. At most one shows at a
     * time; showing another closes the previous one.
     */
    public final class ProgressDialogBuilder {
        private int messageId;
        private boolean cancelOnBack;
        private boolean showImmediately;

        public ProgressDialogBuilder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public ProgressDialogBuilder withMessage(int messageId) {
            return setMessage(messageId);
        }

        /**
         * The spinner is always indeterminate, as the work it stands for reports no progress.
         */
        public ProgressDialogBuilder setIndeterminate() {
            return this;
        }

        /**
         * Back closes the dialog; as a transformer it then also unsubscribes.
         */
        public ProgressDialogBuilder cancelOnBack() {
            cancelOnBack = true;
            return this;
        }

        /**
         * As a transformer, show the dialog at subscription instead of only once the work has
         * taken half a second.
         */
        public ProgressDialogBuilder showImmediately() {
            showImmediately = true;
            return this;
        }

        public Dialog create() {
            dismissProgressDialog();
            LoadingDialog dialog = messageId != 0 ? new LoadingDialog(FlipboardActivity.this, messageId) : new LoadingDialog(FlipboardActivity.this, (CharSequence) null);
            dialog.setCancelable(cancelOnBack);
            progressDialog = dialog;
            return dialog;
        }

        public Dialog show() {
            Dialog dialog = create();
            showDialogSafely(dialog);
            return dialog;
        }

        public void dismiss() {
            dismissProgressDialog();
        }

        /**
         * Shows the dialog while the observable runs and closes it when it ends or is
         * unsubscribed.
         */
        public <T> Observable.Transformer<T, T> asTransformer() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> source) {
                    final PublishSubject<Void> cancelled = PublishSubject.create();
                    final Runnable showRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Dialog dialog = show();
                            if (cancelOnBack) {
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                        cancelled.onNext(null);
                                    }
                                });
                            }
                        }
                    };
                    final Action0 hide = new Action0() {
                        @Override
                        public void call() {
                            handler.removeCallbacks(showRunnable);
                            dismissProgressDialog();
                        }
                    };
                    return source
                            .takeUntil(cancelled)
                            .doOnSubscribe(new Action0() {
                                @Override
                                public void call() {
                                    handler.postDelayed(showRunnable, showImmediately ? 0 : 500);
                                }
                            })
                            .doOnTerminate(hide)
                            .doOnUnsubscribe(hide);
                }
            };
        }

        /** The transformer under the name some callers use. */
        public <T> Observable.Transformer<T, T> build() {
            return asTransformer();
        }
    }

    // Back navigation

    /**
     * Listeners are asked last-registered first; the first that handles the press stops it.
     */
    public void registerOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.add(listener);
    }

    public void unregisterOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        if (bottomSheetLayout != null && bottomSheetLayout.d()) {
            bottomSheetLayout.c();
            return;
        }
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).handleBackPressed()) {
                return;
            }
        }
        onPrepareBack();
        super.onBackPressed();
        onBackHandled();
    }

    /**
     * Runs when a back press is about to leave the activity.
     */
    protected void onPrepareBack() {
    }

    /**
     * Runs once a back press has left the activity, e.g. to set the exit animation.
     */
    protected void onBackHandled() {
    }

    /**
     * Finishes this activity and opens the home screen, for screens reached from outside the
     * main flow.
     */
    public void finishAndToFlipboard() {
        launchActivity(createNavigationIntent("single_item_back"));
        finish();
    }

    /**
     * An intent for the home screen, reporting navFrom as where the user came from.
     */
    public Intent createNavigationIntent(String navFrom) {
        return HomeCarouselActivity.createIntent(this, navFrom, null);
    }

    /**
     * Starts the intent with the activity fade.
     */
    public void launchActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // Touch navigation

    /**
     * Lets a rightward swipe that starts at the left edge act as back. On by default.
     */
    public void enableTouchNavigation() {
        gesturesEnabled = true;
    }

    /**
     * Turns the edge swipe off, for screens whose content scrolls sideways.
     */
    public void disableTouchNavigation() {
        gesturesEnabled = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gesturesEnabled) {
            if (touchNavigationDetector == null) {
                final float edge = 24 * getResources().getDisplayMetrics().density;
                touchNavigationDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                        if (down != null && down.getX() <= edge && velocityX > Math.abs(velocityY) * 2
                                && up.getX() - down.getX() > 3 * edge) {
                            onBackPressed();
                            return true;
                        }
                        return false;
                    }
                });
            }
            touchNavigationDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    // Results and permissions

    /**
     * Starts the intent for a result that goes to callback instead of onActivityResult.
     */
    public void startActivityWithCallback(Intent intent, int requestCode, ActivityResultCallback callback) {
        startActivityWithCallback(intent, requestCode, callback, null);
    }

    public void startActivityWithCallback(Intent intent, int requestCode, ActivityResultCallback callback, Bundle options) {
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode, options);
    }

    /** Starting for a result with a callback, under the name some callers use. */
    public void startActivityForResult(Intent intent, int requestCode, ActivityResultCallback callback) {
        startActivityWithCallback(intent, requestCode, callback, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.onResult(resultCode, data);
        }
    }

    /**
     * Emits once whether the permission is granted, asking the user when it is not yet.
     */
    public Observable<Boolean> requestPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        PublishSubject<Boolean> result = PublishSubject.create();
        int requestCode = nextPermissionRequest++;
        permissionRequests.put(requestCode, result);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return result.asObservable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PublishSubject<Boolean> result = permissionRequests.get(requestCode);
        if (result != null) {
            permissionRequests.remove(requestCode);
            result.onNext(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            result.onCompleted();
        }
    }

    // Debug

    /**
     * Opens the issue form, its description holding the screen name and device; Send files the
     * issue with the tracker and attaches the app's state to it.
     */
    public void reportIssue(String summary, String description) {
        StringBuilder body = new StringBuilder();
        if (description != null) {
            body.append(description).append("\n\n");
        }
        body.append("Screen: ").append(getScreenName());
        if (getCurrentViewPartId() != null) {
            body.append("\nPart: ").append(getCurrentViewPartId());
        }
        if (getBookmarkString() != null) {
            body.append("\nShowing: ").append(getBookmarkString());
        }
        List<FeedItem> items = getItemList();
        if (items != null) {
            for (FeedItem item : items) {
                if (item != null) {
                    body.append("\nItem: ").append(item.getId());
                }
            }
        }
        body
                .append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nAndroid: ").append(Build.VERSION.RELEASE);
        final ReportIssueView form = (ReportIssueView) View.inflate(this, R.layout.report_issue, null);
        form.summaryField.setText(summary);
        form.descriptionField.setText(body);
        showDialogSafely(new FLAlertDialog.AlertDialogBuilder(this).setTitle("Report an issue").setView(form)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendIssue(form);
                    }
                }));
    }

    void sendIssue(ReportIssueView form) {
        JiraClient.Issue issue = JiraClient.Issue.create();
        issue.fields.setSummary(form.summaryField.getText().toString()).setDescription(form.descriptionField.getText().toString())
                .setProject(JiraClient.Issue.Fields.Project.of(form.area == ReportIssueView.Area.NOTHING ? "AND" : form.area.name()))
                .setIssuetype(JiraClient.Issue.Fields.FieldId.of(form.type.value)).setReproducibility(JiraClient.Issue.Fields.FieldId.of(form.repro.value))
                .setLocale(form.selectedLocale.localeCode).setReporterEmail(form.reporterField.getText().toString());
        Section section = getSection();
        if (section != null) {
            issue.fields.setFeedId(section.getRemoteId());
        }
        issue.itemData = getItemList() != null ? JsonUtil.toJson(getItemList()) : null;
        Observable<Object> filed = JiraClient.getJiraService().createIssue(issue).flatMap(new IssueUploadFunc(issue, section, null));
        filed.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DefaultSubscriber<Object>() {
            @Override
            public void onNext(Object response) {
                ProgressToast.showSuccessToast(FlipboardActivity.this, "Filed " + ((JiraClient.IssueResponse) response).key);
            }

            @Override
            public void onError(Throwable e) {
                ProgressToast.showFailureToast(FlipboardActivity.this, "The issue was not filed: " + e.getMessage());
            }
        });
    }

    // Callback types

    public enum LifecycleEvent {
        CREATE, START, RESUME, PAUSE, STOP, DESTROY
    }

    public interface OnBackPressedListener {
        /**
         * Returns true when the press was handled and must go no further.
         */
        boolean handleBackPressed();
    }

    public interface ActivityResultCallback {
        void onResult(int resultCode, Intent data);
    }

    /**
     * Something the activity holds while the user is in another app; released when they return.
     */
    public interface ServiceCallback {
        void release();
    }
}
