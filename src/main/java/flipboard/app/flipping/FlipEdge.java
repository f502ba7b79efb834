package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The book end before the first page. Its leaf lies turned over; lifting the first page back shows
 * it, with its label when it is turned to its label side.
 */
class FlipEdge extends StartPage {
	/** Past this angle a released start book end counts as pulled. */
	static final float THRESHOLD_ANGLE = (float) (Math.PI / 3);

	private final String label;
	private final String subtitle;
	private final int padding;
	private final Typeface typeface;
	private boolean reversed;

	FlipEdge(FlippingContainer container, FlipRenderer renderer, String label, String subtitle, int padding, Typeface typeface) {
		super(container, renderer);
		this.label = label;
		this.subtitle = subtitle;
		this.padding = padding;
		this.typeface = typeface;
	}

	/**
	 * @param reversed whether the book end is turned to its label side
	 */
	void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	@Override
	boolean needsTexture() {
		if (reversed && !textureLoaded && !loaded && width > 0 && height > 0) {
			setSource(new PageSource(drawLabel((int) width, (int) height, label, subtitle, padding, typeface, true)));
		}
		return super.needsTexture();
	}

	/**
	 * Draws the label and the subtitle under it, centered in the first or the second half.
	 */
	static Bitmap drawLabel(int width, int height, String label, String subtitle, int padding, Typeface typeface, boolean firstHalf) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0xf0, 0xf0, 0xf0));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.DKGRAY);
		float size = Math.max(1, Math.min(width, height) / 20f);
		float centerY = firstHalf ? height / 4f : height * 3 / 4f;
		if (label != null) {
			paint.setTextSize(size);
			canvas.drawText(label, width / 2f, centerY, paint);
		}
		if (subtitle != null) {
			paint.setTextSize(size * 0.7f);
			paint.setColor(Color.GRAY);
			canvas.drawText(subtitle, width / 2f, centerY + size + padding, paint);
		}
		return bitmap;
	}
}
