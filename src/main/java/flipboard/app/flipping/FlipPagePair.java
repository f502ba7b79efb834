package flipboard.app.flipping;

/**
 * One half of a curl drawn over a book end; pairs are kept two by two by the renderer.
 */
final class FlipPagePair extends FlipPage {
	/** The page whose book end the curl belongs to. */
	final FlipPage flipPage;
	/** The curl runs backward. */
	Boolean reversed = Boolean.FALSE;
	/** The curl stopped where it was. */
	boolean stuck;

	FlipPagePair(FlipView2 controller, FlipRenderer renderer, FlipPage flipPage) {
		super(controller, renderer);
		this.flipPage = flipPage;
	}
}
