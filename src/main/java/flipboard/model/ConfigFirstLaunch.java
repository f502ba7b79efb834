package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * The first-launch configuration: the sections to choose from and the sections every new user
 * gets (the topic picker's own defaults, where there are any).
 */
public class ConfigFirstLaunch extends BaseModel {
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
