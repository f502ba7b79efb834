/*
 * Lists a snapshot of RequestLogManager's entries, with each row showing the URL and the formatted
 * start time. Tapping a row opens a JsonViewFragment for that entry in fragment_container and adds
 * it to the back stack. A long press copies the URL and shows a short toast. The refresh menu item
 * rebuilds the adapter and listeners from a fresh snapshot.
 */
package flipboard.gui.requestlog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.activities.BaseActivity;
import flipboard.res.AppResources;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.ProgressToast;
import flipboard.io.RequestLogManager;
import flipboard.model.RequestLogEntry;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public final class RequestLogFragment extends BaseActivity {
    private ListView listView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Context context = inflater.getContext();

        // The list must exist before setEntries, because setEntries sets the adapter and listeners
        // on it.
        listView = (ListView) View.inflate(context, AppResources.LayoutRes.left_drawer_listview, null);

        setEntries(RequestLogManager.INSTANCE.getEntries());
        enableOptionsMenu();

        return listView;
    }

    private void setEntries(final List<RequestLogEntry> entries) {
        // The adapter and both click listeners index this one private copy, so positions stay
        // consistent even if the log changes. A refresh replaces all of them together.
        final List<RequestLogEntry> copy = new ArrayList<RequestLogEntry>(entries);

        BaseAdapter adapter =  new BaseAdapter() {
            @Override
            public final int getCount() {
                return copy.size();
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                final RequestLogViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(RequestLogFragment.this.getActivity(), AppResources.LayoutRes.settings_click_row, null);
                    holder = new RequestLogViewHolder();
                    convertView.setTag(holder);
                    holder.urlView = (FLStaticTextView) convertView.findViewById(AppResources.IdRes.settings_click_row_text);
                    holder.urlView.setTextSize(2, 14);
                    holder.urlView.setMaxLines(8);
                    holder.footerView = (FLStaticTextView) convertView.findViewById(AppResources.IdRes.settings_click_row_footer);
                    holder.footerView.setVisibility(View.VISIBLE);
                } else {
                    holder = (RequestLogFragment.RequestLogViewHolder) convertView.getTag();
                }

                RequestLogEntry entry = getEntry(position);
                holder.urlView.setText(entry.url);
                holder.footerView.setText(DateFormatter.format(RequestLogFragment.this.getActivity(), entry.startTimeUTC, false));
                return convertView;
            }

            @Override
            public final Object getItem(int position) {
                return getEntry(position);
            }

            @Override
            public final long getItemId(int position) {
                // The id is the position within the snapshot.
                return position;
            }

            private RequestLogEntry getEntry(int position) {
                return copy.get(position);
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RequestLogEntry entry = copy.get(position);
                JsonViewFragment f = new JsonViewFragment();
                f.entry = entry;
                // Replacing the container and adding to the back stack means pressing back returns
                // to this list.
                fragmentManager.beginTransaction().replace(AppResources.IdRes.fragment_container, f).addToBackStack("single log entry").commit();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DisplayUtil.copyToClipboard(RequestLogFragment.this.getActivity(), copy.get(position).url);
                // A duration of 0 is Toast.LENGTH_SHORT. Returning true consumes the long press,
                // so no item click follows.
                ProgressToast.makeText(RequestLogFragment.this.getActivity(), "URL copied to clipboard.", 0).show();
                return true;
            }
        });
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(AppResources.MenuRes.requests_log, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item reloads the entries, but every item is reported as handled.
        if (item.getItemId() == AppResources.IdRes.flipboard_api_requests) {
            setEntries(RequestLogManager.INSTANCE.getEntries());
        }
        return true;
    }

    /**
     * Cached on each row's tag so recycled rows skip the findViewById calls.
     */
    static final class RequestLogViewHolder {
        FLStaticTextView urlView;
        FLStaticTextView footerView;
    }
}
