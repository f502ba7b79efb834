/*
 * Shows a video item's preview image, title and source as a view built from XML, with the child
 * views found in onFinishInflate. setItem fills these views, tags the image and play button with
 * the item so click handling can recover it, and sets up the detail bar through DetailActivity.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.AgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.util.ImageManager;

public class VideoDetailView extends RelativeLayout {

    private FLMediaView imageView;
    private String currentTitle;
    private AgeTextView titleView;
    private AgeTextView sourceView;
    private View videoPlayButton;

    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        // The title is kept in currentTitle and also shown in titleView.
        currentTitle = item != null && item.getTitle() != null ? item.getTitle() : null;
        ImageManager.with(getContext()).withImage(item.getAvailableImage()).into(imageView);
        titleView.setText(currentTitle);
        imageView.setTag(item);
        videoPlayButton.setTag(item);
        sourceView.setText(SectionCoverHelper.getSourceName(item));

        DetailActivity.configureBar(this, item, (DetailActivity)getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (FLMediaView) findViewById(R.id.image);
        // FIT_CENTER shows the whole preview frame without cropping.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (AgeTextView) findViewById(R.id.title);
        sourceView = (AgeTextView) findViewById(R.id.source);
        videoPlayButton = findViewById(R.id.video_play_button);
    }
}
