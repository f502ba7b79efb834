package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The view of one item on a section page.
 */
public interface ItemView {
	void bindItem(Section section, FeedItem item);

	FeedItem getItem();

	View getView();

	/**
	 * Sets the listener of the clickable part with the given index (0 is the main action).
	 */
	void setClickListener(int index, View.OnClickListener listener);

	/**
	 * @return true when the item fills the page edge to edge
	 */
	boolean isFullBleed();

	/**
	 * Asks the item to keep the given space free at its top.
	 *
	 * @return true when the item took the space in; false leaves it to the page
	 */
	boolean applyTopPadding(int topPadding);
}
