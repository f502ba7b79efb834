package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * A picture of a page, drawn into a bitmap of a {@link TextureCache}, waiting to become the
 * texture of a flipping page.
 */
public final class PageSource {
	private final TextureCache cache;
	private Bitmap bitmap;

	PageSource(TextureCache cache) {
		this.cache = cache;
	}

	/**
	 * A picture of its own, freed once uploaded.
	 */
	PageSource(Bitmap bitmap) {
		this.cache = null;
		this.bitmap = bitmap;
	}

	/**
	 * Draws the given inner page of the container.
	 */
	void bind(PageContainer container, int page) {
		View view = container.getView();
		if (view == null || !prepare(view.getWidth(), view.getHeight())) {
			return;
		}
		container.drawPage(new Canvas(bitmap), page);
	}

	/**
	 * Draws the view as it is.
	 */
	void draw(View view) {
		if (view == null || !prepare(view.getWidth(), view.getHeight())) {
			return;
		}
		view.draw(new Canvas(bitmap));
	}

	private boolean prepare(int width, int height) {
		if (width <= 0 || height <= 0) {
			return false;
		}
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
			release();
			bitmap = cache.obtain(width, height);
		}
		if (bitmap == null) {
			return false;
		}
		bitmap.eraseColor(0);
		return true;
	}

	Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Gives the bitmap back to the cache once it has been uploaded.
	 */
	void release() {
		if (bitmap != null) {
			if (cache != null) {
				cache.recycle(bitmap);
			} else {
				bitmap.recycle();
			}
			bitmap = null;
		}
	}
}
