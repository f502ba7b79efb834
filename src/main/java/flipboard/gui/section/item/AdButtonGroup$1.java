/*
 * Handles a tap on one ad button. It first reports the click with the button's click value, the
 * given tracking URLs and the group's ad. It then either plays the group's ad video or opens the
 * button's click URL. The second path casts the group's context to FlipboardActivity.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.util.VideoLauncher;

import java.util.List;

final class AdButtonGroup$1 implements View.OnClickListener {
    final /* synthetic */ AdButtonGroup buttonGroup;
    final /* synthetic */ List trackingUrls;
    final /* synthetic */ Section section;
    final /* synthetic */ Ad.Button button;

    AdButtonGroup$1(AdButtonGroup paramAdButtonGroup, Ad.Button paramButton, List paramList, Section paramSection) {
        this.buttonGroup = paramAdButtonGroup;
        this.button = paramButton;
        this.trackingUrls = paramList;
        this.section = paramSection;
    }
    @Override
    public final void onClick(View v) {
        FLAdManager.trackAdClick(this.button.click_value, this.trackingUrls, this.buttonGroup.ad, false);
        // Video is chosen only when the button supports it and the group has video info. If that
        // info has no URL, the click is tracked but nothing opens.
        if (this.button.video_supported && this.buttonGroup.videoInfo != null) {
            if (this.buttonGroup.videoInfo.url != null) {
                VideoLauncher.playAdVideo(this.buttonGroup.getContext(), this.buttonGroup.videoInfo, this.section);
            }
        } else {
            FLAdManager.handleAdClick(((FlipboardActivity) this.buttonGroup.getContext()), this.section, this.buttonGroup.ad, this.button.click_url);
        }
    }
}
