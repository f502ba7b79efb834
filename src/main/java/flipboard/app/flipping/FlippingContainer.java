/*
 * Keeps a list of page views in step with the flip renderer's page list and decides which of those
 * pages hold textures at any moment. Adding or removing a view updates both lists and their
 * indexes under the renderer's GL lock, and the first add also creates the start and end bookend
 * pages. A flip either moves the current index or, for a view with several inner pages, rebinds a
 * neighbouring texture to the next inner page. Once flips settle, a throttled pass, limited to a
 * 12 ms budget, queues textures for release outside a window around the current page and prepares
 * those inside it. That window leans toward the direction the user has been flipping.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import flipboard.app.flipping.FlipUtil.Direction;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;
import flipboard.toolbox.DefaultSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;

/**
 * This class keeps references to pages and their textures, and controls what textures should currently be in memory.
 */
public class FlippingContainer extends FlipView2 {
    /**
     * Construction options; startPage becomes the texture cache key, endPage is passed to both
     * bookends as their page index, and reversed sets the end bookend's reversed flag.
     */
    public static final class FlippingParams {
        public boolean wrapAround;
        public int startPage;
        public int endPage;
        public String startLabel;
        public String startSubtitle;
        public boolean reversed;
        public Typeface typeface;
        public String endLabel;
        public String endSubtitle;
        public Drawable backDrawable;
        public Drawable frontDrawable;
    }

    /**
     * One entry per regular page; entry a pairs with renderer.pageAt(a), and each entry's index
     * field is kept equal to its list position.
     */
    protected final ArrayList<FlippableView> flippableViews;
    boolean attached;

    private final int desiredTextureCount;
    private final String startLabel;
    private final String endLabel;
    private final int startPageIndex;
    private final Typeface typeface;
    private final int cacheKey;
    private final String endSubtitle;
    private final boolean endFlag;
    private final String startSubtitle;
    /**
     * One shared params object, so every added page view fills the container.
     */
    final FrameLayout.LayoutParams pageLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Counts texture update requests since the last pass; only the request that moves it from zero
     * posts the runnable, and later ones are coalesced into that single pass.
     */
    final AtomicInteger pendingTextureUpdates = new AtomicInteger();
    private final TextureCounters textureCounters = new TextureCounters();
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private Direction lastDirection;
    /**
     * Number of pages behind the current one that keep textures; the remaining desiredTextureCount
     * minus stepSize are kept ahead of it.
     */
    private int stepSize = 1;

    /**
     * Posted on every pre-draw; it clears the renderer's wasFlipping flag once the current view
     * reports settled, or when there are no views.
     */
    Runnable settleRunnable;

    /**
     * Runs the texture pass only while attached and not paused; otherwise it resets the request
     * counter so the next scheduleTextureUpdate can post again.
     */
    final Runnable textureUpdateRunnable = new Runnable() {
        @Override
        public final void run() {
            if (attached && !paused) {
                onFlipSettled();
            } else {
                pendingTextureUpdates.set(0);
            }
        }
    };

    public FlippingContainer(Context context, FlippingParams params) {
        super(context, params.wrapAround, params.backDrawable, params.frontDrawable);
        cacheKey = params.startPage;
        startPageIndex = params.endPage;
        this.startLabel = params.startLabel;
        this.startSubtitle = params.startSubtitle;
        endFlag = params.reversed;
        this.endLabel = params.endLabel;
        this.endSubtitle = params.endSubtitle;
        this.typeface = params.typeface;
        flippableViews = new ArrayList<FlippableView>();
        // Read once here, so the window size is fixed for the life of the container.
        desiredTextureCount = getDesiredNumberOfTextures();
        // Makes the framework ask getChildDrawingOrder, which draws children starting from the
        // current view.
        setChildrenDrawingOrderEnabled(true);

        settleRunnable = new Runnable() {
            @Override
            public final void run() {
                // An empty list is checked first so get(currentViewIndex) cannot run on an empty
                // list.
                if (flippableViews.isEmpty() || flippableViews.get(currentViewIndex).settled) {
                    renderer.wasFlipping = false;
                }
            }
        };
    }

    public List<FlippableView> getFlippableViews() {
        return flippableViews;
    }

    /**
     * How far the page of the last flip has turned, from 0 (where it started) to 1 (landed).
     */
    public float getFlipProgress() {
        // Unflipped pages rest at PI and flipped ones at 0, so a backward flip turns the page
        // before the current one up from 0 while a forward flip turns the current one down from
        // PI.
        final boolean previous = flipDirection == Direction.PREVIOUS;
        final FlipPage page = renderer.pageAt(previous ? currentViewIndex - 1 : currentViewIndex);
        if (page == null) {
            return 0;
        }
        // Example for a forward flip: an angle of PI/4 gives (PI - PI/4) / PI = 0.75.
        final float turned = previous ? page.getAngle() : (float) Math.PI - page.getAngle();
        return turned / (float) Math.PI;
    }

    @Override
    public FlippableView getCurrentView() {
        return getFlippableView(currentViewIndex);
    }

    @Override
    protected FlippableView getNextView() {
        return getFlippableView(currentViewIndex + 1);
    }

    @Override
    protected FlippableView getPreviousView() {
        return getFlippableView(currentViewIndex - 1);
    }

    private FlippableView getFlippableView(int which) {
        // Out-of-range indexes give null, so the neighbours of the first and last view are null.
        if (flippableViews != null && which < flippableViews.size() && which >= 0) {
            return flippableViews.get(which);
        }

        return null;
    }

    @Override
    protected final boolean isPageReady(FlipPage page, int pageNumber) {
        if (pageNumber < 0 || pageNumber >= getNumberOfPages()) {
            // Invalid page
            return false;
        } else {
            // Blank pages are reported ready without looking at their view's cached or pinned
            // state.
            if (page.blank) {
                // Blank pages are always ready
                return true;
            } else {
                FlippableView fv = flippableViews.get(pageNumber);
                if (pageNumber >= 0 && pageNumber < flippableViews.size()) {
                    // A page is ready when its view has a cached texture or is pinned.
                    return fv.cached || fv.pinned;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public final PageSource getPage(int index) {
        if (index >= 0 && index < flippableViews.size()) {
            // Builds the page source through the texture cache shared under cacheKey for this
            // context.
            return TextureCache.get(getContext(), cacheKey).sourceFor(flippableViews.get(index));
        } else {
            return null;
        }
    }

    @Override
    public int getNumberOfPages() {
        return flippableViews.size();
    }

    public final FlippableView addFlippableView(View view) {
        // A null view is passed on as a null page container, and -1 appends at the end.
        return addFlippableViewAt(-1, view != null ? new ViewPage(view) : null);
    }

    public final synchronized FlippableView addFlippableViewAt(int position, PageContainer source) {
        DisplayUtil.trace("addFlippableView");
        // Inserting at or before the current view pushes it one slot right, so the same view stays
        // current; for example with current 2, an insert at 1 makes current 3. With an empty list
        // the index stays put.
        if (position >= 0 && position <= currentViewIndex && !flippableViews.isEmpty()) {
            currentViewIndex++;
        }

        // Negative or past-the-end positions append.
        if (position < 0 || position > flippableViews.size()) {
            position = flippableViews.size();
        }
        boolean isEnd = position == flippableViews.size();

        FlippableView fv = new FlippableView(getContext(), source, position);
        // Only the very first page is made visible; later pages stay hidden until selected.
        fv.setVisible(flippableViews.isEmpty());

        flippableViews.add(position, fv);
        addView(fv, position, pageLayoutParams);

        // Appending needs no renumbering; otherwise every later view's index moves up by one.
        if (!isEnd) {
            for (int a = position + 1; a < flippableViews.size(); a++) {
                FlippableView tmp = flippableViews.get(a);
                tmp.index = a;
            }
        }


        // Only the current view can be active, and only while not paused; views from an insert
        // point past the current one are all made inactive.
        if (position <= currentViewIndex) {
            for (int a = 0; a <= position; a++) {
                FlipUtil.setPageActive(flippableViews.get(a), !paused && a == currentViewIndex);
            }
        } else {
            // Pages to the right of the position are never visible
            for (int a = position; a < flippableViews.size(); a++) {
                FlipUtil.setPageActive(flippableViews.get(a), false);
            }
        }

        // The bookends are created on the first add only, while the renderer has no regular pages;
        // any earlier bookend is dropped from allPages first.
        if (renderer.pages.size() == 0) {
            // The start bookend lies flipped at angle 0 with page index -1 and always sits at
            // allPages[0].
            FlipEdge startEdge = new FlipEdge(this, renderer, startLabel, startSubtitle, startPageIndex, typeface);
            startEdge.setReversed(shouldHaveFlipToRefresh);
            startEdge.setAngle(0);
            renderer.acquireGl("setStartBookEndPage");
            try {
                if (renderer.firstPage != null) {
                    renderer.allPages.remove(renderer.firstPage);
                }
                renderer.firstPage = startEdge;
                startEdge.pageIndex = -1;
                renderer.allPages.add(0, startEdge);
                startEdge.bookEnd = true;
            } finally {
                renderer.releaseGl();
            }
            // The end bookend lies unflipped at PI and is appended, so allPages reads start
            // bookend, regular pages, end bookend.
            EndBookEnd endEdge = new EndBookEnd(this, renderer, endSubtitle, endLabel, startPageIndex, typeface);
            endEdge.setReversed(endFlag);
            endEdge.setAngle((float) Math.PI);
            renderer.acquireGl("setEndBookEndPage");
            try {
                if (renderer.lastPage != null) {
                    renderer.allPages.remove(renderer.lastPage);
                }
                renderer.lastPage = endEdge;
                renderer.allPages.add(endEdge);
                endEdge.bookEnd = true;
            } finally {
                renderer.releaseGl();
            }
        }

        FlipPage page = new FlipPage(this, renderer);

        // Pages before the current one are shown already flipped at 0; the rest wait unflipped at
        // PI.
        if (position < currentViewIndex) {
            page.setAngle(0);
        } else {
            page.setAngle((float) Math.PI);
        }

        // Before the first layout the width is 0, so bounds are left to onLayout.
        if (getWidth() > 0) {
            page.setBounds(isVertical(), getWidth(), getHeight(), getWidth(), getHeight());
        }
        renderer.acquireGl("addPage");
        try {
            // Regular pages are placed between the bookends, so both must exist.
            if (renderer.firstPage == null || renderer.lastPage == null) {
                throw new RuntimeException("Set start and end bookend pages before adding regular pages");
            }
            // The start bookend sits in front of the regular pages
            int insertAt = position + 1;
            // Everything from the insert slot onward, the end bookend included, moves one place
            // right, so its pageIndex grows by one.
            for (int a = insertAt; a < renderer.allPages.size(); a++) {
                renderer.allPages.get(a).pageIndex++;
            }
            page.pageIndex = position;
            renderer.pages.add(position, page);
            renderer.allPages.add(insertAt, page);
        } finally {
            renderer.releaseGl();
        }

        return fv;
    }

    public final synchronized void removeFlippableView(View view) {
        // Searches from the end and stops at the first child that matches, so the last matching
        // view is removed.
        int viewIndex = -1;
        for (int a = flippableViews.size() - 1; a >= 0; a--) {
            FlippableView fv = flippableViews.get(a);
            if (fv.getChild() == view) {
                viewIndex = a;
                break;
            }
        }

        if (viewIndex >= 0) {
            removeFlippableViewAt(viewIndex);
        } else {
            // A view that is not found is only logged; nothing is removed.
            Log.w("flipping", Format.format("Can't find view %s in Flipping container while trying to remove it", view));
        }
    }

    private synchronized void removeFlippableViewAt(int position) {
        DisplayUtil.trace("removeFlippableView");
        FlippableView fv = flippableViews.get(position);
        if (position == currentViewIndex) {
            FlippableView nextSelection = null;
            // Removing the current view selects the following view when there are more than two
            // views after it. That view slides into the same index once this one is removed.
            // Otherwise the selection steps back when it can, and that page is turned back to PI
            // so it lies unflipped. At index 0 the following view is selected instead.
            if (flippableViews.size() > currentViewIndex + 2) {
                nextSelection = flippableViews.get(currentViewIndex + 1);
            } else if (currentViewIndex > 0){
                currentViewIndex--;
                nextSelection = flippableViews.get(currentViewIndex);

                FlipPage p = renderer.pageAt(currentViewIndex);
                p.setAngle((float) Math.PI);
            } else if (flippableViews.size() > currentViewIndex + 1) {
                nextSelection = flippableViews.get(currentViewIndex + 1);
            }

            if (nextSelection != null) {
                nextSelection.setVisible(true);
            } else {
                Log.w("flipping", "We're removing the only flippable view, that could be bad");
            }
        } else if (position < currentViewIndex) {
            // Removing a view before the current one shifts the current view one slot left, so the
            // index follows it.
            currentViewIndex--;
        }

        // The view is taken out of the list, detached from this container and emptied of its
        // child.
        flippableViews.remove(fv);
        removeView(fv);
        fv.removeAllViews();

        renderer.acquireGl("removePage");
        try {
            FlipPage page = renderer.pages.remove(position);
            // Only a loaded texture is handed back to the texture manager, and the GL texture
            // itself is deleted only when the page owns it.
            if (page.textureLoaded) {
                if (page.ownsTexture) {
                    renderer.textureManager.deleteTexture(page.textureId);
                }
                renderer.textureManager.releasePage(page);
            }
            renderer.replaceActivePage(null, page, true);
            // The start bookend sits in front of the regular pages
            int a = position + 1;
            // allPages holds the start bookend at slot 0, so the regular page sits one slot later;
            // all entries after it, the end bookend included, move one place left.
            renderer.allPages.remove(a);
            for (; a < renderer.allPages.size(); a++) {
                renderer.allPages.get(a).pageIndex--;
            }
        } finally {
            renderer.releaseGl();
        }

        // Reshuffle indexes
        for (int a = position; a < flippableViews.size(); a++) {
            FlippableView tmp = flippableViews.get(a);
            tmp.index = a;
        }

        // Only views from the removed slot onward are recomputed, and at most the current one
        // becomes active, unless paused.
        for (int a = position; a < flippableViews.size(); a++) {
            FlippableView v = flippableViews.get(a);
            FlipUtil.setPageActive(v, !paused && a == currentViewIndex);
        }
    }

    @Override
    public final void onFlipStart(final Direction direction) {
        // A flip past the first or last view is ignored without changing any state.
        if (((direction == Direction.NEXT && currentViewIndex >= flippableViews.size() - 1)) ||
                (direction == Direction.PREVIOUS && currentViewIndex == 0)) {
            Log.e("flipping", "flipWillComplete was called when we were already at the beginning or end. Ignoring");
            return;
        }

        boolean innerFlip = false;
        int which = 0;

        final FlippableView oldView = flippableViews.get(currentViewIndex);

        renderer.acquireGl("flipWillComplete");
        try {
            // A view with several inner pages flips within itself until it reaches its first or
            // last inner page; only then does the current view index move.
            if (oldView.pageContainer != null && oldView.pageContainer.getPageCount() > 1) {
                which = oldView.pageContainer.getCurrentPage();
                if (direction == Direction.NEXT && which < oldView.pageContainer.getPageCount() - 1) {
                    innerFlip = true;
                    which++;
                } else if (direction == Direction.PREVIOUS && which > 0) {
                    which--;
                    innerFlip = true;
                }
            }

            if (!innerFlip) {
                // Changed under the GL lock so the renderer never sees the index part-way through
                // a flip start.
                currentViewIndex += direction == Direction.NEXT ? 1 : -1;
            }
        } finally {
            renderer.releaseGl();
        }

        final FlippableView newView = flippableViews.get(currentViewIndex);

        if (innerFlip) {
            // Tells the container which inner page comes next; the switch itself happens later in
            // the queued runnable.
            oldView.pageContainer.setNextViewIndex(which);
        }

        final boolean innerFlipDone = innerFlip;
        final int innerPage = which;
        // Queued for the renderer, which runs it later; it either switches the inner page or swaps
        // which view is visible and focused, and in both cases marks the renderer as flipping.
        Runnable flip = new Runnable() {
            @Override
            public final void run() {
                if (innerFlipDone) {
                    oldView.pageContainer.setCurrentPage(innerPage);
                } else {
                    oldView.setVisible(false);
                    newView.setVisible(true);
                    newView.requestFocus();
                }
                renderer.wasFlipping = true;
            }
        };
        // The pending list is shared with the renderer, so adds happen under its monitor.
        synchronized(renderer.pendingRunnables)
        {
            renderer.pendingRunnables.add(flip);
        }
        glView.requestRender();

        // Touch is turned back on here, after the flip has been committed.
        touchEnabled = true;

        FlipUtil.notifyFlipStart(this, direction);
    }

    @Override
    protected final void finishFlip() {
        super.finishFlip();
        // Visibility is refreshed in a later post, after the base class has finished the flip.
        DisplayUtil.post(new Runnable() {
            @Override
            public final void run() {
                refreshPageVisibility();
            }
        });
    }

    @Override
    public final void onFlipEnd(Direction direction) {
        // displayCount only grows; it records the furthest view reached, counted from 1.
        displayCount = Math.max(displayCount, currentViewIndex + 1);

        // Worked example with 6 textures and stepSize 1: a first forward flip gives min(5, 2) = 2
        // and records NEXT; more forward flips give max(2, -1) = 2; a backward flip gives max(1,
        // 1) = 1 and records PREVIOUS; another backward flip gives min(4, 4) = 4, keeping four
        // textures behind and two ahead.
        if (lastDirection == direction) {
            // Repeated flips in the same direction shift the step by 3
            if (direction == Direction.NEXT) {
                stepSize = Math.max(2, stepSize - 3);
            } else {
                stepSize = Math.min(desiredTextureCount - 2, stepSize + 3);
            }
        } else {
            switch (direction) {
                case NEXT:
                    stepSize = Math.min(desiredTextureCount - 1, stepSize + 1);
                    break;
                case PREVIOUS:
                    stepSize = Math.max(1, stepSize - 1);
                    break;
                default:
                    break;
            }
            lastDirection = direction;
        }
        FlipUtil.notifyFlipEnd(this, direction);
    }

    public final View preparePage(int index) {
        if (index >= 0 && index < flippableViews.size()) {
            // Gives the first child of the page view, or null when the index is outside the list.
            return flippableViews.get(index).getChildAt(0);
        } else {
            return null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the base class runs, so a pending texture runnable resets its counter
        // instead of running a pass.
        attached = false;
        super.onDetachedFromWindow();
        renderer.acquireGl("clearTextures");
        try {
            // Every regular page is flagged for texture release, and a render is requested so the
            // renderer acts on the flags.
            for (int a = 0; a < flippableViews.size(); a++) {
                renderer.pageAt(a).textureQueued = true;
            }
            renderer.glView.requestRender();
        } finally {
            renderer.releaseGl();
        }

        // The listener is removed here so a detached container stops posting settleRunnable.
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
        // Any flip left over from before detaching is finished straight away.
        scheduleFinish();

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                // Checks for a settled page on every frame; returning true lets the frame draw.
                DisplayUtil.handler.post(settleRunnable);
                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Counters for one texture pass; a single instance is reset and reused, and only the skipped
     * and forward counts affect rescheduling.
     */
    final class TextureCounters {
        long startTime;
        long deadline;
        boolean deadlinePassed;
        int visibleCount;
        int pendingCount;
        int forwardCount;
        int forwardDoubleCount;
        int skippedCount;
        int clearedCount;
    }

    public final void scheduleTextureUpdate() {
        if (paused) {
            return;
        }
        // Waits at least 100 ms, and longer right after a resume: 50 ms after resuming the delay
        // is 350 - 50 = 300, while 1 s after it the floor of 100 applies.
        final int delay = (int) Math.max(350 - (System.currentTimeMillis() - resumeTime), 100L);
        if (pendingTextureUpdates.getAndIncrement() == 0) {
            DisplayUtil.handler.postDelayed(textureUpdateRunnable, delay);
        }
    }

    private void prepareTexture(int index, TextureCounters c) {
        // Indexes outside the list are ignored, so callers may pass neighbours past either end.
        if (index < 0 || index >= flippableViews.size()) {
            return;
        }
        FlipPage page = renderer.pageAt(index);
        FlippableView v = flippableViews.get(index);
        int distance;
        // Distance from the current page in either direction; the current page has distance 0.
        if (index > currentViewIndex) {
            distance = index - currentViewIndex;
        } else {
            distance = currentViewIndex - index;
        }
        // Pages further away wait longer: at distance 2, dirtyOffset is 160, so a texture cached
        // within 160 ms, or a page marked dirty within 310 ms, is too fresh to redo.
        final int cachedOffset = distance * 30;
        final int dirtyOffset = 100 + cachedOffset;

        final boolean dirtyAndTooEarly = v.dirty
                && c.startTime - v.dirtySince < (dirtyOffset + 150);
        final boolean cachedAndTooEarly = v.cached
                && c.startTime - v.cachedSince < dirtyOffset;

        // Any release flag on this page is cleared, since the page is inside the window.
        page.textureQueued = false;
        if (page.blank) {
            // A blank page with no texture is filled at once when it is the current page;
            // neighbours wait out the same delays and give way to the deadline.
            if (distance > 0 && (cachedAndTooEarly || (!v.cached && dirtyAndTooEarly))) {
                c.skippedCount++;
                return;
            }
            if (c.deadlinePassed) {
                // If there's not enough time to get the texture to the gpu, stick to what you have
                c.skippedCount++;
                return;
            }

            c.visibleCount++;
        } else if (!v.dirty) {
            // Page has good texture
            return;
        } else if (dirtyAndTooEarly) {
            c.forwardCount++;
            if (cachedAndTooEarly) {
                c.forwardDoubleCount++;
            }
            return;
        } else if (c.deadlinePassed) {
            c.skippedCount++;
            return;
        } else {
            c.pendingCount++;
        }

        DisplayUtil.trace("FlipTransitionViews:checkPageTexture");

        // A texture is only attached while no flip is running and none is pending anywhere;
        // otherwise the page counts as skipped and gets retried.
        if (runningFlips.get() == 0 && FlipUtil.pendingCount() == 0) {
            PageSource source = TextureCache.get(getContext(), cacheKey).sourceFor(v);
            if (source != null) {
                page.setSource(source);
                // With a fresh source, the view is neither dirty nor cached until it changes
                // again.
                v.cached = v.dirty = false;
            } else {
                c.skippedCount++;
            }
        } else {
            c.skippedCount++;
        }
        // The deadline is checked after each page, so the page that crosses it still finishes and
        // only later pages are skipped.
        if (!c.deadlinePassed) {
            c.deadlinePassed = System.currentTimeMillis() > c.deadline;
        }
    }

    @Override
    protected void onFlipSettled() {
        if (paused) {
            return;
        }
        System.currentTimeMillis();

        // Captured before the pass so requests that arrive during it can be detected at the end.
        final int oldCounter = pendingTextureUpdates.get();

        // Limit texture preparation to 12 ms
        final TextureCounters c = textureCounters;
        c.startTime = System.currentTimeMillis();
        c.deadline = c.startTime + 12L;
        // The reused counters are reset for this pass, with a 12 ms deadline.
        c.clearedCount = c.skippedCount = c.forwardDoubleCount = c.forwardCount = c.pendingCount = c.visibleCount = 0;
        c.deadlinePassed = false;
        final int s = flippableViews.size();

        if (hasManyFlips()) {
            // Don't bother queueing textures if user is flipping fast
            return;
        }

        // Get rid of textures beyond the visible range
        int textureRange = stepSize;

        // Behind
        final int nearestUnused = currentViewIndex - textureRange - 1;
        for (int a = nearestUnused; a >= 0; --a) {
            FlipPage page = renderer.pageAt(a);
            if (page.blank) {
                continue;
            }
            // Each page is flagged only once, so clearedCount counts new releases only.
            if (!page.textureQueued) {
                page.textureQueued = true;
                c.clearedCount++;
            }
        }
        // Ahead
        final int nearestAhead = currentViewIndex + desiredTextureCount - textureRange + 1;
        for (int a = nearestAhead; a < s; a++) {
            FlipPage page = renderer.pageAt(a);
            if (page.blank) {
                continue;
            }
            if (!page.textureQueued) {
                page.textureQueued = true;
                c.clearedCount++;
            }
        }

        if (runningFlips.get() > 0) {
            // Don't prepare textures while flips are running
            return;
        }

        TextureCache textures = TextureCache.get(getContext(), cacheKey);
        // tryAcquireGl does not wait, so if the cache is not ready or the lock is busy the pass is
        // retried in 50 ms.
        if (!textures.isReady() || !renderer.tryAcquireGl("checkTextures")) {
            // Call me again soon
            // No releasing gl, because we didn't get it
            DisplayUtil.postDelayed(50, textureUpdateRunnable);
            return;
        }

        try {
            // The current page goes first so it gets the time budget before any neighbour.
            prepareTexture(currentViewIndex, c);
            // Then go left and right
            final int range = Math.max(textureRange, desiredTextureCount - textureRange);
            for (int distance = 1; distance <= range; distance++) {
                if (distance <= desiredTextureCount - textureRange) {
                    prepareTexture(currentViewIndex + distance, c);
                }
                if (distance <= textureRange) {
                    prepareTexture(currentViewIndex - distance, c);
                }
            }

            // Another pass is posted in 50 ms when pages were skipped or deferred, or when the
            // counter moved during this pass; if it did not move, the swap resets it to zero so
            // the next request posts again.
            if (runningFlips.get() == 0 && ((c.skippedCount + c.forwardCount + c.forwardDoubleCount > 0)
                    || !pendingTextureUpdates.compareAndSet(oldCounter, 0))) {
                DisplayUtil.postDelayed(50, textureUpdateRunnable);
            }
        } finally {
            renderer.releaseGl();
        }
    }

    @Override
    protected final void onPageSwitched(int index) {
        final FlippableView v = flippableViews.get(index);
        // The page now shows its own content, so neither flag is left set.
        v.cached = false;
        v.dirty = false;
        super.onPageSwitched(index);
    }

    public synchronized void setCurrentViewIndex(final int n) {
        DisplayUtil.trace("setCurrentViewIndex");
        // The index is clamped to at most the last view; a changed value is logged and then used.
        final int clamped = Utils.clampInt(n, flippableViews.size() - 1);
        if (clamped != n) {
            Log.w("flipping", Format.format("Invalid index set in SetCurrentViewIndex (%s). Valid range = 0 - %s. Clamped to %s", n, flippableViews.size() - 1, clamped));
        }
        // Selecting the current view again changes nothing and sends no notice.
        if (clamped == currentViewIndex) {
            return;
        }

        // The new view is shown before the old one is hidden, and the old one is only touched when
        // its index is in range.
        flippableViews.get(clamped).setVisible(true);
        if (currentViewIndex >= 0 && currentViewIndex < flippableViews.size()) {
            flippableViews.get(currentViewIndex).setVisible(false);
        }
        currentViewIndex = clamped;

        // All pages before the new current one are laid flipped at 0, and it and every later page
        // unflipped at PI, so no half-turned page is left.
        for (int a = 0; a < clamped; a++) {
            renderer.pageAt(a).setAngle(0);
        }

        for (int a = clamped; a < flippableViews.size(); a++) {
            renderer.pageAt(a).setAngle((float) Math.PI);
        }

        refreshPageVisibility();

        FlipUtil.onViewChanged(this);
    }

    public final void refreshPageVisibility() {
        int size = flippableViews.size();
        // Walks from the last view down; only the current view is active, and none while paused.
        while(--size >= 0) {
            FlippableView v = flippableViews.get(size);
            FlipUtil.setPageActive(v, !paused && size == currentViewIndex);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.currentTimeMillis();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // The GL view is measured again only when the size it was given changes.
        if (glView.getMeasuredWidth() != MeasureSpec.getSize(widthMeasureSpec) ||
            glView.getMeasuredHeight() != MeasureSpec.getSize(heightMeasureSpec)) {
            glView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Each page view gets the container's own measure specs, so all pages share its size.
        for (View v : flippableViews) {
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        System.currentTimeMillis();
        super.onLayout(changed, l, t, r, b);

        // Page bounds are set under the GL lock because the renderer reads them.
        renderer.acquireGl("onLayout");
        try {
            int size = flippableViews.size();
            if (size > 0) {
                final int cw = r - l;
                final int ch = b - t;

                size = flippableViews.size();
                while(--size >= 0) {
                    flippableViews.get(size).layout(0, 0, cw, ch);
                    // The flip pages take the width, height and vertical values held by the base
                    // class, not the layout's size.
                    renderer.pageAt(size).setBounds(vertical, width, height, width, height);
                }

                // The bookends exist once any page has been added, so they are only resized when
                // the list is not empty.
                renderer.firstPage.setBounds(vertical, width, height, width, height);
                renderer.lastPage.setBounds(vertical, width, height, width, height);
            }
        } finally {
            renderer.releaseGl();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Drawing starts at the current view and wraps: with current 2 of 5 children, the order is
        // 2, 3, 4, 0, 1.
        return (currentViewIndex + i) % childCount;
    }

    @Override
    protected final FlipPage startFlipAt(Direction direction, float x, float y, boolean addPage) {

        // A new flip is refused only when the container is not ready and flips are still running.
        if (!isReadyToFlip() && runningFlips.get() > 0) {
            return null;
        }

        if (flippableViews.isEmpty()) {
            return null;
        }

        final FlippableView view = flippableViews.get(currentViewIndex);
        final PageContainer source = view.pageContainer;

        boolean recycledPage = false;
        int targetIndex = 0;
        boolean fakePageAdded = false;

        // For a view with several inner pages that is not at its edge, the neighbouring flip page
        // is reused to show the next or previous inner page, and the current view index stays the
        // same.
        if (source != null && source.getPageCount() > 1) {
            targetIndex = source.getCurrentPage();
            if (direction == Direction.NEXT && targetIndex < source.getPageCount() - 1) {
                targetIndex++;
                recycledPage = true;
            } else if (direction == Direction.PREVIOUS && targetIndex > 0) {
                targetIndex--;
                recycledPage = true;
            }

            if (recycledPage) {
                int textureIndex;
                switch (direction) {
                    case NEXT:
                        textureIndex = currentViewIndex + 1;
                        // On the last view there is no following page to draw the inner page on,
                        // so a placeholder view is appended.
                        if (textureIndex == flippableViews.size()) {
                            // Add a placeholder page to flip onto; it is removed once flips go idle
                            final View fakeView = new View(getContext());
                            fakeView.setTag("fake");
                            addFlippableView(fakeView);
                            fakePageAdded = true;
                        }
                        // The page before the current one is laid flat at 0 so it does not show
                        // during an inner flip.
                        renderer.pageAt(currentViewIndex - 1).setAngle(0);
                        break;
                    case PREVIOUS:
                        int nearestUsed = currentViewIndex - 1;
                        textureIndex = Math.max(0, nearestUsed);
                        // On the first view there is no page before it. The placeholder is
                        // inserted at 0, which moves the current view to index 1, and slot 0
                        // becomes the placeholder that receives the texture.
                        if (nearestUsed != textureIndex) {
                            // Add a placeholder page to flip onto; it is removed once flips go idle
                            final View fakeView = new View(getContext());
                            fakeView.setTag("fake");
                            addFlippableViewAt(0, new ViewPage(fakeView));
                            fakePageAdded = true;
                        }
                        renderer.pageAt(currentViewIndex).setAngle((float) Math.PI);
                        break;
                    default:
                        textureIndex = currentViewIndex - 1;
                        break;
                }

                // The texture page is bound straight to the chosen inner page of the current
                // container.
                if (textureIndex < flippableViews.size()) {
                    final FlipPage targetPage = renderer.pageAt(textureIndex);
                    PageSource pageSource = TextureCache.get(getContext(), cacheKey).newSource();
                    pageSource.bind(source, targetIndex);
                    targetPage.setSource(pageSource);
                    // Clearing both flags stops the texture pass from replacing the bound source,
                    // since it only redraws dirty pages.
                    flippableViews.get(textureIndex).cached = false;
                    flippableViews.get(textureIndex).dirty = false;
                }
            }
        }

        if (!recycledPage) {
            int index;
            switch (direction) {
                case NEXT:
                    index = currentViewIndex + 1;
                    break;
                case PREVIOUS:
                    index = currentViewIndex - 1;
                    break;
                default:
                    index = currentViewIndex - 1;
                    break;
            }
            final FlipPage targetPage = renderer.pageAt(index);
            // When the current view has several inner pages but is at its edge, the neighbour
            // view's flip page is rebound to that neighbour's current inner page.
            if (source != null && source.getPageCount() > 1 && index < flippableViews.size() && index >= 0) {
                final FlippableView v = flippableViews.get(index);
                // Don't flip onto the placeholder page
                if (v.getChild() != null && v.getChild().getTag() == "fake") {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    return null;
                }
                PageSource pageSource = TextureCache.get(getContext(), cacheKey).newSource();
                pageSource.bind(v.pageContainer, v.pageContainer.getCurrentPage());
                targetPage.setSource(pageSource);
                v.cached = false;
                v.dirty = false;
            }
        }
        final FlipPage result = super.startFlipAt(direction, x, y, addPage);

        if (fakePageAdded) {
            // Remove the placeholder page once flips go idle
            Observable flipsIdleEvents = FlipUtil.events().filter(new rx.functions.Func1() {
                @Override
                public final Object call(Object o) {
                    FlipUtil.FlipEvent flipEvent = (FlipUtil.FlipEvent) o;
                    return flipEvent.flipView == FlippingContainer.this && flipEvent.type == FlipUtil.Message.FLIPS_IDLE;
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());

            flipsIdleEvents.subscribe(new DefaultSubscriber() {
                @Override
                public void onNext(Object o) {
                    final View fakeView = findViewWithTag("fake");
                    // Removes the placeholder by its tag and then unsubscribes, so the cleanup
                    // runs once.
                    removeFlippableView(fakeView);
                    unsubscribe();
                }
            });
        }
        return result;
    }

    @Override
    protected int getDesiredNumberOfTextures() {
        // The texture window is six pages, split between behind and ahead by stepSize.
        return 6;
    }
}
