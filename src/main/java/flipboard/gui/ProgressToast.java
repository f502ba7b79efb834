/*
 * A Toast subclass that shows an inflated layout holding an optional icon and a line of text,
 * centred vertically. Instance methods always set the icon, then the text, and then show the
 * toast. The static helpers do nothing for a null activity; otherwise they post to the main thread
 * through FlipboardManager.runOnMain and show the message on the activity's message view. Many of
 * the remaining methods are aliases that end in showWithIcon or showFailure.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;
import flipboard.res.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public final class ProgressToast extends Toast {
    /**
     * Wraps the inflated toast_layout and serves as the toast's view. It is public, so callers can
     * change its visibility.
     */
    public final ViewGroup container;
    private final ImageView icon;
    private final TextView textView;

    /**
     * The layout must be inflated and set as the view before the icon and text lookups. setIcon(0)
     * starts with the icon hidden. Gravity 16 is CENTER_VERTICAL with no offsets.
     */
    private ProgressToast(Context paramContext, String paramString) {
        super(paramContext);
        this.container = new FrameLayout(paramContext);
        View.inflate(paramContext, AppResources.LayoutRes.toast_layout, this.container);
        setView(this.container);
        this.icon = (ImageView) this.container.findViewById(AppResources.IdRes.image);
        this.textView = (TextView) this.container.findViewById(AppResources.IdRes.text);
        setIcon(0);
        setText(paramString);
        setGravity(16, 0, 0);
    }

    /**
     * The byte argument is ignored; this only delegates.
     */
    public ProgressToast(Context paramContext, String paramString, byte paramByte) {
        this(paramContext, paramString);
    }

    public ProgressToast(Context paramContext) {
        this(paramContext, null, (byte) 0);
    }

    /**
     * The message view is touched only inside the posted Runnable, so it runs on the main thread.
     */
    public static void showSuccessToast(final FlipboardActivity paramFlipboardActivity, final String paramString) {
        if (paramFlipboardActivity != null) {
            FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                public final void run() {
                    paramFlipboardActivity.getMessageView().showSuccess(paramString);
                }
            });
        }
    }

    public static void showFailureToast(final FlipboardActivity paramFlipboardActivity, final String paramString) {
        if (paramFlipboardActivity != null) {
            FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                public final void run() {
                    paramFlipboardActivity.getMessageView().showFailure(paramString);
                }
            });
        }
    }

    public static void showInfoToast(final FlipboardActivity paramFlipboardActivity, final String paramString) {
        if (paramFlipboardActivity != null) {
            FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                public final void run() {
                    paramFlipboardActivity.getMessageView().showWithIcon(0, paramString);
                }
            });
        }
    }

    public final void setText(int message) {
        if (this.textView != null) {
            DisplayUtil.setText(this.textView, message);
        }
    }

    public final void setText(CharSequence paramCharSequence) {
        if (this.textView != null) {
            DisplayUtil.setText(this.textView, paramCharSequence);
        }
    }

    /**
     * A resource id of 0 means no icon: the icon is set to GONE, so it takes no space. Any other
     * id makes the icon visible and loads that drawable.
     */
    public final void setIcon(int icon) {
        if (this.icon != null) {
            if (icon != 0) {
                this.icon.setVisibility(View.VISIBLE);
                this.icon.setImageResource(icon);
                return;
            }
            this.icon.setVisibility(View.GONE);
        }
    }

    public final void showWithIcon(int icon, String message) {
        setIcon(icon);
        setText(message);
        show();
    }

    public final void showSuccess(String message) {
        showWithIcon(AppResources.Drawable2.progress_check, message);
    }

    public final void showFailure(String message) {
        showWithIcon(AppResources.Drawable2.progress_fail, message);
    }

    /**
     * Resets the container to VISIBLE on every show, since its visibility can be changed through
     * the public field.
     */
    public final void show() {
        super.show();
        this.container.setVisibility(View.VISIBLE);
    }

    // The methods below are other names callers use for the ones above.

    public static void showError(FlipboardActivity activity, String message) {
        showFailureToast(activity, message);
    }

    public final void showError(String message) {
        showFailure(message);
    }

    public final void showErrorMessage(String message) {
        showFailure(message);
    }

    public final void showSuccessMessage(String message) {
        showSuccess(message);
    }

    /**
     * Icon 0 shows the text alone.
     */
    public final void showMessage(String message) {
        showWithIcon(0, message);
    }

    public final void show(String message) {
        showWithIcon(0, message);
    }

    public final void show(int icon, String message) {
        showWithIcon(icon, message);
    }
}
