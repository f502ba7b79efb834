package flipboard.model.flapresponse;

import flipboard.model.FlapObjectResult;

/**
 * An answer that only tells whether the call succeeded and, if not, why.
 */
public class FlipboardBaseResponse extends FlapObjectResult<Object> {
}
