package flipboard.json;

import java.io.Serializable;

/**
 * Base of the model classes that are read from and written as JSON through {@link JsonUtil}. Models
 * are also Serializable; transient fields are left out of both forms.
 */
public class BaseModel implements Serializable {
    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
