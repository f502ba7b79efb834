/*
 * Reads the requested Action from its intent extra, maps it to a HomeCarouselActivity target,
 * starts the carousel with "tablet_toc" as the origin and then finishes, so it does not stay on
 * the back stack.
 */
package flipboard.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.board.HomeCarouselActivity;

/**
 * The tablet entry to the table of contents, the notifications and the profile. The home carousel hosts both pages
 * on tablets too, so this activity opens the requested page there and closes.
 */
public class TabletTocActivity extends FlipboardActivity {
    private static final String EXTRA_ACTION = "extra_tablet_toc_action";

    /**
     * A shared instance through which callers reach createIntent, although the method itself is
     * static.
     */
    public static final Companion companion = new Companion();

    public enum Action {
        OPEN_TILES_PAGE, OPEN_PROFILE, OPEN_NOTIFICATIONS
    }

    public static final class Companion {
        public static Intent createIntent(Context context, Action action) {
            Intent intent = new Intent(context, TabletTocActivity.class);
            // Stores the enum's name, so the extra is a plain string that onCreate compares by
            // name.
            intent.putExtra(EXTRA_ACTION, action.name());
            return intent;
        }
    }

    @Override
    public String getScreenName() {
        return "tablet_toc";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getStringExtra(EXTRA_ACTION);
        HomeCarouselActivity.Target target;
        if (Action.OPEN_PROFILE.name().equals(action)) {
            target = new HomeCarouselActivity.Target.ProfileTarget();
        } else if (Action.OPEN_NOTIFICATIONS.name().equals(action)) {
            target = new HomeCarouselActivity.Target.NotificationsTarget();
        } else {
            target = new HomeCarouselActivity.Target.TocTarget();
        }
        startActivity(HomeCarouselActivity.createIntent(this, "tablet_toc", target));
        finish();
    }
}
