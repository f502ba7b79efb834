package flipboard.app.flipping;

/**
 * The page after the last page of a container.
 */
abstract class EndPage extends FlipPage {
	/** The end shows a page of its own (a label) when the last page is lifted. */
	boolean hasEndPage;

	EndPage(FlipView2 controller, FlipRenderer renderer) {
		super(controller, renderer);
	}
}
