package flipboard.flip;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link FlipView}, in the manner of a pager adapter: a page object is
 * made for each index and the view tells which view belongs to which object.
 */
public abstract class FlipAdapter {
	final DataSetObservable observable = new DataSetObservable();

	public abstract int getCount();

	/**
	 * Creates the page for the given index, adds its view to the container and returns the object
	 * that stands for it.
	 */
	public abstract Object instantiateItem(ViewGroup container, int position);

	public abstract void destroyItem(ViewGroup container, int position, Object object);

	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * @return the new index of the page object, or -2 when it is gone and must be destroyed
	 */
	public int getItemPosition(Object object) {
		return -2;
	}

	void registerObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}
}
