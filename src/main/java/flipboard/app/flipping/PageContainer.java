package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * A view shown on a flipping page. It may hold several inner pages that are flipped through
 * before the container moves on to the next view.
 */
public interface PageContainer {
	View getView();

	int getPageCount();

	int getCurrentPage();

	void setCurrentPage(int page);

	/**
	 * Tells the container which inner page a running flip will land on.
	 */
	void setNextViewIndex(int nextViewIndex);

	/**
	 * Draws the given inner page, for the texture of a flip.
	 */
	void drawPage(Canvas canvas, int page);
}
