package flipboard.model;

import flipboard.json.BaseModel;

/**
 * An edition of the content guide (a language and locale); currentEdition marks the one in use.
 */
public class ConfigEdition extends BaseModel {
    public String displayName;
    public String language;
    public String locale;
    public boolean currentEdition;
}
