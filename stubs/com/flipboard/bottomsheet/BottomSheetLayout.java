// A stand-in for the maker's bottom sheet library (BottomSheetLayout), which is not fetched here.
// The layout holds the content view as its first child and shows a sheet view over it: the sheet
// slides up from the bottom to its peek height (or its full height), can be expanded, and slides
// out again when dismissed or when the dimmed area above it is tapped.
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {
    public enum State {
        HIDDEN,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    /** The state listener under the name some callers use. */
    public interface c {
        void a(State state);
    }

    private static final long ANIMATION_DURATION = 250;
    private static final int DIM_COLOR = Color.argb(150, 0, 0, 0);

    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private final List<c> shortStateListeners = new ArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final List<b> shortDismissedListeners = new ArrayList<>();

    private View sheetView;
    private View dimView;
    private a_2 viewTransformer;
    private a_2 defaultViewTransformer;
    private boolean shouldDimContentView = true;
    private float peekSheetTranslation;
    private float sheetTranslation;
    private State state = State.HIDDEN;
    private boolean dismissing;
    private ValueAnimator animator;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * How far the sheet is pulled up when it first shows. 0 (the default) or a value not below the
     * sheet's height opens it at full height.
     */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    /** The transformer used for sheets shown without one of their own; null for none. */
    public void setDefaultViewTransformer(a_2 defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void showWithSheetView(View sheet) {
        a(sheet, null);
    }

    public void showWithSheetView(View sheet, BaseViewTransformer transformer) {
        a(sheet, transformer);
    }

    /** Shows the sheet with the default transformer. */
    public void a(View sheet) {
        a(sheet, null);
    }

    /** Shows the sheet; a sheet already showing is replaced. */
    public void a(View sheet, a_2 transformer) {
        if (sheetView != null) {
            removeSheet();
        }
        dismissing = false;
        viewTransformer = transformer;
        sheetTranslation = 0;

        dimView = new View(getContext());
        dimView.setBackgroundColor(shouldDimContentView ? DIM_COLOR : Color.TRANSPARENT);
        dimView.setAlpha(0f);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup.LayoutParams given = sheet.getLayoutParams();
        LayoutParams params = given instanceof LayoutParams ? new LayoutParams((LayoutParams) given)
                : given != null ? new LayoutParams(given)
                : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (params.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        sheetView = sheet;
        // Below the bottom edge until it has a height to slide in with.
        sheet.setVisibility(INVISIBLE);
        addView(sheet, params);

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                final View shown = sheetView;
                if (shown != null && !dismissing) {
                    setSheetTranslation(0);
                    shown.setVisibility(VISIBLE);
                    float peek = peekedTranslation();
                    setState(peek < maxTranslation() ? State.PEEKED : State.EXPANDED);
                    animateTo(peek, null);
                }
                return true;
            }
        });
    }

    /** Expands the sheet to its full height. */
    public void a() {
        if (sheetView != null && !dismissing) {
            setState(State.EXPANDED);
            animateTo(maxTranslation(), null);
        }
    }

    /** Dismisses the sheet. */
    public void c() {
        dismissSheet();
    }

    public void dismissSheet() {
        if (sheetView == null || dismissing) {
            return;
        }
        dismissing = true;
        animateTo(0, new Runnable() {
            @Override
            public void run() {
                removeSheet();
            }
        });
    }

    /** Whether a sheet is showing. */
    public boolean d() {
        return state != State.HIDDEN;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    /** Adds a state listener. */
    public void a(c listener) {
        shortStateListeners.add(listener);
    }

    /** Removes a state listener. */
    public void b(c listener) {
        shortStateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    /** Adds a dismissed listener. */
    public void a(b listener) {
        shortDismissedListeners.add(listener);
    }

    /** Removes a dismissed listener. */
    public void b(b listener) {
        shortDismissedListeners.remove(listener);
    }

    /** The translation at which the sheet peeks: the peek translation, at most the full height. */
    float peekedTranslation() {
        float max = maxTranslation();
        return peekSheetTranslation > 0 && peekSheetTranslation < max ? peekSheetTranslation : max;
    }

    private float maxTranslation() {
        return sheetView != null ? sheetView.getHeight() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView != null) {
            sheetView.setTranslationY(sheetView.getHeight() - sheetTranslation);
        }
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        float max = maxTranslation();
        if (sheetView != null) {
            sheetView.setTranslationY(max - translation);
        }
        if (dimView != null) {
            dimView.setAlpha(max > 0 ? translation / max : 0f);
        }
        a_2 transformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        View content = getContentView();
        if (transformer != null && content != null) {
            transformer.a(translation, max, this, content);
        }
    }

    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != dimView && child != sheetView) {
                return child;
            }
        }
        return null;
    }

    private void animateTo(float target, final Runnable endAction) {
        if (animator != null) {
            animator.cancel();
        }
        final ValueAnimator anim = ValueAnimator.ofFloat(sheetTranslation, target);
        anim.setDuration(ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == anim) {
                    animator = null;
                }
                if (!canceled && endAction != null) {
                    endAction.run();
                }
            }
        });
        animator = anim;
        anim.start();
    }

    /** Takes the sheet and the dimmed area away at once and tells the listeners. */
    private void removeSheet() {
        if (animator != null) {
            animator.cancel();
        }
        View sheet = sheetView;
        setSheetTranslation(0);
        removeView(dimView);
        removeView(sheet);
        dimView = null;
        sheetView = null;
        viewTransformer = null;
        dismissing = false;
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
        for (b listener : new ArrayList<>(shortDismissedListeners)) {
            listener.a(this);
        }
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onSheetStateChanged(newState);
        }
        for (c listener : new ArrayList<>(shortStateListeners)) {
            listener.a(newState);
        }
    }
}
