package flipboard.gui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import flipboard.gui.section.SectionNavigator;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.res.AppResources;
import flipboard.service.Section;

/**
 * A tag that shows a topic's name. It can shrink slightly while pressed and can open the topic's
 * section when tapped.
 */
public class TopicTagView extends FLTextView {
    private boolean touchScalingEnabled;

    public TopicTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopicText(String topic) {
        setText(topic);
    }

    public boolean isTouchScalingEnabled() {
        return touchScalingEnabled;
    }

    /**
     * When enabled, the tag shrinks to 95% while pressed.
     */
    public void setTouchScalingEnabled(boolean enabled) {
        touchScalingEnabled = enabled;
    }

    /**
     * White text on dark backgrounds, gray otherwise.
     */
    public void setInverted(boolean inverted) {
        setTextColor(ContextCompat.getColor(getContext(), inverted ? AppResources.ColorRes.white : AppResources.ColorRes.gray));
    }

    /**
     * Shows the topic of item in section and opens the topic's section on a tap.
     */
    public void setTopic(Section section, FeedItem item, final FeedSectionLink topicLink) {
        setTopicText(topicLink.title);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SectionNavigator.fromLink(topicLink).start(getContext(), "topic_tag");
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchScalingEnabled) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
