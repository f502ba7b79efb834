/*
 * Plays one YouTube video in a player fragment. The video id comes from the "youtube_video_id"
 * extra. The activity takes the player's init and fullscreen callbacks. When init fails with a
 * recoverable error it shows a dialog with request code 1. onActivityResult treats that code as a
 * signal to try init again. On tablets, a two-finger pinch-in closes the screen. finish reports
 * the time spent to SectionUsageTracker.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;

import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionUsageTracker;
import flipboard.gui.section.SectionEvent;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.Log;
import flipboard.util.YouTubeHelper;

/**
 * Shows a YouTube video.
 */
public class YouTubePlayerActivity extends SectionItemActivity implements com.google.android.youtube.player.b.a_2, com.google.android.youtube.player.b.b_2 {

	private static Log LOG = YouTubeHelper.LOG;

	private com.google.android.youtube.player.b youTubePlayer;
	private String videoId;
	private FLToolbar toolbar;
	private com.google.android.youtube.player.c playerFragment;
	private Dialog errorDialog;
	/**
	 * Current distance between the first two pointers, recomputed on each multi-touch event.
	 */
	private double pinchDistance;
	/**
	 * Distance at the moment the second finger went down. Zero means no pinch baseline is set.
	 */
	private double pinchStartDistance;
	/**
	 * Last fullscreen state the player reported. The player listener added in the init callback
	 * reads it to reapply the display mode.
	 */
	boolean fullscreen = false;
	/**
	 * Set from the "log_usage" extra. When true, onCreate logs the item as entered and onDestroy
	 * logs it as viewed.
	 */
	private boolean logUsage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.info("creating YouTubePlayerActivity");

		// Nothing to show without an item or extras
		if (item == null && getIntent().getExtras() == null) {
			finish();
			return;
		}

		bottomSheetEnabled = true;

		setContentView(R.layout.youtube_player);

		// the toolbar from the layout is replaced by the activity's toolbar
		toolbar = (FLToolbar) findViewById(R.id.toolbar);
		toolbar = getToolbar();

		if (toolbar != null) {
			toolbar.configure(true, !launchedByFlipboard, null);
			Menu menu = toolbar.getMenu();
			if (item != null) {
				FeedItem primaryItem = item.getPrimaryItem();
				boolean isNewsRoom = getIntent().getBooleanExtra("opened_from_briefing", false);
				boolean contentGuide = !isNewsRoom && !openedFromSeneca;
				toolbar.setupMenu(section, primaryItem, true, item, "detail", contentGuide);
				super.onCreateOptionsMenu(menu);
			}
		}

		// Get YouTube video id
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("youtube_video_id")) {
				videoId = extras.getString("youtube_video_id");
			}
		}

		// Remove query string in case it exists
		if (videoId != null) {
			// For example "abc123?t=10" becomes "abc123".
			int qsIndex = videoId.indexOf('?');
			if (qsIndex >= 0) {
				videoId = videoId.substring(0, qsIndex);
			}
		}

		// With an item present, the screen goes on even without a video id.
		if (videoId == null) {
			if (item == null) {
				finish();
				return;
			}
		}

		if (playerFragment == null) {
			playerFragment = YouTubeHelper.initializePlayer(this);
		}

		if (extras != null) {
			String navFrom = extras.getString("flipboard_nav_from");
			logUsage = extras.getBoolean("log_usage", false);
			if (logUsage) {
				// item can still be null here when the activity was opened with extras only.
				DetailActivity.logItemEntered(item, section, navFrom);
			}
		}
		// Add the YouTube player to the video container
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.add(R.id.video_container, playerFragment);
		t.commit();

	}

	@Override
	public final void a(YouTubeInitializationResult result) {
		// Request code 1 ties this dialog to the retry branch in onActivityResult. The dialog is
		// not recreated while one is already showing.
		if (result.isUserRecoverableError()) {
			// show error dialog
			if (errorDialog == null || !errorDialog.isShowing()) {
				errorDialog = result.getErrorDialog(this, 1);
				errorDialog.show();
			}
		} else {
			final String errorMessage = getString(R.string.error_player);
			Toast.makeText(this, String.format(errorMessage, result.toString()), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// retry playback
			Log.main.info("recovery");
			if (errorDialog != null && errorDialog.isShowing()) {
				errorDialog.dismiss();
			}
			errorDialog = null;
			if (playerFragment != null) {
				// Runs player initialization again, with this activity as the callback.
				playerFragment.a("YOUR_YOUTUBE_API_KEY", this);
			}
		}
	}

	/**
	 * Stores the player for onPause and onDestroy and registers listeners. The video id is passed
	 * only on a fresh start, so a restored player is left as it was.
	 */
	@Override
	public final void a(com.google.android.youtube.player.b player, boolean wasRestored) {
		youTubePlayer = player;
		player.a(8);
		player.a(4);

		player.a(this);
		player.a(new com.google.android.youtube.player.b.c() {
			@Override
			public final void a() {
				if (fullscreen) {
					DisplayUtil.enterFullscreen(YouTubePlayerActivity.this);
				} else {
					DisplayUtil.exitFullscreen(YouTubePlayerActivity.this);
				}
			}
		});

		if (!wasRestored) {
			player.a(videoId);
		}
	}

	@Override
	public final void a_(boolean isFullscreen) {
		// Hides the toolbar in fullscreen and shows it again on exit.
		fullscreen = isFullscreen;
		if (fullscreen) {
			if (toolbar != null) {
				toolbar.setVisibility(View.GONE);
			}
			DisplayUtil.enterFullscreen(this);
		} else {
			DisplayUtil.exitFullscreen(this);
			if (toolbar != null) {
				toolbar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		try {
			// We can get IllegalStateException if state is bad in YouTubePlayer. Catch and continue.
			if (youTubePlayer != null && !youTubePlayer.c()) {
				youTubePlayer.b();
			}
		} catch (IllegalStateException ex) {
			Log.main.error(ex);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the player and drops the reference so it is not used after destroy.
		if (youTubePlayer != null) {
			youTubePlayer.a();
			youTubePlayer = null;
		}
		if (logUsage) {
			// The whole session is logged with activeTimeMillis.
			DetailActivity.logItemViewed(item, section, false, 1, 1, activeTimeMillis, null);
		}
		super.onDestroy();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public final View getRootView() {
		return getContentRoot().findViewById(R.id.video_container);
	}

	@Override
	protected final void onBackHandled() {
		overridePendingTransition(0, R.anim.fade_out);
	}

	@Override
	public final String getScreenName() {
		return "item_youtube";
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Tablets only. Events with two or more pointers are used to measure a pinch.
		if (FlipboardManager.getInstanceStatic().isTablet()) {
			int action = event.getAction();

			// special case to handle all the various pinch gestures on the YouTube player
			if (event.getPointerCount() >= 2) {
				float dx = Math.abs(event.getX(0) - event.getX(1));
				float dy = Math.abs(event.getY(0) - event.getY(1));
				pinchDistance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
			}
			// set the initial pinch baseline if there are two fingers touching or if a second finger
			// is put down
			if ((event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) ||
					action == MotionEvent.ACTION_POINTER_2_DOWN) {
				pinchStartDistance = pinchDistance;

			}
			// Now we can check if the pinch gesture has passed some threshold distance to call finish()
			// also clear the baseline if a finger has been lifted
			if (action == MotionEvent.ACTION_UP || ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
				// The screen closes when the fingers end at most about 91% of the starting
				// distance apart. For example, a start of 200 and an end of 180 gives 198 <= 200,
				// so it finishes. An end of 190 gives 209 > 200, so it does not.
				if (pinchStartDistance > 0 && pinchDistance * 1.1 <= pinchStartDistance) {
					finish();
					return true;
				}
				pinchStartDistance = 0;
			}

			// Multi-touch events are consumed here and never reach the player.
			if (event.getPointerCount() > 1) {
				return false;
			}
			try {
				return super.dispatchTouchEvent(event);
			} catch (IllegalArgumentException e) {
				// Touch handling can throw here while pinching; log and drop the event
				Log.main.error(e);
				return false;
			}

		} else {
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public void finish() {
		final Intent intent = new Intent();
		// Active time plus the time since the last resume. For example, 5000 ms active and a
		// resume 2000 ms ago posts 7000.
		long elapsedTimeMillis = activeTimeMillis;
		if (resumeTime > 0) {
			elapsedTimeMillis += System.currentTimeMillis() - resumeTime;
		}
		if (section != null) {
			SectionUsageTracker.listeners.post(new SectionEvent(section.tocSection.getRemoteid(), elapsedTimeMillis));
		}
		// The activity returns result code 3 with an empty intent.
		setResult(3, intent);
		super.finish();
	}
}
