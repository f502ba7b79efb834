package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical list of item views, from which an item can take itself out.
 */
public class ItemListView extends LinearLayout {
    public ItemListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Takes an item out of the list, fading it out first for the given number of milliseconds.
     *
     * @param keepSpace true leaves the item's space empty instead of closing it up
     */
    public void removeItem(final View item, final boolean keepSpace, int fadeOutMillis) {
        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                if (keepSpace) {
                    item.setVisibility(View.INVISIBLE);
                } else {
                    removeView(item);
                }
            }
        };
        if (fadeOutMillis > 0) {
            item.animate().alpha(0).setDuration(fadeOutMillis).withEndAction(remove).start();
        } else {
            remove.run();
        }
    }
}
