/*
 * Lays out the status updates that refer to a feed item as stacked rows of avatar, author name,
 * subtitle and body text. bindItem inflates one ListItemRow per referring item and skips items
 * whose original has no text. onMeasure first measures every row at its default body line limit.
 * When the total exceeds the available height, it sorts rows by visible line count, takes lines
 * from the longest rows first and measures again. Any remaining space becomes spacing that
 * onLayout applies above and between rows, while each row listens for commentary changes and
 * rebuilds its subtitle.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.res.AppResources;
import flipboard.gui.CommentaryFormatter;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.DateFormatter;
import flipboard.util.ImageManager;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stacks one row per referring status item, trimming lines from the longest rows when they don't fit.
 */
public class ListItemView extends ViewGroup implements ItemView {
    /**
     * Extra gap computed in onMeasure and added by onLayout above the first row and after each
     * row; zero when little space is left.
     */
    private int rowSpacing;
    /**
     * Kept so rows inflated after setOnClickListener get the same listener as rows that already
     * exist.
     */
    private OnClickListener clickListener;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public final void bindItem(Section section, FeedItem item) {
        // Each referring item is replaced by the item that findOriginal returns. A row is added
        // only when that original has non-empty plain text or a non-empty excerpt; otherwise the
        // item id and the section's remote id are logged and no row is added.
        for (FeedItem statusItem : item.getReferredByItems()) {
            ListItemRow statusRow = (ListItemRow) View.inflate(getContext(), AppResources.LayoutRes.item_listitem_tablet, null);
            if (clickListener != null) {
                statusRow.setOnClickListener(clickListener);
            }
            final FeedItem original = statusItem.findOriginal();
            if ((original.getPlainText() != null && original.getPlainText().length() > 0) ||
                    (original.getStrippedExcerptText() != null && original.getStrippedExcerptText().length() > 0)) {
                statusRow.setItem(original);
                addView(statusRow);
            } else {
                Log.main.warning("Got invalid status item from server: %s in feed %s", statusItem.getId(),
                        section.tocSection.getRemoteid());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int smallSpacing = getResources().getDimensionPixelSize(AppResources.Dimen.item_space_mini);

        int remainingWidth = width - getPaddingLeft() - getPaddingRight();
        int remainingHeight = height - getPaddingTop() - getPaddingBottom();
        // Each row may claim up to twice the total height divided by the row count. For a 600 px
        // height and 3 rows that is 400 px, so the first pass can ask for more than fits.
        int maxChildHeight = (2 * height) / Math.max(1, getChildCount());

        List<ListItemRow> children = new ArrayList<>();
        int neededHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ListItemRow child = (ListItemRow) getChildAt(i);
            // Restoring the default limit undoes trimming from an earlier measure pass before the
            // rows are measured again.
            child.setLineCount(child.defaultMaxLines);

            // First, allow each row to take up as much height as it wants, up to maxChildHeight
            child.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.AT_MOST));
            neededHeight += child.getMeasuredHeight();
            // Spacing is counted only between rows, so n rows add n - 1 spacings.
            if (i > 0) {
                neededHeight += smallSpacing;
            }
            children.add(child);
        }

        // If it turns out we need more pixels than we were allotted, try removing a few lines
        if (neededHeight > remainingHeight) {
            // Sorting puts the row with the most visible lines first, so trimming starts there.
            Collections.sort(children);
            int heightToRecover = neededHeight - remainingHeight;
            // Lines are counted in units of the first row's line height and rounded up; recovering
            // 50 px with 20 px lines removes 3 lines.
            int linesToRemove = (int) Math.ceil(heightToRecover / (float) children.get(0).bodyText.getLineHeight());

            // Each pass lowers every leading row that shares the top line count by one line until
            // enough lines are taken. For counts 4, 4, 3 and 3 lines to remove, the first pass
            // gives 3, 3, 3 with one line left, and the second gives 2, 3, 3. After a full pass
            // the lowered rows share the new top count with the rest, so the list stays sorted.
            while (linesToRemove > 0) {
                int currentLineCount = children.get(0).getLineCount();
                // Trimming stops once the longest row is down to one line, even if the rows still
                // overflow.
                if (currentLineCount <= 1) {
                    // Don't truncate less than one line
                    break;
                }
                for (int i = 0; i < children.size() && linesToRemove > 0
                        && children.get(i).getLineCount() == currentLineCount; i++, linesToRemove--) {
                    children.get(i).setLineCount(currentLineCount - 1);
                }
            }

            // Now calculate the amount of space we need again
            for (int i = 0; i < getChildCount(); i++) {
                ListItemRow child = (ListItemRow) getChildAt(i);
                // The second pass caps each row by the height still unused. It subtracts the row's
                // height plus one spacing per row, including after the last, and floors the result
                // at zero.
                child.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(Math.min(maxChildHeight, remainingHeight), MeasureSpec.AT_MOST));
                remainingHeight = Math.max(0, remainingHeight - child.getMeasuredHeight() - smallSpacing);
            }
        } else {
            // To find the amount of empty space, subtract the height the rows want
            remainingHeight -= neededHeight;
        }

        // Spread leftover space evenly around the rows, at most three spacings each
        rowSpacing = 0;
        if (remainingHeight > smallSpacing) {
            // Spare space is split into count + 1 gaps and capped at three spacings. For example,
            // 200 px over 3 rows gives 50, capped to 24 when smallSpacing is 8. When the spare
            // space is small, no extra rowSpacing is added.
            rowSpacing = remainingHeight / (getChildCount() + 1);
            rowSpacing = Math.min(rowSpacing, 3 * smallSpacing);
        }

        // The view always reports the full spec size, so spare space appears as rowSpacing gaps
        // rather than as a smaller view.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int smallSpacing = getResources().getDimensionPixelSize(AppResources.Dimen.item_space_mini);
        // Rows are placed top to bottom at the left padding, each followed by smallSpacing plus
        // rowSpacing. With rowSpacing 24 and smallSpacing 8, there is 24 px above the first row
        // and 32 px between rows.
        int y = getPaddingTop() + rowSpacing;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.layout(getPaddingLeft(), y, getPaddingLeft() + child.getMeasuredWidth(),
                    y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + smallSpacing + rowSpacing;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // The listener applies to this view, to rows already added, and through clickListener to
        // rows that bindItem adds later.
        clickListener = l;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    @Override
    public final void setClickListener(int position, OnClickListener clickListener) {
        // Do nothing
    }

    @Override
    public final boolean applyTopPadding(int topPadding) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Wraps a single status update.
     */
    public static class ListItemRow extends ViewGroup implements FeedItem.CommentaryChangedObserver, Comparable {
        private ImageView avatarView;
        private FLStaticTextView usernameText, subtitleText;
        FLStaticTextView bodyText;
        private FeedItem feedItem;
        /**
         * Body line limit read from the inflated layout; the parent restores it before each first
         * measure pass.
         */
        private int defaultMaxLines;

        @Override
        public int compareTo(Object another) {
            // Orders rows by descending visible line count, so the row with more lines sorts
            // first.
            return ((ListItemRow) another).getLineCount() - getLineCount();
        }

        public ListItemRow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            ((Activity) getContext()).registerForContextMenu(this);
            avatarView = (ImageView) findViewById(AppResources.IdRes.status_avatar);
            usernameText = (FLStaticTextView) findViewById(AppResources.IdRes.status_username);
            subtitleText = (FLStaticTextView) findViewById(AppResources.IdRes.subtitle);
            bodyText = (FLStaticTextView) findViewById(AppResources.IdRes.status_text);
            defaultMaxLines = bodyText.getMaxLines();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int smallSpacing = getResources().getDimensionPixelSize(AppResources.Dimen.item_space_mini);

            int remainingWidth = width - getPaddingLeft() - getPaddingRight();
            // The height comes from the parent's AT_MOST spec and bounds the header plus the body.
            int remainingHeight = height - getPaddingTop() - getPaddingBottom();

            avatarView.measure(MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().height, MeasureSpec.EXACTLY));
            // We're trying to compute the maximum width between username and subtitle while conforming to their priorities:
            // If both are < half the maximum, give them what they need
            // If either is < half, squish the other

            int remainingSpaceForUsernames = Math.max(0, remainingWidth - avatarView.getMeasuredWidth() - smallSpacing);
            // Measure what we want to see in each
            usernameText.measure(MeasureSpec.makeMeasureSpec(remainingSpaceForUsernames, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            subtitleText.measure(MeasureSpec.makeMeasureSpec(remainingSpaceForUsernames, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            int requestedUserTextWidth = usernameText.getMeasuredWidth() + subtitleText.getMeasuredWidth();
            // With 300 px for the header and 8 px spacing, half is 146. A 100 px name and a 250 px
            // subtitle overflow 292, so the shorter name keeps its width and the subtitle is
            // remeasured to 192 px.
            if (requestedUserTextWidth > remainingSpaceForUsernames - smallSpacing) {
                int half = (remainingSpaceForUsernames - smallSpacing) / 2;
                if (usernameText.getMeasuredWidth() < half) {
                    // subtitle text needs wrapping
                    subtitleText.measure(MeasureSpec.makeMeasureSpec(remainingSpaceForUsernames - usernameText.getMeasuredWidth()
                            - smallSpacing, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                } else if (subtitleText.getMeasuredWidth() < half) {
                    // username text needs wrapping
                    usernameText.measure(MeasureSpec.makeMeasureSpec(remainingSpaceForUsernames - subtitleText.getMeasuredWidth()
                            - smallSpacing, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                } else {
                    // they both need wrapping
                    usernameText.measure(MeasureSpec.makeMeasureSpec(half, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                    subtitleText.measure(MeasureSpec.makeMeasureSpec(half, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                }
            }
            // The body sits below the username line, so only the username height is subtracted.
            remainingHeight = Math.max(0, remainingHeight - usernameText.getMeasuredHeight());
            int remainingSpaceForStatusText = remainingSpaceForUsernames;
            bodyText.measure(MeasureSpec.makeMeasureSpec(remainingSpaceForStatusText, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            int unusedHeight = Math.max(0, remainingHeight - bodyText.getMeasuredHeight());
            // Unused height is given back, so the row reports its padding plus the username and
            // body heights when they fit.
            setMeasuredDimension(width, height - unusedHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int smallSpacing = getResources().getDimensionPixelSize(AppResources.Dimen.item_space_mini);
            int y = getPaddingTop();
            int x = getPaddingLeft();
            // The avatar goes at the top left, with the username to its right and the subtitle
            // flush to the right padding on the same line. The body sits under the username,
            // starting at the username's x.
            avatarView.layout(x, y, x + avatarView.getMeasuredWidth(), y + avatarView.getMeasuredHeight());
            x += avatarView.getMeasuredWidth() + smallSpacing;
            usernameText.layout(x, y, x + usernameText.getMeasuredWidth(), y + usernameText.getMeasuredHeight());
            subtitleText.layout(width - getPaddingRight() - subtitleText.getMeasuredWidth(), y, width - getPaddingRight(),
                    y + subtitleText.getMeasuredHeight());
            y += usernameText.getMeasuredHeight();
            bodyText.layout(x, y, x + bodyText.getMeasuredWidth(), y + bodyText.getMeasuredHeight());
        }

        public void setItem(FeedItem authorItem) {
            feedItem = authorItem;
            // Observes commentary changes on the primary item so the subtitle can be rebuilt.
            authorItem.getPrimaryItem().addObserver(this);
            setTag(authorItem);
            String statusText = authorItem.getPlainText();
            if (statusText == null || statusText.length() == 0) {
                // The excerpt is used when the plain text is null or empty.
                statusText = authorItem.getStrippedExcerptText();
            }
            bodyText.setText(statusText);
            // Without an author image that has a valid URL, the default avatar is shown; otherwise
            // the image loads circle-cropped, with the default avatar as placeholder.
            if (authorItem.getAuthorImage() != null && authorItem.getAuthorImage().hasValidUrl()) {
                ImageManager.with(getContext())
                        .circleCrop()
                        .placeholder(AppResources.Drawable2.avatar_default)
                        .withImage(authorItem.getAuthorImage())
                        .into(avatarView);
            } else {
                avatarView.setImageResource(AppResources.Drawable2.avatar_default);
            }
            usernameText.setText(authorItem.getAuthorDisplayName());
            updateSubtitle();
        }

        /**
         * Shows the creation date of this item, followed by its commentary when there is any.
         */
        final void updateSubtitle() {
            // The creation date is multiplied by 1000 before formatting, and any commentary
            // follows after a middle dot, as in date · commentary.
            String dateText = DateFormatter.format(getContext(), feedItem.getDateCreated() * 1000L).toString();
            String commentaryText = CommentaryFormatter.format(getContext(), feedItem.getPrimaryItem());
            if (commentaryText.length() > 0) {
                dateText += " \u00b7 " + commentaryText;
            }
            subtitleText.setText(dateText);
        }

        @Override
        public void onCommentaryChanged(FeedItem item) {
            // The rebuild is posted through FlipboardManager instead of running inside the
            // callback.
            FlipboardManager.getInstanceStatic().post(new Runnable() {
                @Override
                public void run() {
                    updateSubtitle();
                }
            });
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (feedItem != null) {
                // Removing before adding avoids a second registration when setItem already added
                // this row before it was attached.
                feedItem.getPrimaryItem().removeObserver(this);
                feedItem.getPrimaryItem().addObserver(this);
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (feedItem != null) {
                feedItem.getPrimaryItem().removeObserver(this);
            }
        }

        void setLineCount(int numLines) {
            // Only the maximum line count changes; the new limit takes effect on the next measure.
            bodyText.setMaxLines(numLines);
        }

        int getLineCount() {
            // Reports the lines actually visible: a body limited to 5 lines that holds 2 reports
            // 2.
            return Math.min(bodyText.getMaxLines(), bodyText.getLineCount());
        }
    }
}
