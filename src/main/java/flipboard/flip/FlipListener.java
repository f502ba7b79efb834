package flipboard.flip;

/**
 * Something that shows one page out of several and can move to another.
 */
public interface FlipListener {
	int getCurrentItem();

	void setCurrentItem(int position);

	void scrollToPage(int index, boolean smoothScroll);
}
