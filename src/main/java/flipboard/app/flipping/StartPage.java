package flipboard.app.flipping;

/**
 * The page before the first page of a container.
 */
abstract class StartPage extends FlipPage {
	StartPage(FlipView2 controller, FlipRenderer renderer) {
		super(controller, renderer);
	}
}
