/*
 * Shows one image scaled so its height fills this view, and moves it sideways by changing the
 * child's translationX. setImage loads a bitmap asynchronously and then asks for a new layout.
 * That layout runs onMeasure, which computes the scale and the pan limit maxTranslation.
 * animateToEnd, panBy and stopAnimation then move or stop the child between translation 0 and that
 * limit. atEnd is shared between the animation listener and panBy; it records whether the limit
 * was reached and stops repeat animations.
 */
package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import flipboard.model.Image;
import flipboard.resources.AppResources;
import flipboard.toolbox.ErrorSubscriber;
import flipboard.util.ImageManager;

import rx.android.schedulers.AndroidSchedulers;

/**
 * A view group that holds an ImageView and pans it horizontally across its bounds.
 */
public class PanningImageView extends MarginViewGroup {

    /**
     * The only child; laid out at the origin and scaled in onMeasure.
     */
    ImageView imageView;
    /**
     * Time in milliseconds for a full pan from 0 to maxTranslation; read from android:duration,
     * and left at 0 when no attributes are given.
     */
    int duration;
    /**
     * translationX at which the scaled image's right edge meets this view's right edge; for a 400
     * px wide view and a 1000 px scaled image it is -600. Recomputed on every measure.
     */
    float maxTranslation;
    /**
     * True once the child sits at maxTranslation; while true, animateToEnd does nothing.
     */
    boolean atEnd = false;
    /**
     * URL of the last image whose fetch completed, compared case-insensitively to skip fetching
     * the same image again.
     */
    String lastImageUrl = "";

    public PanningImageView(Context context) {
        super(context);
        setup(context, null);
    }

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public PanningImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanningImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        imageView = new ImageView(context);
        // A top-left pivot makes the scale set in onMeasure grow right and down from the origin
        // where onLayout places the child.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        // anchor top left
        addView(imageView);
        if (attrs != null) {
            // Reads the src drawable, duration and hardware-layer flag, then recycles the
            // TypedArray; it must not be used after recycle.
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.PanningImageView);
            Drawable background = a.getDrawable(AppResources.Styleable.PanningImageView_android_src);
            int duration = a.getInt(AppResources.Styleable.PanningImageView_android_duration, 0);
            boolean useLayer = a.getBoolean(AppResources.Styleable.PanningImageView_useHardwareLayer, false);
            a.recycle();
            this.duration = duration;
            if (background != null) {
                imageView.setImageDrawable(background);
            }
            if (useLayer) {
                // A hardware layer lets translation changes be composited without redrawing the
                // bitmap each frame.
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    /**
     * Set the image to display.
     */
    public void setImage(final Image image) {
        // A null image is ignored and the current picture stays.
        if (image == null) {
            return;
        }
        // lastImageUrl changes only in onCompleted, so a second call with the same image before
        // the first fetch finishes starts another fetch.
        if (lastImageUrl == null || !lastImageUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) {
            // Results come back on the main thread because the callbacks touch views; errors go to
            // ErrorSubscriber.
            ImageManager.with(getContext()).withImage(image).fetchOriginal().observeOn(AndroidSchedulers.mainThread()).subscribe(new ErrorSubscriber() {
                @Override
                public final void onNext(Object o) {
                    Bitmap bitmap = (Bitmap) o;
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public final void onCompleted() {
                    lastImageUrl = image.getLargestAvailableUrl();
                    // The new bitmap has a different intrinsic size, so a layout pass is needed to
                    // recompute the scale and maxTranslation.
                    requestLayout();
                }

            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = imageView.getDrawable();
        // Takes the spec sizes whatever their mode; this view never sizes itself to its content.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        int width, height;

        // With no drawable, the child gets this view's own size, which gives a scale of 1 and a
        // maxTranslation of 0.
        if (drawable == null) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        } else {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        }

        // The child is measured at the bitmap's unscaled size; fitting is done with setScale, not
        // through measurement.
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // For a 400x300 view and a 1000x300 bitmap, the scale is 1, the scaled width is 1000, the
        // overflow is 600 and maxTranslation is -600.
        float heightScale = (float) getMeasuredHeight() / (float) imageView.getMeasuredHeight();
        imageView.setScaleX(heightScale);
        imageView.setScaleY(heightScale);

        float scaledWidth = imageView.getMeasuredWidth() * heightScale;
        float overflowWidth = scaledWidth - getMeasuredWidth();
        maxTranslation = -overflowWidth;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Placed at its unscaled measured size; the visible size comes from the scale around the
        // top-left pivot.
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    public final void animateToEnd() {
        // Skipped once the end has been reached or while no image is set.
        if (!atEnd && imageView.getDrawable() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    float currentTranslationX = imageView.getTranslationX();
                    // The duration is proportional to the distance left: with duration 10000,
                    // maxTranslation -600 and current -150, it is 10000 * (-450) / (-600) = 7500
                    // ms.
                    long future = (long) (duration * (maxTranslation - currentTranslationX) / maxTranslation);
                    imageView.animate().translationX(maxTranslation).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(future).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A cancelled animation stops short of maxTranslation, so atEnd stays
                            // false and a later animateToEnd resumes.
                            if (imageView.getTranslationX() == maxTranslation) {
                                atEnd = true;
                            }
                        }
                    });
                }
            });
        }
    }

    public final void stopAnimation() {
        // Leaves the child at whatever translation it had reached.
        imageView.animate().cancel();
    }

    /**
     * A positive offset moves the image left toward maxTranslation, and a negative one moves it
     * right toward 0; the result is clamped to that range.
     */
    public final void panBy(int offset) {
        float currentTranslation = imageView.getTranslationX();
        // For example, current -100 and offset 50 give -150.
        float newTranslation = currentTranslation - offset;

        // With a positive offset and the child already at or past the limit, only atEnd is set.
        // With a negative offset and the child at or right of 0, nothing changes.
        if (offset > 0) {
            // panning left manually right
            if (currentTranslation > maxTranslation) {
                if (newTranslation < maxTranslation) {
                    imageView.setTranslationX(maxTranslation);
                    atEnd = true;
                } else {
                    imageView.setTranslationX(newTranslation);
                    atEnd = false;
                }
            } else {
                atEnd = true;
            }
        } else if (currentTranslation < 0) {
            // panning right manually left
            if (newTranslation > 0) {
                // Clamped at 0 so the image's left edge never leaves this view's left edge.
                imageView.setTranslationX(0);
                atEnd = false;
            } else {
                imageView.setTranslationX(newTranslation);
                atEnd = false;
            }
        }
    }
}
