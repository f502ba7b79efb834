package flipboard.app.flipping;

import android.graphics.Typeface;

/**
 * The book end after the last page. It lies unflipped under the last page, and lifting the last
 * page shows it, with its label when it is turned to its label side.
 */
class EndBookEnd extends EndPage {
	/** Past this angle a released end book end counts as pulled. */
	static final float THRESHOLD_ANGLE = (float) (Math.PI * 2 / 3);

	private final String subtitle;
	private final String label;
	private final int padding;
	private final Typeface typeface;

	EndBookEnd(FlippingContainer container, FlipRenderer renderer, String subtitle, String label, int padding, Typeface typeface) {
		super(container, renderer);
		this.subtitle = subtitle;
		this.label = label;
		this.padding = padding;
		this.typeface = typeface;
	}

	/**
	 * @param reversed whether the book end is turned to its label side
	 */
	void setReversed(boolean reversed) {
		hasEndPage = reversed;
	}

	@Override
	boolean needsTexture() {
		if (hasEndPage && !textureLoaded && !loaded && width > 0 && height > 0) {
			setSource(new PageSource(FlipEdge.drawLabel((int) width, (int) height, label, subtitle, padding, typeface, false)));
		}
		return super.needsTexture();
	}
}
