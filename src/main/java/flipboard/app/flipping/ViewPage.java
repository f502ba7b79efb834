/*
 * Wraps one view as a container with exactly one inner page: the count is always 1 and the current
 * page always 0.
 */
package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * A plain view as a single-page {@link PageContainer}.
 */
public class ViewPage implements PageContainer {
	private final View view;

	public ViewPage(View view) {
		this.view = view;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public int getPageCount() {
		return 1;
	}

	@Override
	public int getCurrentPage() {
		return 0;
	}

	/**
	 * With one page, there is no other page to select, so the input is ignored.
	 */
	@Override
	public void setCurrentPage(int page) {
	}

	@Override
	public void setNextViewIndex(int nextViewIndex) {
	}

	/**
	 * The page index is ignored, and a null view draws nothing.
	 */
	@Override
	public void drawPage(Canvas canvas, int page) {
		if (view != null) {
			view.draw(canvas);
		}
	}
}
