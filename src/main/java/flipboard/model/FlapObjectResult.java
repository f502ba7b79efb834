package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The common envelope of content API answers: whether the call succeeded, the error it gave
 * otherwise, and its result.
 */
public class FlapObjectResult<T> extends BaseModel {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
    public T result;
}
