package flipboard.toolbox.filter;

/**
 * Something that is told whenever it becomes active (on screen, visible) or inactive.
 */
public interface BooleanFilter {
	/**
	 * @param active true when it becomes active
	 * @return the flag it was given
	 */
	boolean onActiveChanged(boolean active);
}
