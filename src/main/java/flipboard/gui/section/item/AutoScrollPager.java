/*
 * Shows config sections as a looping carousel that advances by itself. setCardSections wraps the
 * list with a copy of the last section in front and a copy of the first section at the end. When a
 * scroll settles on either copy, the page-change listener jumps without animation to the matching
 * real page, so the loop has no visible seam. A posted runnable advances currentPage every 5
 * seconds, and the attach, detach and touch callbacks start and stop it. The constructor swaps
 * ViewPager's private scroller for one that makes every scroll take three times as long.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import flipboard.gui.CardSectionAdapter;
import flipboard.model.ConfigSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class AutoScrollPager extends ViewPager {

    /**
     * Page the auto-scroll runnable advances from. It starts at 1, the first real section, because
     * index 0 holds the copy of the last section.
     */
    int currentPage = 1;
    /**
     * Adapter count including the two copies. It stays 0 until setCardSections runs, which keeps
     * startAutoScroll from posting anything before then.
     */
    int pageCount;

    public AutoScrollPager(Context context) {
        super(context);

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int position) {
                // Acts only once the scroll has come to rest (state 0). With 3 sections the pages
                // are [s2, s0, s1, s2, s0] and lastPage is 3: resting on 0 jumps to 3, resting on
                // 4 jumps to 1, and any other page is just recorded.
                if (position == 0) {
                    int nowPage = getCurrentItem();
                    int lastPage = pageCount - 2;
                    if (nowPage == 0) {
                        setCurrentItem(lastPage, false);
                        currentPage = lastPage;

                    } else if (nowPage > lastPage) {
                        setCurrentItem(1, false);
                        currentPage = 1;

                    } else {
                        currentPage = getCurrentItem();
                    }
                }
            }

            @Override
            public final void onPageScrolled(int position, float offset, int offsetPixels) {
                // no-op
            }

            @Override
            public final void onPageSelected(int state) {
                // no-op
            }
        });

        // Stretch the page scroll animation by swapping in a slower scroller
        try {
            // Reaches ViewPager's private scroller and interpolator by reflection. If either field
            // is missing, the exception is only printed and the default scroller stays in place.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");

            interpolatorField.setAccessible(true);

            // Reuses ViewPager's static interpolator, read with a null target because the field is
            // static, so only the timing changes and not the easing curve.
            DurationScaleScroller scroller = new DurationScaleScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scroller.durationScale = 3.0;
            scrollerField.set(this, scroller);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public final void setCardSections(List<ConfigSection> sectionList) {
        // Needs at least one section, since get(0) on an empty list throws. The last section is
        // inserted at index 0 after the first is appended, giving N + 2 pages.
        List<ConfigSection> sections = new ArrayList<>(sectionList.size() + 2);
        sections.addAll(sectionList);
        sections.add(sectionList.get(0));
        sections.add(0, sectionList.get(sectionList.size() - 1));

        setAdapter(new CardSectionAdapter(getContext(), sections));
        pageCount = getAdapter().getCount();
    }

    public static final class DurationScaleScroller extends Scroller {

        double durationScale = 1;

        public DurationScaleScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // With durationScale 3.0, a requested 200 ms scroll runs for 600 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
        }
    }

    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public final void run() {
            // This step can land on the trailing copy of the first section; the listener resets to
            // page 1 once that scroll is idle.
            currentPage++;
            setCurrentItem(currentPage, true);
            postDelayed(this, 5000);
        }
    };

    public final void startAutoScroll(long initialDelay) {
        // Clears any pending run first, so repeated calls never queue two runnables.
        stopAutoScroll();
        if (pageCount > 0) {
            // Moves the pager back to currentPage before the first delayed step.
            setCurrentItem(currentPage);
            postDelayed(autoScrollRunnable, initialDelay);
        }
    }

    public final void stopAutoScroll() {
        removeCallbacks(autoScrollRunnable);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll(2000);
    }

    @Override
    public final void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        stopAutoScroll();
    }

    @Override
    public final void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        startAutoScroll(2000);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Touching down or dragging pauses auto-scrolling. Lifting or cancelling resumes it
            // after a longer 5-second delay.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                stopAutoScroll();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startAutoScroll(5000);
                break;
        }
        // The event still reaches ViewPager, so manual swiping works as usual.
        return super.onTouchEvent(ev);
    }
}
