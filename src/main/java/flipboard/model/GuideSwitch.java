package flipboard.model;

/**
 * The control that lets the user switch the content guide's edition.
 */
public class GuideSwitch {
}
