/*
 * Holds a json-backed map for a SectionHolder owner, filled on demand. getValues returns the
 * current map; while it is still null, it schedules the owner, after the owner's delay, to create
 * its values and fire a fieldUpdate event. loadFromBytes fills the map.
 */
package flipboard.service;

import flipboard.json.JsonUtil;
import flipboard.util.Log;

import java.util.Map;

/**
 * Lazily loaded json map belonging to a section holder.
 */
public final class LazyValueMap {
    static final Log log = FlipboardManager.getInstanceStatic().log;

    Map<String, Object> values;
    SectionHolder owner;

    public LazyValueMap(SectionHolder owner) {
        this.owner = owner;
    }

    /**
     * Every call made while the map is unloaded schedules another run, and that call itself
     * returns null.
     */
    final Map<String, Object> getValues() {
        if (values == null) {
            FlipboardManager.getInstanceStatic().postDelayed(owner.getDelay(), new Runnable() {
                @Override
                public void run() {
                    owner.triggerValueCreation();
                    owner.triggerLocalEvent("fieldUpdate");
                }
            });
        }
        return values;
    }

    /**
     * Null bytes give an empty map rather than null.
     */
    public final void loadFromBytes(byte[] bytes) {
        if (bytes != null) {
            values = JsonUtil.fromJson(bytes, Map.class);
            return;
        }
        values = new android.support.v4.util.ArrayMap<>();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LazyValueMap)) {
            return false;
        }
        Map<String, Object> otherValues = ((LazyValueMap) o).values;
        // Instances that are not loaded are unequal unless they are the same object.
        return values != null && otherValues != null && values.equals(otherValues);
    }

    @Override
    public final String toString() {
        if (values == null) {
            return "<not loaded>";
        }
        return JsonUtil.toJson(values);
    }
}
