/*
 * Builds one equal-width button for each entry in an ad's button list, each with its own text
 * color and click handler. setButtons clears the row first, so repeated calls replace the buttons
 * rather than add to them. A null list leaves the row empty. setVideoInfo stores the ad and its
 * video info in package-visible fields.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import flipboard.model.Ad;
import flipboard.service.Section;

/**
 * The row of buttons of an ad, one per button the ad names. Each button's text is drawn in the
 * button's color.
 */
public class AdButtonGroup extends LinearLayout {
    Ad ad;
    Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context) {
        super(context);
    }

    public AdButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtons(Section section, Ad.ButtonInfo buttonInfo, List<String> trackingUrls) {
        removeAllViews();
        if (buttonInfo.buttons == null) {
            return;
        }
        for (Ad.Button button : buttonInfo.buttons) {
            Button view = new Button(getContext());
            view.setText(button.text);
            view.setTextColor(Color.parseColor(button.color));
            view.setOnClickListener(new AdButtonGroup$1(this, button, trackingUrls, section));
            // Width 0 with weight 1 gives each button an equal share of the row.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
}
