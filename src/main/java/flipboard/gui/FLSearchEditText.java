/*
 * A search field with the same font-weight handling and clear button as the app's edit text, plus
 * an optional inverted icon set and a default search action on the keyboard. init reads the
 * attributes, adds a text watcher that keeps the clear icon in step with the text, and installs
 * the view as its own touch listener. setOnTouchListener is overridden to store an outside
 * listener, which onTouch calls after its own clear-button handling. The clear icons are loaded on
 * first use and swapped between normal and pressed on touch.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import flipboard.res.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public class FLSearchEditText extends android.support.v7.widget.AppCompatEditText implements View.OnTouchListener, ItemView {
    private final int iconPadding = DisplayUtil.dpToPx(11f, getContext());
    private Drawable clearIcon;
    private Drawable clearIconDown;
    private boolean inverted;
    private boolean showClearButton;
    private OnTouchListener touchListener;
    private KeyBoardCloseListener closeListener;

    public FLSearchEditText(Context context) {
        super(context, null);
        init(context, null);
    }

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setKeyBoardCloseListener(KeyBoardCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    private void init(Context context, AttributeSet attrs) {
        // Unlike the plain edit text, setup also runs in the layout editor; only the typeface call
        // is skipped there.
        DisplayUtil.configurePaint(getPaint());

        if (attrs != null) {
            /* Parse attributes */
            TypedArray attr = context.obtainStyledAttributes(attrs, AppResources.styleable.FLTextView);
            String fontWeightStr = attr.getString(AppResources.styleable.FLTextView_fontweight);
            // The fallback reads android:textStyle: 0x1 (bold) or 0x3 (bold|italic) select "bold",
            // otherwise "normal".
            if (fontWeightStr == null) {
                String value = null;
                if (attrs != null) {
                    value  = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textStyle");
                }
                fontWeightStr = "normal";
                if (value != null) {
                    if (value.equals("0x1") || value.equals("0x3")) {
                        fontWeightStr = "bold";
                    }
                }
            }

            if (!isInEditMode()) setTypeface(FlipboardManager.getInstanceStatic().getTypeface(fontWeightStr));
            attr.recycle();

            attr = context.obtainStyledAttributes(attrs, AppResources.styleable.FLEditText);
            // inverted chooses the input_clear icon pair instead of icon_clear for both states.
            inverted = attr.getBoolean(AppResources.styleable.FLEditText_inverted, false);
            showClearButton = attr.getBoolean(AppResources.styleable.FLEditText_showClearButton, false);
            attr.recycle();
        }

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

        // Called on super because this class's own setOnTouchListener only records an outside
        // listener.
        super.setOnTouchListener(this);

        updateClearButton();

        // A zero action id means the layout set none, so the keyboard's action key gets the search
        // label and IME_ACTION_SEARCH.
        if (getImeActionId() == 0) {
            String searchString = getResources().getString(AppResources.string.add_more_search_title);
            setImeActionLabel(searchString, EditorInfo.IME_ACTION_SEARCH);
        }
    }

    @Override
    public final void setTextSizeCompat(int unit, int size) {
        // The size is converted to pixels with the display metrics before being applied.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
    }

    private void updateClearIcon(boolean pressed) {
        // Icons are created once; the pressed icon takes the normal icon's height so both occupy
        // the same square.
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), inverted ? AppResources.drawable.input_clear : AppResources.drawable.icon_clear, null);
            int intrinsicSize = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, intrinsicSize, intrinsicSize);

            clearIconDown = ResourcesCompat.getDrawable(getResources(), inverted ? AppResources.drawable.input_clear_down : AppResources.drawable.icon_clear_down, null);
            clearIconDown.setBounds(0, 0, intrinsicSize, intrinsicSize);
        }

        setCompoundDrawablePadding(iconPadding);

        Drawable[]  drawables = getCompoundDrawables();
        // The left, top and bottom drawables are kept and only the right-hand one is replaced.
        setCompoundDrawables(drawables[0], drawables[1], (pressed ? clearIconDown : clearIcon), drawables[3]);
    }

    final void updateClearButton() {
        // Empty text removes the right drawable; any text shows the unpressed clear icon.
        if (showClearButton) {
            boolean isEmpty = getText().toString().equals("");
            if (isEmpty) {
                Drawable[] drawables = getCompoundDrawables();
                setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
            } else {
                updateClearIcon(false);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }
        return super.onKeyPreIme(keyCode, event);
    }


    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (clearIcon != null && getCompoundDrawables()[2] != null) {
            // The hit area spans from the icon's left edge to the right border, within a vertical
            // band of icon height plus padding centred on the view.
            boolean tappedX = (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())) &&
                    (event.getY() > ((getHeight() - clearIcon.getIntrinsicHeight() - iconPadding) / 2)) &&
                    (event.getY() < ((getHeight() + clearIcon.getIntrinsicHeight() + iconPadding) / 2));
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateClearIcon(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Clearing the text triggers the watcher, which then removes the icon.
                    setText("");
                }
            }
        }
        // The outside listener decides whether the touch is consumed; with none set the result is
        // false.
        return (touchListener != null && touchListener.onTouch(view, event));
    }

    public interface KeyBoardCloseListener {

    }
}
