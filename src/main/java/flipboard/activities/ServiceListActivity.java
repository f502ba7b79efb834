/*
 * Reads the service from the intent and finishes at once if it cannot be found, then builds a
 * content drawer under the toolbar. One request fetches the first page of section lists. Its
 * success and error callbacks both move to the main thread and stop the drawer's loading
 * indicator. Success fills the drawer and records the next page key; an error shows a try-again
 * message.
 */
package flipboard.activities;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

/**
 * Lists the sections a service offers the user (extra key_account_id is the service, key_pagekey
 * the first page to load, key_title the title). Further pages load as the list is scrolled.
 */
public class ServiceListActivity extends FlipboardActivity {

    @Override
    public String getScreenName() {
        return "service_list";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String serviceId = getIntent().getStringExtra("key_account_id");
        String pageKey = getIntent().getStringExtra("key_pagekey");
        String title = getIntent().getStringExtra("key_title");
        // A missing id skips the lookup. Either a missing id or an unknown service ends the screen
        // before any layout is set.
        final ConfigService service = serviceId != null ? flipboardManager.getConfigService(serviceId) : null;
        if (service == null) {
            finish();
            return;
        }

        setContentView(R.layout.content_drawer);
        final ContentDrawerView drawerView = (ContentDrawerView) findViewById(R.id.content_drawer);
        FLToolbar toolbar = getToolbar();
        setupToolbar(toolbar);
        // The intent's title is used if given; otherwise the service's own name is shown.
        toolbar.setTitle(title != null ? title : service.getName());
        drawerView.setServiceId(serviceId);

        // Loading starts before the request, so the indicator shows until one of the callbacks
        // stops it.
        drawerView.adapter.startLoading();
        flipboardManager.flap.getSectionLists(flipboardManager.getUser(), service, pageKey, new Flap.SectionListCallback() {
            @Override
            public void onSuccess(final SectionListResult result) {
                // View work is posted through runOnMain, so it runs on the main thread whatever
                // thread delivers the callback.
                flipboardManager.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        drawerView.adapter.stopLoading();
                        List<ContentDrawerListItem> items = new ArrayList<>();
                        // A null section list shows an empty drawer instead of failing.
                        if (result.sectionListItems != null) {
                            items.addAll(result.sectionListItems);
                        }
                        // Each item gets its position as its section index: three items get 0, 1
                        // and 2.
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).setSectionIndex(i);
                        }
                        drawerView.setItems(items);
                        // The server's next page URL becomes the page key for the following load.
                        drawerView.setPageKey(result.nextPageUrl);
                    }
                });
            }

            @Override
            public void onError(String message) {
                flipboardManager.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        drawerView.adapter.stopLoading();
                        // The message from the error is not shown; the drawer shows a general
                        // try-again text instead.
                        drawerView.setEmptyMessage(R.string.please_try_again_later);
                    }
                });
            }
        });
    }
}
