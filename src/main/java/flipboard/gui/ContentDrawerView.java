/*
 * Shows a list of items in a drawer panel and loads further pages as the user scrolls to its end.
 * Callers set serviceId and then a page key; only when both are set does the view listen to
 * scrolling. Each load sends the current page key to the section-list service, clears the key
 * while the request is in flight, and on success appends the returned items and stores the next
 * page key. All adapter changes from a response are posted to the main thread.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.res.AppResources;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

public class ContentDrawerView extends RelativeLayout implements AbsListView.OnScrollListener {

    public ListView listView;
    public ExploreTabAdapter adapter;
    public String serviceId;
    private FLToolbar toolbar;
    TextView emptyText;
    FLBusyView busyView;
    public volatile String pageKey;
    public boolean hasContent = true;

    public ContentDrawerView(Context context) {
        super(context);
    }

    public ContentDrawerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Run once the layout is inflated, so every findViewById here needs these ids in the
        // inflated layout; the adapter cast means the view must live inside a FlipboardActivity.
        listView = (ListView) findViewById(AppResources.id.menu_list_common);
        listView.setEmptyView(findViewById(AppResources.id.empty_container));
        emptyText = (FLTextView) findViewById(AppResources.id.empty_text);
        busyView = (FLBusyView) findViewById(AppResources.id.empty_spinner);
        adapter = new ExploreTabAdapter((FlipboardActivity) getContext());
        listView.setAdapter(adapter);

        toolbar = (FLToolbar) findViewById(AppResources.id.toolbar);
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * serviceId must already be set, because the scroll listener is attached only when both values
     * are non-null at this call.
     */
    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
        if (serviceId != null && pageKey != null) {
            listView.setOnScrollListener(this);
        }
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public void setItems(List<ContentDrawerListItem> items) {
        adapter.setItems(items);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A null pageKey marks either no more pages or a request already in flight, so scroll
        // events are ignored.
        if (serviceId == null || pageKey == null) {
            return;
        }

        // Load the next page once the end of the list is visible
        boolean itemsReady = firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0;
        // Example: firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 give 15 >= 15, so
        // a load starts; an empty list (total 0) never triggers one.
        if (itemsReady) {
            String lastPageKey = pageKey;
            // Clearing the key before the request stops the many onScroll calls that follow from
            // starting duplicate loads of the same page.
            pageKey = null;
            adapter.startLoading();
            FlipboardManager.getInstanceStatic().flap.getSectionLists(FlipboardManager.getInstanceStatic().getUser(), FlipboardManager.getInstanceStatic().getConfigService(serviceId), lastPageKey, new Flap.SectionListCallback() {
                @Override
                public void onSuccess(SectionListResult response) {
                    final SectionListResult result = (SectionListResult) response;
                    FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (result.sectionListItems.size() > 0) {
                                for (ContentDrawerListItem item : result.sectionListItems) {
                                    // The index is set before add, so it equals the position the
                                    // item takes in the adapter.
                                    item.setSectionIndex(adapter.getCount());
                                    adapter.add(item);
                                }
                            }
                            adapter.stopLoading();
                            // A null next page key leaves loading switched off for good.
                            pageKey = result.nextPageUrl;
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // pageKey stays null after a failure, so no further pages are
                            // requested.
                            adapter.stopLoading();
                        }
                    });
                }
            });
        }
    }

    public final void setEmptyMessage(int stringId) {
        String message = getResources().getString(stringId, true, false);
        // The text is set through runOnMain, so this may be called from any thread.
        FlipboardManager.getInstanceStatic().runOnMain(new TextSetter(emptyText, message));
    }

    private static class TextSetter implements Runnable {
        private final TextView view;
        private final String message;

        TextSetter(TextView view, String message) {

            this.view = view;
            this.message = message;
        }

        public void run() {
            view.setText(message);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        super.onTouchEvent(motionEvent);
        // Touches are always reported as consumed, so they do not pass through to views behind the
        // drawer.
        return true;
    }
}
