/*
 * An edit text that picks its font weight from a custom attribute, shows an optional clear button
 * while it has text, and opens the soft keyboard when it gains focus. init reads the attributes,
 * then installs its own focus listener, a text watcher and a touch listener; the text watcher
 * calls updateClearButton on every change, which adds or removes the right-hand drawable. onTouch
 * treats a tap in the icon's area as a press and then a clear. setOnFocusChangeListener is
 * overridden so outside listeners are stored and called from the internal one instead of replacing
 * it.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rengwuxian.materialedittext.MaterialEditText;

import flipboard.res.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public class FLEditText extends MaterialEditText implements View.OnTouchListener, ItemView {
    /**
     * Converted once per view from 11 dp; it is both the gap before the clear icon and part of the
     * tap area's height.
     */
    private final int iconPadding = DisplayUtil.dpToPx(11f, getContext());

    private Drawable clearIcon;
    private Drawable clearIconDown;
    private boolean showClearButton;

    private OnFocusChangeListener focusChangeListener;

    private boolean pendingKeyboardShow = false;

    public FLEditText(Context context) {
        super(context, null);
        init(context, null);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout editor preview skips all setup, including listeners and the clear button.
        if (isInEditMode()) {
            return;
        }

        DisplayUtil.configurePaint(getPaint());

        if (attrs != null) {
            /* Parse attributes */
            TypedArray attr = context.obtainStyledAttributes(attrs, AppResources.styleable.FLTextView);
            String fontWeightStr = attr.getString(AppResources.styleable.FLTextView_fontweight);
            // Without a fontweight attribute, the standard android:textStyle flags decide: 0x1
            // (bold) and 0x3 (bold|italic) give "bold", anything else "normal".
            if (fontWeightStr == null) {
                String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textStyle");

                fontWeightStr = "normal";
                if (value != null) {
                    if (value.equals("0x1") || value.equals("0x3")) {
                        fontWeightStr = "bold";
                    }
                }
            }

            setTypeface(FlipboardManager.getInstanceStatic().getTypeface(fontWeightStr));
            // Each TypedArray is recycled before the next is obtained.
            attr.recycle();

            attr = context.obtainStyledAttributes(attrs, AppResources.styleable.FLEditText);
            showClearButton = attr.getBoolean(AppResources.styleable.FLEditText_showClearButton, false);
            boolean showUnderlineIfInverted = attr.getBoolean(AppResources.styleable.FLEditText_showUnderline, false);
            attr.recycle();

            // The underline is hidden unless the showUnderline attribute is true.
            setHideUnderline(!showUnderlineIfInverted);
        }

        // Installed through super so it is the view's real focus listener; the overridden setter
        // below only stores a listener that is forwarded from here.
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Showing the keyboard while the window lacks focus would not take effect, so
                    // the request is deferred to onWindowFocusChanged.
                    if (hasWindowFocus()) {
                        DisplayUtil.showSoftKeyboard(view.getContext(), view, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        // Show the keyboard once the window regains focus
                        pendingKeyboardShow = true;
                    }
                }
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(view, hasFocus);
                }
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setOnTouchListener(this);

        updateClearButton();

        setAccentTypeface(FlipboardManager.getInstanceStatic().getNormal());
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only a request deferred by the focus listener is honoured here, and the flag is cleared
        // so it runs once.
        if (pendingKeyboardShow && hasWindowFocus) {
            DisplayUtil.showSoftKeyboard(getContext(), this, InputMethodManager.SHOW_IMPLICIT);
            pendingKeyboardShow = false;
        }
    }

    @Override
    public final void setTextSizeCompat(int unit, int size) {
        // Converts to pixels first; for example 16 sp at a scaled density of 2 sets a 32 px size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
    }

    private void updateClearIcon(boolean pressed) {
        // Both drawables are loaded on first use and sized as squares of the normal icon's
        // intrinsic height, so pressed and normal icons line up.
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), AppResources.drawable.icon_clear, null);
            int iconSize = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, iconSize, iconSize);
            clearIconDown = ResourcesCompat.getDrawable(getResources(), AppResources.drawable.icon_clear_down, null);
            clearIconDown.setBounds(0, 0, iconSize, iconSize);
        }

        setCompoundDrawablePadding(iconPadding);
        // Only the right-hand slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], (pressed ? clearIconDown : clearIcon), getCompoundDrawables()[3]);
    }

    final void updateClearButton() {
        // With showClearButton false nothing happens, so no icon is ever loaded and onTouch never
        // sees one.
        if (showClearButton) {
            boolean isEmpty = getText().toString().equals("");
            if (isEmpty) {
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
            } else {
                updateClearIcon(false);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // clearIcon is non-null only after the icon was shown once, and slot 2 is non-null only
        // while it is shown now.
        if (clearIcon != null && getCompoundDrawables()[2] != null) {
            // The tap area is the strip right of the icon's left edge, in a vertical band centred
            // on the view of height icon plus padding; for height 100, icon 24 and padding 33 the
            // band is y 21 to 78 (integer division).
            boolean tappedX = (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())) &&
                    (event.getY() > ((getHeight() - clearIcon.getIntrinsicHeight() - iconPadding) / 2)) &&
                    (event.getY() < ((getHeight() + clearIcon.getIntrinsicHeight() + iconPadding) / 2));
            if (tappedX) {
                // DOWN shows the pressed icon and UP inside the box clears the text.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateClearIcon(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Clearing the text fires the text watcher, which removes the icon because the
                    // field is now empty.
                    setText("");
                }
            }
        }
        // Returns false so normal edit-text touch handling, such as cursor placement, still runs.
        return false;
    }

    public boolean isValid() {
        // No validators counts as valid.
        if (getValidators() == null || getValidators().isEmpty()) {
            return true;
        }

        final CharSequence text = getText();
        final boolean emptyText = text.length() == 0;

        for (com.rengwuxian.materialedittext.validation.METValidator validator : getValidators()) {
            // Stops at the first failing validator, so the rest are not run; each is told whether
            // the text is empty.
            if (!validator.isValid(text, emptyText)) {
                return false;
            }
        }

        return true;
    }
}
