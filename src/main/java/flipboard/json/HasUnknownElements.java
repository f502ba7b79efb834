package flipboard.json;

import java.util.Map;

/**
 * A model that keeps the JSON members it has no field for, so that writing it back loses nothing.
 * {@link JsonUtil#registerTypes} turns this on for a class.
 */
public interface HasUnknownElements {
	Map<String, Object> getUnknownElements();

	void setUnknownElements(Map<String, Object> unknownElements);
}
