package flipboard.model;

/**
 * A row of two tiles: this one and childBrick (null when no second tile followed).
 */
public class DualBrick extends ConfigBrick {
    public ConfigBrick childBrick;
}
