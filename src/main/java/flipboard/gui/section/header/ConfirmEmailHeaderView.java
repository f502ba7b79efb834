/*
 * Shows a header asking the user to confirm their email, with a title, a message, an email field
 * and a confirm button. After inflation, the field is filled from the user's "flipboard" account
 * and a display usage event of type "confirm_email" is submitted. The button sends the trimmed
 * address to the server through the flap client. Success sets the bypass preference and notifies
 * the manager through bypassConfirmEmailPrompt. A blank entry or a failed request shows the
 * invalid-email text in a dialog, but only once setActivity has supplied an activity.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Utils;
import flipboard.toolbox.rx.SimpleSubscriber;
import flipboard.toolbox.usage.UsageEvent;

import rx.Observable;

public class ConfirmEmailHeaderView extends MarginViewGroup {

    private FLTextView titleView;
    private FLTextView messageView;
    FLEditText emailField;
    private FLButton confirmButton;
    /**
     * Host for error dialogs. It stays null until setActivity is called, and while it is null
     * showError does nothing.
     */
    FlipboardActivity activity;

    public ConfirmEmailHeaderView(Context context) {
        super(context);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.confirm_email_title);
        messageView = (FLTextView) findViewById(R.id.confirm_email_message);
        emailField = (FLEditText) findViewById(R.id.confirm_email_user_email);
        confirmButton = (FLButton) findViewById(R.id.confirm_email_confirm_button);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an entry of only spaces count as blank, so it is rejected locally
                // and never reaches the server.
                String email = emailField.getText().toString().trim();
                if (Utils.isBlank(email)) {
                    String reason = getResources().getString(R.string.fl_account_reason_invalid_email);
                    showError(reason);
                } else {
                    // Update the email on the server.
                    rx.Observable observable = FlipboardManager.getInstance().getFlapClient().getClient().updateEmail(email).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());

                    // The request runs on the io scheduler and delivers on the main thread, so
                    // both callbacks can safely touch views and show dialogs.
                    observable.subscribe(new SimpleSubscriber() {
                        @Override
                        public void onNext(Object obj) {
                            // Dismiss the prompt
                            bypassConfirmEmailPrompt();
                        }

                        // Any failure, network errors included, is reported with the same
                        // invalid-email text used for a blank entry.
                        @Override
                        public void onError(Throwable e) {
                            // Show error and go back to allowing to change email.
                            showError(getResources().getString(R.string.fl_account_reason_invalid_email));
                        }
                    });

                }
            }
        });

        // Fill in the email field with the user's email, if we already have something.
        String email = FlipboardManager.getInstance().getUser().getAccount("flipboard").userService.getEmail();
        // This runs before any click, so the user sees the stored address and can submit it
        // unchanged.
        emailField.setText(email);

        // One display event is logged each time this view is inflated, not each time it becomes
        // visible.
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        usageEvent.set("type", "confirm_email");
        usageEvent.submit();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int usedHeight = 0;
        // usedHeight is still 0 for all four measurements, so each child is measured against the
        // full height spec; only their sum afterwards sizes this view.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight);
        measureChildWithMargins(messageView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight);
        measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, usedHeight);
        // The field gets the width left after the button's width plus margins, so both fit on one
        // row. Example: a 1080 px width and a 300 px button leave the field 780 px, less its own
        // margins.
        measureChildWithMargins(emailField, widthMeasureSpec, Companion.getWidthWithMargins(confirmButton), heightMeasureSpec, usedHeight);
        // The bottom row is as tall as the taller of the field and the button, margins included.
        int emailFieldAndButtonHeight = Math.max(Companion.getHeightWithMargins(emailField), Companion.getHeightWithMargins(confirmButton));
        usedHeight += Companion.getHeightWithMargins(titleView)
            + Companion.getHeightWithMargins(messageView)
            + emailFieldAndButtonHeight;
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // resolveSize caps the stacked height by the parent's spec. With AT_MOST the smaller value
        // wins; with EXACTLY the spec size wins. The width always takes the full spec size.
        int desiredHeight = resolveSize(usedHeight, heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates, hence b - t and r - l, with padding
        // taken off each edge.
        int bottom = b - t - getPaddingBottom();
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();

        // The returned amount moves top down past the title and then past the message.
        top += layoutChildTop(titleView, top, left, right, Gravity.CENTER);
        top += layoutChildTop(messageView, top, left, right, Gravity.CENTER);
        // The button is pinned to the right edge, and the field fills from the left padding up to
        // the button's left edge. Both are aligned to the bottom edge, not placed directly under
        // the message.
        int buttonLeft = right - Companion.getWidthWithMargins(confirmButton);
        layoutChildBottom(confirmButton, bottom, buttonLeft, right, Gravity.CENTER);
        layoutChildBottom(emailField, bottom, left, buttonLeft, Gravity.CENTER);
    }

    /**
     * Builds an alert with a fixed title resource, the given message and an OK button, shown under
     * the tag "error_dialog".
     */
    final void showError(String text) {
        if (activity != null) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setTitleResource(R.string.compose_upload_failed_title);
            fragment.message = text;
            fragment.setPositiveButtonText(R.string.ok_button);
            fragment.show(activity, "error_dialog");
        }

    }

    public void setActivity(FlipboardActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores that the confirm email prompt may be bypassed and notifies the manager.
     */
    public static void bypassConfirmEmailPrompt() {
        // apply updates the preference in memory at once and writes it to disk asynchronously, so
        // notifyAccountUpdated right after already sees the new value through the same
        // preferences.
        FlipboardManager.getInstance().getDefaultPreferences().edit().putBoolean(
            "pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getInstance().notifyAccountUpdated();
    }
}
