package flipboard.model.flapresponse;

import flipboard.model.FlapObjectResult;

/**
 * The answer to making a short link to a section: result is the link.
 */
public class ShortenSectionResponse extends FlapObjectResult<String> {
}
