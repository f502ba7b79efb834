// A stand-in for the maker's bottom sheet library (IntentPickerSheetView), which is not fetched
// here. A sheet with a title and a grid of the activities that can handle an intent, each shown
// by its icon and label; tapping one hands it to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows a title above an auto-fitting grid that lists the mixins followed by the activities
 * resolved for the intent. The list is rebuilt when the view is attached and after each setter,
 * and a tap hands the item at that grid position to the listener.
 */
public class IntentPickerSheetView extends LinearLayout {
    /** One target that can be picked. */
    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        /** Whatever the app attached to a target of its own; null for resolved activities. */
        public Object tag;

        ActivityInfo(ResolveInfo resolveInfo, PackageManager packageManager) {
            icon = resolveInfo.loadIcon(packageManager);
            label = String.valueOf(resolveInfo.loadLabel(packageManager));
            componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        }

        /** The intent aimed at this target. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concreteIntent = new Intent(intent);
            concreteIntent.setComponent(componentName);
            return concreteIntent;
        }
    }

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final GridView grid;
    private Filter filter;
    /**
     * While this is null the list keeps its mixins-then-resolved order, whereas the library sorts
     * by label until another comparator is set.
     */
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = Collections.emptyList();
    private final List<ActivityInfo> items = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)) {
            setBackgroundColor(background.data);
        }
        int padding = dp(16);

        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(padding, padding, padding, padding / 2);
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(96));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(padding / 2, 0, padding / 2, padding);
        grid.setAdapter(new Adapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IntentPickerSheetView.this.listener.onIntentPicked(items.get(position));
            }
        });
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        updateItems();
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
        updateItems();
    }

    /** Targets of the app's own, shown before the resolved activities. */
    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = new ArrayList<>(mixins);
        updateItems();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateItems();
    }

    private void updateItems() {
        PackageManager packageManager = getContext().getPackageManager();
        List<ActivityInfo> resolved = new ArrayList<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            ActivityInfo info = new ActivityInfo(resolveInfo, packageManager);
            if (filter == null || filter.include(info)) {
                resolved.add(info);
            }
        }
        items.clear();
        items.addAll(mixins);
        items.addAll(resolved);
        if (sortMethod != null) {
            Collections.sort(items, sortMethod);
        }
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            ActivityInfo info = items.get(position);
            int size = dp(48);
            Drawable icon = info.icon;
            if (icon != null) {
                icon.setBounds(0, 0, size, size);
            }
            view.setCompoundDrawables(null, icon, null, null);
            view.setCompoundDrawablePadding(dp(4));
            view.setText(info.label);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setMaxLines(2);
            view.setPadding(0, dp(8), 0, dp(8));
            return view;
        }
    }
}
