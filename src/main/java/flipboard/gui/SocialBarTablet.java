/*
 * Fills a social bar from the public fields primaryItem, commentItem, relatedItem, serviceConfig
 * and section, which must be set before bindView runs. bindView looks up views in the given
 * container by id. It fills the flipped-attribution block, the original author's icon and name,
 * the service icon, body text, age line and provenance. Clicks on the attribution or original
 * container open the comments for primaryItem. A commentary change rebinds the bar into itself.
 * Detaching unregisters this view from commentItem and relatedItem. When highlighted, drawing is
 * reduced to the toolbar alone.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.resources.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.CompressionUtil;
import flipboard.toolbox.Utils;
import flipboard.util.DateFormatter;
import flipboard.util.ImageManager;
import flipboard.util.ShareHelper;
import flipboard.util.SocialActions;
import flipboard.util.TextUtil;

/**
 * Social bar showing attribution, author, text, age and provenance of an item. While highlighted it draws only
 * its toolbar.
 */
public class SocialBarTablet extends LinearLayout implements View.OnClickListener, FeedItem.CommentaryChangedObserver {
    public Section section;
    public FeedItem primaryItem;
    public ConfigService serviceConfig;
    /**
     * Dereferenced in bindView whenever primaryItem has social context or no author section link,
     * so it must be non-null in those cases.
     */
    public FeedItem commentItem;
    public FeedItem relatedItem;
    /**
     * Must be non-null whenever highlighted is true, because draw uses only it.
     */
    public FLToolbar toolbar;
    /**
     * Change it through setHighlighted, which triggers the redraw.
     */
    public boolean highlighted;

    public SocialBarTablet(Context context) {
        super(context);
    }

    public SocialBarTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialBarTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * convertView must contain every id looked up here; onCommentaryChanged passes this view
     * itself.
     */
    public final void bindView(View convertView) {
        FeedItem item = this.primaryItem.getPrimaryItem();
        // Shown only when the primary item is a different object from its original and its service
        // is "flipboard"; otherwise this view's visibility is not touched.
        if (item != item.findOriginal() && item.getService().equals("flipboard")) {
            View attributionView = convertView.findViewById(AppResources.Id.attribution_flipped);
            attributionView.setVisibility(View.VISIBLE);

            FLMediaView authorIcon = (FLMediaView) attributionView.findViewById(AppResources.Id.status_author_icon);
            FLTextView authorName = (FLTextView) attributionView.findViewById(AppResources.Id.flipped_author_name);
            FLMediaView serviceIcon = (FLMediaView) attributionView.findViewById(AppResources.Id.flipped_service_icon);
            FLTextView subtitle = (FLTextView) attributionView.findViewById(AppResources.Id.flipped_subtitle);

            // Falls back to the default avatar when the author image or its URL is missing.
            if (item.getAuthorImage() == null || item.getAuthorImage().getImage() == null) {
                authorIcon.setBitmap(AppResources.Drawable2.avatar_default);
            } else {
                ImageManager.with(authorIcon.getContext()).withUrl(item.getAuthorImage().getImage()).into(authorIcon);
            }

            authorName.setText(item.getAuthorDisplayName());

            ConfigService service = FlipboardManager.getInstanceStatic().getConfigService(item.getService());
            // Without a config or a 16 px icon URL, the service icon keeps its previous content.
            if (service != null && service.icon16URL != null) {
                ImageManager.with(serviceIcon.getContext()).withUrl(service.icon16URL).into(serviceIcon);
            }

            FeedSectionLink magazine = item.getMagazineSectionLink();
            if (magazine != null && magazine.title != null) {
                subtitle.setText(magazine.title);
            }

            attributionView.setTag(item);
            // The tag is set, but onClick ignores the clicked view and always opens comments for
            // primaryItem.
            attributionView.setOnClickListener(this);
        }

        // update original container
        item = this.primaryItem.getPrimaryItem().findOriginal();

        // From here on, item is the original item, not the primary one.
        View statusOriginalContainer = convertView.findViewById(AppResources.Id.status_container_original);
        statusOriginalContainer.setTag(item);
        statusOriginalContainer.setOnClickListener(this);
        FLMediaView authorIcon = (FLMediaView) statusOriginalContainer.findViewById(AppResources.Id.status_original_author_icon);

        // Social context chooses where the icon and name come from: the comment author, or the
        // author section link and source host.
        boolean hasSocialContext = this.primaryItem.hasSocialContext();
        String authorName = item.getAuthorDisplayName();
        if (hasSocialContext) {
            // get the author icon, on-demand
            if (this.commentItem.getAuthorImage() == null || this.commentItem.getAuthorImage().getImage() == null) {
                authorIcon.setBitmap(AppResources.Drawable2.avatar_default);
            } else {
                ImageManager.with(getContext()).withUrl(this.commentItem.getAuthorImage().getImage()).into(authorIcon);
            }
        } else {
            FeedSectionLink authorLink = this.primaryItem.getAuthorSectionLink();
            if (authorLink != null && authorLink.image != null && authorLink.image.getImage() != null) {
                authorIcon.setVisibility(View.VISIBLE);
                ImageManager.with(getContext()).withUrl(authorLink.image.getImage()).into(authorIcon);
            } else {
                authorIcon.setVisibility(View.GONE);
            }
            // Name order: the author link title, then the comment item's host display name, then
            // the host parsed from its source URL, else the original item's author name.
            if (authorLink != null) {
                authorName = authorLink.title;
            } else if (this.commentItem.getHostDisplayName() != null) {
                authorName = this.commentItem.getHostDisplayName();
            } else if (this.commentItem.getSourceURL() != null) {
                authorName = CompressionUtil.getHostName(this.commentItem.getSourceURL());
            }
        }

        // A null name leaves the author view's previous text in place.
        if (authorName != null) {
            ItemView statusAuthor = (ItemView) convertView.findViewById(AppResources.Id.status_author);
            statusAuthor.setText(authorName);
        }

        FLMediaView serviceIcon = (FLMediaView) convertView.findViewById(AppResources.Id.service_icon);
        // The service icon shows only with social context and a config icon URL.
        if (!hasSocialContext) {
            serviceIcon.setVisibility(GONE);
        } else {
            serviceIcon.setVisibility(VISIBLE);
            if (this.serviceConfig != null && this.serviceConfig.icon16URL != null) {
                ImageManager.with(getContext()).withUrl(this.serviceConfig.icon16URL).into(serviceIcon);
            } else {
                serviceIcon.setVisibility(GONE);
            }
        }

        TextView authorText = (TextView) convertView.findViewById(AppResources.Id.author_text);
        FeedItem inlineAudioItem = null;
        // Only the first inline item is checked for audio.
        if (this.primaryItem.getInlineItems() != null && this.primaryItem.getInlineItems().size() > 0) {
            if (((FeedItem) this.primaryItem.getInlineItems().get(0)).getAudioURL() != null) {
                inlineAudioItem = (FeedItem) this.primaryItem.getInlineItems().get(0);
            }
        }
        String text;
        // Text order: the primary item's description if it is audio, then an inline audio item's
        // description, else the original item's plain text.
        if (this.primaryItem.isAudio()) {
            text = this.primaryItem.getDescription();
        } else if (inlineAudioItem != null && inlineAudioItem.isAudio()) {
            text = inlineAudioItem.getDescription();
        } else {
            text = item.getPlainText();
        }

        // Null or empty text hides the view; the other branch does not set it visible again.
        if (text == null || text.length() <= 0) {
            authorText.setVisibility(GONE);
        } else {
            // Utils.ellipsize is applied with a limit of 1000 before any section-link spans are
            // built.
            text = Utils.ellipsize(text, 1000);
            if (this.primaryItem.getSectionLinks() != null && this.primaryItem.getSectionLinks().size() > 0) {
                CharSequence charSequence = TextUtil.buildSectionLinkText(text, this.primaryItem.getSectionLinks(), this.section,
                        this.primaryItem.getFlintAd(), "sectionLink");
                authorText.setText(charSequence);
            } else {
                authorText.setText(text);
            }
        }

        // The creation time is scaled by 1000 to milliseconds, so 60 becomes 60000.
        CharSequence age = DateFormatter.getRelativeTime(getContext(), item.getDateCreated() * 1000L);
        StringBuilder ageBuilder = new StringBuilder();
        ageBuilder.append(age);
        // When present, the visibility name is appended after the list separator string.
        if (this.primaryItem.getVisibilityDisplayName() != null) {
            ageBuilder.append(this.getResources().getString(AppResources.StringRes.list_tags_separator)).append(this.primaryItem.getVisibilityDisplayName());
        }
        ItemView statusAgeView = (ItemView) convertView.findViewById(AppResources.Id.status_age);
        statusAgeView.setText(ageBuilder.toString());

        ItemView provenanceView = (ItemView) convertView.findViewById(AppResources.Id.provenance);
        FLChameleonImageView dissociateView = (FLChameleonImageView) convertView.findViewById(AppResources.Id.provenance_image);
        String provenanceText = CommentaryFormatter.format(this.getContext(), this.relatedItem);
        // Empty provenance hides both views and clears the text.
        if (TextUtils.isEmpty(provenanceText)) {
            provenanceView.setVisibility(GONE);
            dissociateView.setVisibility(GONE);
            provenanceView.setText(null);
        } else {
            provenanceView.setText(provenanceText);
            provenanceView.setVisibility(VISIBLE);
            // The dissociate icon is shown only with a service config; otherwise its visibility is
            // not touched.
            if (this.serviceConfig != null) {
                dissociateView.setImageResource(ShareHelper.getSocialLikeIcon(this.serviceConfig));
                ShareHelper.initChameleonButton(dissociateView, false, false);
                dissociateView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The context must be a FlipboardActivity, or this cast throws.
        SocialActions.openComments(this.primaryItem, this.section, (FlipboardActivity) this.getContext(), "detail_button", false);
    }

    @Override
    public void onCommentaryChanged(FeedItem feedItem) {
        // Rebinding into itself means every id that bindView looks up must be a descendant of this
        // view.
        this.bindView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes this view as an observer from each non-null item, so neither item calls
        // onCommentaryChanged after detach.
        if (this.relatedItem != null) {
            this.relatedItem.removeObserver(this);
        }
        if (this.commentItem != null) {
            this.commentItem.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    public final void setHighlighted(boolean enabled) {
        if (this.highlighted != enabled) {
            this.highlighted = enabled;
            // Invalidates only on a real change, to avoid redundant redraws.
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The canvas is moved to the toolbar's position because a child's draw uses its own
        // coordinates; save and restore undo the move. super.draw is skipped, so the background
        // and other children are not drawn.
        if (this.highlighted) {
            canvas.save();
            canvas.translate(this.toolbar.getLeft(), this.toolbar.getTop());
            this.toolbar.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }
}
