package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * The content guide: its editions and the groups of sections (tabs) the explore screen shows.
 */
public class ConfigContentGuide extends BaseModel {
    public List<ConfigEdition> editions;
    public List<ConfigSection> sections;
}
