package flipboard.model;

import java.util.List;

/**
 * The spotlight carousel at the top of the explore tab, with the sections it pages through.
 */
public class CarouselCard {
    public List<ConfigSection> sections;
}
