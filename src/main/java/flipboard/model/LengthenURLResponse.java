package flipboard.model;

/**
 * The answer to lengthening a short link: result is the full URL.
 */
public class LengthenURLResponse extends FlapObjectResult<String> {
}
