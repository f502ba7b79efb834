package flipboard.app.flipping;

import android.opengl.GLES10;

/**
 * Frees textures of pages taken out of a container. Textures can only be deleted on the GL thread,
 * so the deletion is queued there.
 */
final class TextureManager {
	private final FlipRenderer renderer;

	TextureManager(FlipRenderer renderer) {
		this.renderer = renderer;
	}

	void deleteTexture(final int textureId) {
		if (textureId == 0) {
			return;
		}
		renderer.glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
			}
		});
	}

	/**
	 * The page no longer holds its texture; whoever deleted or kept the id has it now.
	 */
	void releasePage(FlipPage page) {
		page.textureLoaded = false;
		page.texturePending = false;
		page.loaded = false;
		page.textureIds[0] = 0;
		page.textureId = 0;
	}
}
