package flipboard.model;

/**
 * A row of up to three tiles: this one, secondColumn and thirdColumn.
 */
public class TripleBrick extends ConfigBrick {
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;
}
