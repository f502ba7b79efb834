/*
 * Presents an array as a fixed-size, read-only List, reading it directly so later writes to the
 * array show through.
 */
package flipboard.toolbox;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class ArrayWrapperList<T> extends AbstractList<T> implements RandomAccess {
	private final T[] array;

	public ArrayWrapperList(T[] array) {
		this.array = array;
	}

	@Override
	public final T get(int index) {
		return array[index];
	}

	@Override
	public final int size() {
		return array.length;
	}

	@Override
	public final boolean contains(Object o) {
		// Compares with equals, and a null element matches only a null argument.
		for (T item : array) {
			if (item == null ? o == null : item.equals(o)) {
				return true;
			}
		}

		return false;
	}
}
