/*
 * Base for screens that show one feed item. onCreate looks up the section from the "sid" extra and
 * the item from "extra_current_item", then passes the item through
 * PreloadStats.resolveActivityItem. Subclasses read these fields after calling super.onCreate.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.PreloadStats;
import flipboard.service.Section;

public abstract class SectionItemActivity extends FlipboardActivity {
	protected Section section;
	protected FeedItem item;
	protected String itemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			Intent intent = getIntent();
			String sectionId = intent.getStringExtra("sid");
			// If there is no "sid", section stays null, and then no item is looked up.
			if (sectionId != null) {
				section = FlipboardManager.getInstanceStatic().getUser().findSectionById(sectionId);
			}

			String currentItemId = intent.getStringExtra("extra_current_item");
			if (currentItemId != null && section != null) {
				// itemId is kept even if findItemById finds nothing, so item can be null while
				// itemId is set.
				itemId = currentItemId;
				item = section.findItemById(itemId);
				item = PreloadStats.resolveActivityItem(item);
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passes the whole section with no item to markItemRead.
		FlipboardManager.getInstanceStatic().markItemRead(section, null);
	}

	@Override
	public final Section getSection() {
		return section;
	}

	/**
	 * The item shown, under the name some callers use.
	 */
	public FeedItem getService() {
		return item;
	}

	public void setService(FeedItem item) {
		this.item = item;
	}
}
