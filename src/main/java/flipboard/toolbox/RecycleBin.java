package flipboard.toolbox;

import android.util.Log;
import android.util.LruCache;

import java.util.LinkedList;

/**
 * A recycle bin which can be used to store and share reusable expensive to construct objects between threads. Objects are added to and picked from the bin
 * in mutually exclusive thread safe {@link #add} and {@link #remove} calls.
 * <p/>
 * Objects should all be stored by a key class which in turn returns an object of the reusable type. Both the generic types used in the RecycleBin implementation,
 * namely the key and object types, should be immutable or explicitly thread safe.
 * <p/>
 * The recycle bin has an internal LRU size and a per key max bin size.
 * <p/>
 */
public final class RecycleBin<T> {

	/**
	 * All access is synchronized on this cache. Eviction by the LRU drops a key's whole list.
	 */
	private final LruCache<T, LinkedList<Object>> bin;

	private final int capacity;

	private boolean debugEnabled = false;

	/**
	 * Creates a new recycle bin.
	 *
	 * @param entries  Maximum entries that the recycle bin will cache (LRU list size).
	 * @param capacity Defines the maximum number of recyclable object with the same key that can be housed by the bin.
	 */
	public RecycleBin(int entries, int capacity) {
		this.bin = new LruCache<T, LinkedList<Object>>(entries);
		this.capacity = capacity;
	}

	/**
	 * Adds an object to the recycle bin using the same key class instance as the object requires.
	 *
	 * @param key   Key class that is used to store the object.
	 * @param value Object to be added.
	 * @return True if the object was added, false if the bin was full or already held it.
	 */
	public boolean add(T key, Object value) {

		// Recyclable callbacks run while this lock is held.
		synchronized (bin) {
			boolean added;
			LinkedList<Object> objects = bin.get(key);
			if (objects == null) {
				// Store a doubly linked list of reusable objects of this key.
				objects = new LinkedList<Object>();
				bin.put(key, objects);
			}

			// At most capacity objects per key, and an object equal to one already held is
			// rejected.
			if (objects.size() < capacity && !objects.contains(value)) {
				added = objects.add(value);
			} else {
				added = false;
			}

			if (added) {
				log("[add] Added item: %s to recycle bin, new count: %d", value, objects.size());
			}

			// The callback fires whether or not the object was accepted.
			if (value instanceof Recyclable) {
				log("[add] object: %s is a Recyclable, calling onAddToBin callback", value);
				((Recyclable)value).onAddToBin(this);
			}

			return added;
		}
	}

	/**
	 * Gets an object from the recycle bin that matches the class and the key requirements.
	 *
	 * @param key   Key class that the specific reusable object uses.
	 * @param clazz Type of the reusable object.
	 * @return Reusable object or null if none was found.
	 */
	public <C> C remove(T key, Class<C> clazz) {

		if (key == null) {
			return null;
		}

		synchronized (bin) {
			LinkedList<Object> objects = bin.get(key);
			if (objects != null && !objects.isEmpty()) {
				// Items are appended on add and taken from the front, so the oldest is reused
				// first.
				Object item = objects.removeFirst();
				log("[remove] Removed item: %s from recycle bin, new count: %d", item, objects.size());
				if (item instanceof Recyclable) {
					((Recyclable)item).onRemoveFromBin(this);
				}
				// The item has already left the bin, so a failed cast returns null and the item is
				// not put back.
				try {
					return clazz.cast(item);
				} catch (ClassCastException ex) {
					log("[remove] Invalid cast of object: %s to class: %s", item, clazz);
					return null;
				}
			}
			return null;
		}
	}

	private void log(String format, Object... args) {
		// Formatting happens only when debugging is on, so disabled logging costs no string work.
		if (debugEnabled) {
			Log.d("RecycleBin", String.format(format, args));
		}
	}

	/**
	 * An interface which can be implemented by items stored in the recycle bin. Objects with
	 * this interface will be notified when added/removed from the bin.
	 */
	public interface Recyclable {

		/**
		 * Delegated callback called when the object is trying to be added into the recycle bin.
		 */
		void onAddToBin(RecycleBin recycleBin);

		/**
		 * Delegated callback called when the object is trying to be removed from the recycle bin.
		 */
		void onRemoveFromBin(RecycleBin recycleBin);
	}
}
