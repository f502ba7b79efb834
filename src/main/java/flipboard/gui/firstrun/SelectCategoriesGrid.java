package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;
import flipboard.util.ImageManager;

/**
 * The scrolling grid of topics offered at first launch, three square tiles to a row. Each tile
 * shows the topic's image and title, carries its FirstRunSection as tag, and is marked while the
 * topic is picked.
 */
public class SelectCategoriesGrid extends ScrollView {

    private static final int COLUMNS = 3;

    private final GridLayout grid;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Adds the tile of a topic; a tap on it goes to clickListener. */
    public void addSection(FirstRunSection section, boolean selected, View.OnClickListener clickListener) {
        Context context = getContext();
        FrameLayout tile = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // square tiles
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tile.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (section.imageURL != null) {
            ImageManager.INSTANCE.with(context).withUrl(section.imageURL).centerCrop().into(imageView);
        }

        FLStaticTextView titleView = new FLStaticTextView(context);
        titleView.setId(R.id.first_run_tile_title);
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        tile.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        tile.setTag(section);
        tile.setOnClickListener(clickListener);
        updateTileSelection(context, tile, titleView, section, selected);

        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        params.setMargins(padding, padding, padding, padding);
        grid.addView(tile, params);
    }

    /**
     * Shows whether the tile's topic is picked: a picked tile gets its title on the brand color,
     * the others on a dark shade.
     */
    public static void updateTileSelection(Context context, View tile, FLStaticTextView titleView, FirstRunSection section, boolean selected) {
        tile.setSelected(selected);
        titleView.setText(section.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.brand_red) : 0x99000000);
    }
}
