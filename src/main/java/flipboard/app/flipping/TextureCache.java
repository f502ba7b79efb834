package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * A pool of page bitmaps, shared by the flipping containers that use the same key. Pages are drawn
 * into these bitmaps before they are uploaded as textures.
 */
public final class TextureCache {
	/** Told when a bitmap can't be made. */
	public static Action1<Throwable> errorHandler;
	/** When set, bitmaps are freed after use instead of being kept for the next page. */
	public static boolean unloadFlippingBitmaps;

	private static final int MAX_BITMAPS = 8;
	private static final SparseArray<TextureCache> caches = new SparseArray<>();

	private final List<Bitmap> freeBitmaps = new ArrayList<>();
	private int bitmapsInUse;

	private TextureCache() {
	}

	public static synchronized TextureCache get(Context context, int key) {
		TextureCache cache = caches.get(key);
		if (cache == null) {
			cache = new TextureCache();
			caches.put(key, cache);
		}
		return cache;
	}

	/**
	 * @return false while all bitmaps are taken by pages that are not uploaded yet
	 */
	public synchronized boolean isReady() {
		return bitmapsInUse < MAX_BITMAPS;
	}

	public PageSource newSource() {
		return new PageSource(this);
	}

	/**
	 * Draws the current inner page of the view.
	 *
	 * @return the picture, or null when the view has no size yet or no bitmap could be made
	 */
	public PageSource sourceFor(FlippableView view) {
		PageSource source = newSource();
		if (view.pageContainer != null) {
			source.bind(view.pageContainer, view.pageContainer.getCurrentPage());
		} else {
			source.draw(view.getChild());
		}
		return source.getBitmap() != null ? source : null;
	}

	synchronized Bitmap obtain(int width, int height) {
		for (int i = 0; i < freeBitmaps.size(); i++) {
			Bitmap bitmap = freeBitmaps.get(i);
			if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
				freeBitmaps.remove(i);
				bitmapsInUse++;
				return bitmap;
			}
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapsInUse++;
			return bitmap;
		} catch (OutOfMemoryError e) {
			freeBitmaps.clear();
			if (errorHandler != null) {
				errorHandler.call(e);
			}
			return null;
		}
	}

	synchronized void recycle(Bitmap bitmap) {
		bitmapsInUse--;
		if (unloadFlippingBitmaps || freeBitmaps.size() >= MAX_BITMAPS) {
			bitmap.recycle();
		} else {
			freeBitmaps.add(bitmap);
		}
	}
}
