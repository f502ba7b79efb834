package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import flipboard.toolbox.Utils;

/**
 * One page as the renderer draws it. A page lies unflipped at PI and turned over at 0. Its second
 * half (right or bottom) is carried by its own leaf while the leaf has not passed the middle; its
 * first half (left or top) is carried by the leaf of the page before it. Fields are changed under
 * the renderer's GL lock.
 */
class FlipPage {
	private static final float HALF_PI = (float) (Math.PI / 2);
	/** Distance between stacked halves, so the upper one wins the depth test. */
	private static final float LAYER_DEPTH = 0.2f;

	final FlipView2 controller;
	final FlipRenderer renderer;

	/** Index in the renderer's pages; -1 for the start bookend. */
	int pageIndex;
	float depth;
	float angle = (float) Math.PI;

	// Animation
	boolean flipping;
	/** Set when a touch takes hold of the page while it animates; the animation then stops. */
	boolean done;
	boolean animating;
	boolean touching;
	/** The page is counted in the controller's running flips. */
	boolean counted;
	boolean settled = true;
	boolean quick;
	/** The running animation lands on the other side from where it started. */
	boolean hasEdge;
	float startAngle;
	float endAngle;
	FlipUtil.Direction direction;
	int flipMode;
	int frames;
	private long animationStart;
	private int animationDuration;

	// Content
	/** No picture of the page has been attached. */
	boolean blank = true;
	/** A picture is attached or uploaded. */
	boolean loaded;
	boolean visible = true;
	boolean bookEnd;
	/** The texture is to be dropped, as the page is far from the current one. */
	boolean textureQueued;
	/** A new picture waits; the old texture goes back to the renderer's cache first. */
	boolean texturePending;
	boolean needsRelease;
	boolean textureLoaded;
	boolean ownsTexture;
	int textureId;
	final int[] textureIds = new int[1];
	int textureWidth;
	int textureHeight;
	private PageSource source;
	private float textureU = 1;
	private float textureV = 1;

	// Geometry
	private boolean vertical;
	float width;
	float height;
	private final FloatBuffer vertices = floatBuffer(12);
	private final FloatBuffer texCoords = floatBuffer(8);

	FlipPage(FlipView2 controller, FlipRenderer renderer) {
		this.controller = controller;
		this.renderer = renderer;
	}

	private static FloatBuffer floatBuffer(int size) {
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	void setBounds(boolean vertical, int width, int height, int contentWidth, int contentHeight) {
		this.vertical = vertical;
		this.width = width;
		this.height = height;
	}

	void setAngle(float angle) {
		this.angle = angle;
		if (touching && flipping) {
			done = true;
		}
	}

	float getAngle() {
		return angle;
	}

	/**
	 * Lets the page go: it turns on by itself toward the side the velocity points to, taking the
	 * given time. A flip that will land on the other side is reported to the controller.
	 */
	void animate(FlipUtil.Direction direction, float velocity, int duration) {
		this.direction = direction;
		startAngle = angle;
		endAngle = velocity < 0 ? 0 : (float) Math.PI;
		hasEdge = direction == FlipUtil.Direction.NEXT ? endAngle == 0 : endAngle != 0;
		animationStart = SystemClock.uptimeMillis();
		animationDuration = duration;
		flipping = true;
		done = false;
		animating = true;
		settled = false;
		if (hasEdge) {
			controller.onFlipStart(direction);
		}
		controller.enableTouch();
	}

	/**
	 * @return how far the running animation has come, from 0 to 1
	 */
	float getProgress() {
		float progress = animationDuration <= 0 ? 1 : (SystemClock.uptimeMillis() - animationStart) / (float) animationDuration;
		if (progress >= 1) {
			progress = 1;
			animating = false;
			counted = false;
			settled = true;
		}
		return progress;
	}

	void setSource(PageSource source) {
		renderer.acquireGl("setSource");
		try {
			if (this.source != null && this.source != source) {
				this.source.release();
			}
			this.source = source;
			if (source != null) {
				loaded = true;
				blank = false;
				texturePending = textureLoaded;
			}
		} finally {
			renderer.releaseGl();
		}
		renderer.glView.requestRender();
	}

	void attachSource(PageSource source) {
		setSource(source);
	}

	boolean isLoaded() {
		return textureLoaded;
	}

	boolean isValid() {
		return textureIds[0] != 0;
	}

	boolean needsTexture() {
		return source != null || (textureQueued && textureLoaded);
	}

	/**
	 * Brings the texture up to date on the GL thread: uploads a waiting picture, or drops the
	 * texture of a page queued for clearing.
	 */
	void uploadTexture(GL10 gl) {
		if (source == null) {
			renderer.releasePageTexture(gl, this, true);
			loaded = false;
			blank = true;
			return;
		}
		PageSource pending = source;
		source = null;
		Bitmap bitmap = pending.getBitmap();
		if (bitmap == null) {
			pending.release();
			return;
		}
		if (textureLoaded) {
			renderer.releasePageTexture(gl, this, true);
		}
		int w = Utils.nextPowerOfTwo(bitmap.getWidth());
		int h = Utils.nextPowerOfTwo(bitmap.getHeight());
		int id = 0;
		for (int i = 0; i < renderer.textureCache.size(); i++) {
			FlipRenderer.TextureEntry entry = renderer.textureCache.get(i);
			if (entry.width == w && entry.height == h) {
				id = entry.textureId;
				renderer.textureCache.remove(i);
				break;
			}
		}
		if (id == 0) {
			gl.glGenTextures(1, textureIds, 0);
			id = textureIds[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		}
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		textureIds[0] = id;
		textureId = id;
		textureWidth = w;
		textureHeight = h;
		textureU = bitmap.getWidth() / (float) w;
		textureV = bitmap.getHeight() / (float) h;
		textureLoaded = true;
		ownsTexture = true;
		texturePending = false;
		pending.release();
	}

	/**
	 * Forgets the texture after the GL context went away. The renderer clears the id.
	 */
	void clearTexture() {
		textureLoaded = false;
		texturePending = false;
		loaded = false;
		blank = true;
		if (source != null) {
			source.release();
			source = null;
		}
	}

	void releaseTexture(GL10 gl) {
		if (!textureLoaded && needsRelease && gl != null && textureIds[0] != 0) {
			gl.glDeleteTextures(1, textureIds, 0);
		}
		textureLoaded = false;
		texturePending = false;
		needsRelease = false;
		textureIds[0] = 0;
		textureId = 0;
	}

	/**
	 * Draws the first half on the leaf of the page before, and the second half on this page's own
	 * leaf, each only while its leaf has not passed the middle.
	 */
	void draw(GL10 gl) {
		if (width <= 0 || height <= 0) {
			return;
		}
		frames++;
		FlipPage previous = renderer.pageAt(pageIndex - 1);
		float previousAngle = previous != null ? previous.angle : 0;
		int pages = renderer.pages.size();
		if (previousAngle < HALF_PI) {
			drawHalf(gl, true, previousAngle, (pageIndex + 2) * LAYER_DEPTH);
		}
		if (angle > HALF_PI) {
			drawHalf(gl, false, (float) Math.PI - angle, (pages + 2 - pageIndex) * LAYER_DEPTH);
		}
	}

	private void drawHalf(GL10 gl, boolean first, float rotation, float z) {
		final float w = width / 2;
		final float h = height / 2;
		float x0, x1, y0, y1;
		if (vertical) {
			x0 = -w;
			x1 = w;
			y0 = first ? 0 : -h;
			y1 = first ? h : 0;
		} else {
			x0 = first ? -w : 0;
			x1 = first ? 0 : w;
			y0 = -h;
			y1 = h;
		}
		vertices.clear();
		vertices.put(new float[]{x0, y0, 0, x1, y0, 0, x0, y1, 0, x1, y1, 0});
		vertices.position(0);

		gl.glPushMatrix();
		gl.glTranslatef(0, 0, z);
		float degrees = (float) Math.toDegrees(rotation);
		if (vertical) {
			gl.glRotatef(first ? degrees : -degrees, 1, 0, 0);
		} else {
			gl.glRotatef(first ? degrees : -degrees, 0, 1, 0);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);

		int texture;
		float u;
		float v;
		if (textureLoaded) {
			texture = textureIds[0];
			u = textureU;
			v = textureV;
		} else {
			// Without a picture the page shows the background pattern
			texture = renderer.textureIds[1];
			u = renderer.textureScale != null ? renderer.textureScale.x : 1;
			v = renderer.textureScale != null ? renderer.textureScale.y : 1;
		}
		texCoords.clear();
		texCoords.put(new float[]{
				(x0 + w) / width * u, (h - y0) / height * v,
				(x1 + w) / width * u, (h - y0) / height * v,
				(x0 + w) / width * u, (h - y1) / height * v,
				(x1 + w) / width * u, (h - y1) / height * v});
		texCoords.position(0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
	}
}
