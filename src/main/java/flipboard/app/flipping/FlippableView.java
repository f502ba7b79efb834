package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Holds the view of one page of a {@link FlippingContainer} and keeps track of whether the
 * texture of the page still shows what the view shows.
 */
public class FlippableView extends FrameLayout {
	final PageContainer pageContainer;
	int index;
	/** The view has drawn itself since cachedSince. */
	boolean cached;
	long cachedSince;
	/** The content changed after the texture was taken, since dirtySince. */
	boolean dirty;
	long dirtySince;
	/** The page is always ready to be flipped to. */
	boolean pinned;
	/** The view has been drawn since it was last shown. */
	boolean settled;
	/** The page is the one showing on an active container. */
	public boolean pageVisible;

	public FlippableView(Context context, PageContainer pageContainer, int index) {
		super(context);
		this.pageContainer = pageContainer;
		this.index = index;
		if (pageContainer != null && pageContainer.getView() != null) {
			addView(pageContainer.getView());
		}
		// A new page has no texture yet
		dirty = true;
		dirtySince = System.currentTimeMillis();
	}

	/**
	 * @return the view of the page, or null for an empty page
	 */
	public View getChild() {
		return getChildAt(0);
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			settled = false;
		}
	}

	/**
	 * Called when content of the page (an image, say) has loaded, so the texture is taken again.
	 */
	public void onContentLoaded() {
		if (!dirty) {
			dirty = true;
			dirtySince = System.currentTimeMillis();
		}
		ViewParent parent = getParent();
		if (parent instanceof FlippingContainer) {
			((FlippingContainer) parent).scheduleTextureUpdate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!cached) {
			cached = true;
			cachedSince = System.currentTimeMillis();
		}
		settled = true;
	}
}
