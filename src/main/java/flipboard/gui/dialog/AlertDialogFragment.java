/*
 * Builds an AlertDialog in onCreateDialog from fields set before show. These are the title and
 * message strings, the positive and negative button string resource ids, and either a plain item
 * list or a single-choice list. onSaveInstanceState writes those fields into the bundle, and
 * onCreate reads them back; the fragment lifecycle runs onCreate before onCreateDialog, so a
 * recreated fragment rebuilds the same dialog. Button taps go to AlertDialogListener's positive
 * and negative dispatchers, list taps go to onItemClick, and closing goes to cancel and
 * onDismissed.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import flipboard.service.FlipboardManager;

/**
 * A dialog fragment with a title, a message, up to two buttons and an optional item or
 * single-choice list. The texts are kept across recreation; the listener is not, so a recreated
 * dialog only closes on a click.
 */
public class AlertDialogFragment extends DialogFragment {
    public String title;
    public String message;
    public AlertDialogListener listener;
    /**
     * A button id of 0 means no button; onCreateDialog adds only a button whose id is nonzero. The
     * ids are package-visible so EditTextDialog can build its own buttons from them.
     */
    int positiveButtonId;
    int negativeButtonId;
    private CharSequence[] items;
    private CharSequence[] choices;
    /**
     * -1 means no entry is checked.
     */
    private int checkedChoice = -1;

    public void setTitle(int titleId) {
        // The resource is turned into a string at once, so only the string is kept and saved.
        title = resolveString(titleId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(int messageId) {
        message = resolveString(messageId);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButton(int textId) {
        // Kept as a string resource id, not text; 0 leaves the button out.
        positiveButtonId = textId;
    }

    public void setNegativeButton(int textId) {
        negativeButtonId = textId;
    }

    /**
     * A plain list; a tap reports the index through onItemClick and closes the dialog.
     */
    public void setItems(CharSequence[] items) {
        this.items = items;
    }

    /**
     * A list of radio buttons with checkedIndex marked (-1 marks none); a tap reports the index
     * through onItemClick.
     */
    public void setSingleChoiceItems(CharSequence[] choices, int checkedIndex) {
        // Ignored whenever setItems also supplied a list, because onCreateDialog checks the plain
        // list first.
        this.choices = choices;
        this.checkedChoice = checkedIndex;
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    // The setters and show methods below are other names callers use for the ones above.

    public void setTitleId(int titleId) {
        setTitle(titleId);
    }

    public void setTitleRes(int titleId) {
        setTitle(titleId);
    }

    public void setTitleResource(int titleId) {
        setTitle(titleId);
    }

    public void setMessageId(int messageId) {
        setMessage(messageId);
    }

    public void setMessageRes(int messageId) {
        setMessage(messageId);
    }

    public void setPrimaryButton(int textId) {
        setPositiveButton(textId);
    }

    public void setPositiveButtonText(int textId) {
        setPositiveButton(textId);
    }

    public void setSecondaryButton(int textId) {
        setNegativeButton(textId);
    }

    public void setNegativeButtonText(int textId) {
        setNegativeButton(textId);
    }

    public void setChoices(CharSequence[] choices, int checkedIndex) {
        setSingleChoiceItems(choices, checkedIndex);
    }

    public void setConfirmListener(AlertDialogListener listener) {
        setListener(listener);
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public void showDialog(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    /**
     * The strings are resolved through the application, so they can be set before the fragment
     * is attached.
     */
    private static String resolveString(int id) {
        return FlipboardManager.getInstanceStatic().appContext.getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation the bundle is null, and the fields keep what the setters put in.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            // getInt gives 0 for a missing key, which again means no button.
            positiveButtonId = savedInstanceState.getInt("positive");
            negativeButtonId = savedInstanceState.getInt("negative");
            items = savedInstanceState.getCharSequenceArray("items");
            choices = savedInstanceState.getCharSequenceArray("choices");
            // Falls back to -1, no entry checked, when the key is absent.
            checkedChoice = savedInstanceState.getInt("checked", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putInt("positive", positiveButtonId);
        outState.putInt("negative", negativeButtonId);
        outState.putCharSequenceArray("items", items);
        outState.putCharSequenceArray("choices", choices);
        outState.putInt("checked", checkedChoice);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        // A list takes the message's place, since an alert dialog shows only one of them.
        if (items != null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onItemClick(AlertDialogFragment.this, which);
                    }
                }
            });
        } else if (choices != null) {
            // Unlike a plain list, a single-choice tap leaves the dialog open, so it stays until a
            // button, cancel or dismiss closes it.
            builder.setSingleChoiceItems(choices, checkedChoice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onItemClick(AlertDialogFragment.this, which);
                    }
                }
            });
        } else if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButtonId != 0) {
            // AlertDialog dismisses itself after this callback returns. positive fans the single
            // click out to every positive-named method of the listener.
            builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.positive(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.negative(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // When the user backs out, Android calls onCancel before onDismiss. The listener therefore
        // sees cancel first and then onDismissed.
        if (listener != null) {
            listener.cancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every way the dialog closes, including button taps and plain-list taps.
        if (listener != null) {
            listener.onDismissed(this);
        }
    }
}
