package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base of the sidebar cards that promote one action: a full-size background image with a logo,
 * title, description and action button centered on it. The card is built in code; subclasses
 * fill it in {@link #applyContent()} for the content set with {@link #setContent}.
 */
public abstract class PageboxBaseView<T> extends FrameLayout {

    protected final ImageView backgroundView;
    protected final ImageView logoView;
    protected final FLTextView titleView;
    protected final FLTextView descriptionView;
    protected final FLButton actionButton;

    /** The content the card shows, set by {@link #setContent}. */
    protected T pageboxName;

    public PageboxBaseView(Context context) {
        super(context);
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        logoView = new ImageView(context);
        content.addView(logoView);
        titleView = new FLTextView(context);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(titleView);
        descriptionView = new FLTextView(context);
        descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(descriptionView);
        actionButton = new FLButton(context);
        content.addView(actionButton);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // the children exist now, as after inflating a layout
        onFinishInflate();
    }

    public void setContent(T content) {
        this.pageboxName = content;
        applyContent();
    }

    /** Shows {@link #pageboxName} in the card's views. */
    protected abstract void applyContent();
}
