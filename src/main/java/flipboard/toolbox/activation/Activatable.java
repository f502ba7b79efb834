package flipboard.toolbox.activation;

/**
 * A container that keeps an active flag and passes it on to the pages or children it shows.
 */
public interface Activatable {
	/**
	 * @param active true when the container becomes active
	 * @return the flag it was given
	 */
	boolean propagateActive(boolean active);
}
