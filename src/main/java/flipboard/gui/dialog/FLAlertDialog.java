/*
 * Pairs a small AlertDialog subclass with a builder shaped like AlertDialog.Builder. The builder
 * only stores what its setters receive. create() then builds the dialog, turning items into a
 * ListView used as the dialog's view. For a single-choice list it also stores that ListView on the
 * dialog, so getSelectedItemPosition can read the checked row. Buttons, the cancelable flag,
 * cancel and dismiss listeners and an optional button colour are applied afterwards; show() is
 * create() followed by show().
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * An alert dialog that can report which entry of its single-choice list is checked, so a button
 * listener can read the choice when the button is pressed.
 */
public class FLAlertDialog extends AlertDialog {
    /**
     * Set by the builder only for a single-choice list. It stays null for a plain list, a custom
     * view or no list, which makes getSelectedItemPosition return -1.
     */
    ListView listView;

    /**
     * Package-private, so outside this package dialogs come from AlertDialogBuilder.
     */
    FLAlertDialog(Context context) {
        super(context);
    }

    /**
     * The checked entry of the single-choice list, or -1 when there is no list or nothing is
     * checked.
     */
    public int getSelectedItemPosition() {
        return listView != null ? listView.getCheckedItemPosition() : -1;
    }

    /**
     * Collects the parts of an {@link FLAlertDialog} the way {@link AlertDialog.Builder} does and
     * makes the dialog in {@link #create()}. A button without a listener just closes the dialog.
     */
    public static class AlertDialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;
        private CharSequence[] items;
        private boolean singleChoice;
        /**
         * -1 leaves the list unchecked; create() applies only values of 0 or more.
         */
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;
        /**
         * True by default, as with AlertDialog.Builder.
         */
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;
        /**
         * A colour resource id; 0 leaves the buttons in their theme colour.
         */
        private int buttonColorId;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public AlertDialogBuilder setTitle(int titleId) {
            // context.getText keeps any styling in the string resource, which getString would
            // drop.
            return setTitle(context.getText(titleId));
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public AlertDialogBuilder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            neutralText = context.getText(textId);
            neutralListener = listener;
            return this;
        }

        /**
         * A plain list; a tap reports the entry's index and closes the dialog.
         */
        public AlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            // setItems and setSingleChoiceItems replace each other's list and listener, so the
            // last call decides the kind of list. A checkedItem left from an earlier single-choice
            // call is ignored once singleChoice is false.
            singleChoice = false;
            itemListener = listener;
            return this;
        }

        /**
         * A list of radio buttons with checkedItem marked (-1 marks none); a tap checks the entry
         * and reports its index, leaving the dialog open.
         */
        public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items;
            singleChoice = true;
            this.checkedItem = checkedItem;
            itemListener = listener;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        /**
         * Colours the text of all buttons once the dialog shows.
         */
        public AlertDialogBuilder setButtonColor(int colorId) {
            buttonColorId = colorId;
            return this;
        }

        public FLAlertDialog create() {
            final FLAlertDialog dialog = new FLAlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (items != null) {
                ListView listView = new ListView(context);
                // The single-choice row layout draws a radio button beside each entry, while
                // simple_list_item_1 is a plain text row.
                int layout = singleChoice ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1;
                listView.setAdapter(new ArrayAdapter<>(context, layout, items));
                if (singleChoice) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Negative values, -1 included, leave every row unchecked.
                    if (checkedItem >= 0) {
                        listView.setItemChecked(checkedItem, true);
                    }
                    dialog.listView = listView;
                }
                // The item listener receives the dialog and the row position, as AlertDialog's own
                // item callbacks do. A plain-list tap then dismisses. A single-choice tap only
                // checks the row through the ListView's choice mode.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (itemListener != null) {
                            itemListener.onClick(dialog, position);
                        }
                        if (!singleChoice) {
                            dialog.dismiss();
                        }
                    }
                });
                // The list becomes the dialog's view, so a view given to setView is dropped
                // whenever items are present.
                dialog.setView(listView);
            } else if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                // Each button is added only when its text was given, so a listener passed with no
                // text is never used.
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            dialog.setCancelable(cancelable);
            // Applied even when null, which leaves the dialog without that callback.
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            // The colour is resolved once here. Buttons exist only after the dialog shows, so the
            // colour is applied in onShow, and getButton gives null for a button that was never
            // added.
            if (buttonColorId != 0) {
                final int color = ContextCompat.getColor(context, buttonColorId);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        for (int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
                            Button button = dialog.getButton(which);
                            if (button != null) {
                                button.setTextColor(color);
                            }
                        }
                    }
                });
            }
            return dialog;
        }

        public FLAlertDialog show() {
            // Each call builds a new dialog, so calling show() twice gives two dialogs.
            FLAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
