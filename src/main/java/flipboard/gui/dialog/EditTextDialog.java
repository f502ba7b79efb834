/*
 * Replaces the parent's dialog with its own: a vertical layout holding an FLEditText and, if
 * asked, a live character counter, under the parent's title and buttons. The parent's message and
 * lists are not shown. Every setter has to run before onCreateDialog, which reads the fields once.
 * The buttons are created with null builder listeners and get their real click handlers in onShow.
 * Those handlers forward to the listener's positive and negative dispatchers.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.FLEditText;
import flipboard.gui.SimpleTextWatcher;
import flipboard.toolbox.DisplayUtil;

/**
 * An alert dialog around one edit text. The positive button does not close it: the listener
 * checks the text and dismisses the dialog itself, so invalid input can keep it open. The
 * negative button always closes it.
 */
public class EditTextDialog extends AlertDialogFragment {
    /**
     * Replaced on every onCreateDialog, so getEditText returns the field of the latest dialog.
     */
    private FLEditText editText;
    private String text;
    /**
     * 0 keeps the edit text's default input type.
     */
    private int inputType;
    /**
     * False by default, so the field is multi-line unless setSingleLine is called.
     */
    private boolean singleLine;
    private boolean showCharacterCount;
    private boolean showKeyboardOnOpen;
    /**
     * Copied onto the edit text in order at creation, so a validator added afterwards does not
     * reach the current field.
     */
    private final List<METValidator> validators = new ArrayList<>();

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setSingleLine() {
        singleLine = true;
    }

    public void setMultiLine() {
        singleLine = false;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Shows the number of characters typed under the field.
     */
    public void showCharacterCount() {
        showCharacterCount = true;
    }

    public void addValidator(METValidator validator) {
        validators.add(validator);
    }

    public void showKeyboardOnOpen() {
        showKeyboardOnOpen = true;
    }

    /**
     * Null until the dialog has been created.
     */
    public FLEditText getEditText() {
        return editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int padding = DisplayUtil.dpToPx(20f, getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is 20dp at the sides, half that on top and none at the bottom. The half uses
        // integer division: 55px gives 27px.
        layout.setPadding(padding, padding / 2, padding, 0);

        editText = new FLEditText(getActivity());
        // A fixed id lets the framework save and restore the field's text with the dialog's views.
        editText.setId(android.R.id.edit);
        if (inputType != 0) {
            editText.setInputType(inputType);
        }
        editText.setSingleLine(singleLine);
        for (METValidator validator : validators) {
            editText.addValidator(validator);
        }
        // Text restored by the view itself wins over the initial text.
        if (savedInstanceState == null && text != null) {
            editText.setText(text);
            // Puts the cursor after the initial text, for example at 5 for "hello".
            editText.setSelection(text.length());
        }
        layout.addView(editText);

        if (showCharacterCount) {
            final TextView countView = new TextView(getActivity());
            // Starts from the current length, that of the initial text or 0, because the watcher
            // reports only later changes.
            countView.setText(String.valueOf(editText.length()));
            editText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    countView.setText(String.valueOf(s.length()));
                }
            });
            layout.addView(countView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positiveButtonId != 0) {
            builder.setPositiveButton(positiveButtonId, null);
        }
        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, null);
        }
        final AlertDialog dialog = builder.create();
        // The buttons get their own click listeners once shown, so a click does not close the
        // dialog by itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns null for a button whose id was 0 and so was never added.
                View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.positive(EditTextDialog.this);
                            }
                        }
                    });
                }
                View negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negative != null) {
                    negative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.negative(EditTextDialog.this);
                            }
                            // dismissAllowingStateLoss lets the dialog close even after the
                            // activity has saved its state.
                            dismissAllowingStateLoss();
                        }
                    });
                }
            }
        });
        if (showKeyboardOnOpen && dialog.getWindow() != null) {
            // The focus goes to the field so the keyboard, which SOFT_INPUT_STATE_VISIBLE asks the
            // window to show, types into it.
            editText.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }
}
