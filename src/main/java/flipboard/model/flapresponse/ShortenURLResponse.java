package flipboard.model.flapresponse;

import flipboard.model.FlapObjectResult;

/**
 * The answer to shortening a URL: result is the short URL.
 */
public class ShortenURLResponse extends FlapObjectResult<String> {
}
