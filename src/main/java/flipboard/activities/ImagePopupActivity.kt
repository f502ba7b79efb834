/*
 * Shows one image full-screen by growing it out of the on-screen rectangle it was launched from,
 * and shrinking it back there on dismissal. The activity reads the URL, rectangle and colour from
 * its intent and waits for the first pre-draw so the root has a size. It then adds a
 * PopupViewContainer and loads the original bitmap, and the container animates in once the bitmap
 * arrives. The container handles all gestures (pinch, drag, swipe-to-dismiss and taps) and reports
 * SHOWING, WILL_DISMISS and DISMISSED through onDismissListener, which the activity uses to fade
 * its chrome and finally to remove the popup and finish. Device turns are followed by rotating the
 * image rather than the screen.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ScaleGestureDetectorCompat
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import flipboard.resources.AppResources
import flipboard.gui.FLMediaView
import flipboard.gui.HomeCarouselItem
import flipboard.gui.findView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.SimpleSubscriber
import flipboard.util.ImageManager
import flipboard.util.isImageSaveAllowed
import flipboard.util.ImageSaver
import java.util.concurrent.TimeUnit

class ImagePopupActivity : FlipboardActivity() {
    /**
     * Source rectangle read from the intent; the popup's entrance starts here and its exit ends
     * here, and backgroundColor is painted over it while the popup is up.
     */
    lateinit var imgRect: Rect
    lateinit var imgUrl: String
    /**
     * Used both as the image view's background and for the rectangle drawn over the source
     * position; -1 when the extra is missing.
     */
    var backgroundColor: Int = 0

    val root by findView<ViewGroup>(AppResources.IdRes.popup_root)
    private val downloadButton by findView<View>(AppResources.IdRes.download_button)
    val chrome by findView<ViewGroup>(AppResources.IdRes.chrome)
    /**
     * Set once the root has been laid out and cleared on DISMISSED, so it is null before the first
     * pre-draw and after dismissal.
     */
    var popupContainer: PopupViewContainer? = null
    /**
     * Orientation captured at creation and re-requested by updateOrientation.
     */
    private var originalOrientation = 0
    private lateinit var feedItem: FeedItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the activity is already finishing after super.onCreate, no layout is inflated and
        // no extra is read.
        if (isFinishing()) {
            return
        }

        setContentView(AppResources.LayoutRes.activity_image_popup)
        originalOrientation = DisplayUtil.getScreenOrientation(this);
        // Together with updateOrientation, this keeps the screen at the orientation seen here; the
        // popup follows device turns by rotating the image itself.
        mAllowOrientationChange = false

        imgUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        imgRect = intent.getParcelableExtra(EXTRA_IMAGE_RECT)
        backgroundColor = intent.getIntExtra(EXTRA_BACKGROUND_COLOR, -1)

        //construct a fake FeedItem picture for saving
        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        // The item exists so the saving helpers have something to act on; it carries only the
        // image URL and the source URL.
        feedItem = FeedItem("synthetic-client-unknown-item-type")
        feedItem.setImage(Image(null, null, imgUrl))
        feedItem.sourceURL = sourceUrl

        // Whether saving is permitted decides if the download button is wired or hidden
        // altogether.
        if (feedItem.isImageSaveAllowed()) {
            downloadButton.setOnClickListener {
                ImageSaver.saveImageWithPermission(this, feedItem, null)
            }
        } else {
            downloadButton.visibility = View.GONE
        }

        // PopupViewContainer reads the root's width and height in its constructor, so it must not
        // be built before layout; a pre-draw listener runs after the first measure and layout
        // pass.
        root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing the listener first makes this run once; otherwise every later frame
                // would add another popup and start another image load.
                root.viewTreeObserver.removeOnPreDrawListener(this)

                val activity = this@ImagePopupActivity
                val imageView = FLMediaView(activity)
                imageView.setBackgroundColor(backgroundColor)

                val wm = activity.windowManager
                val display = wm.defaultDisplay
                val rotation: Int
                // Converts the display's Surface constant to degrees; the container subtracts this
                // from the device angle so sensor readings count from how the screen was already
                // turned.
                when (display.rotation) {
                    Surface.ROTATION_90 -> {
                        rotation = 90
                    }
                    Surface.ROTATION_180 -> {
                        rotation = 180
                    }
                    Surface.ROTATION_270 -> {
                        rotation = 270
                    }
                    else -> {
                        rotation = 0
                    }
                }

                // The container computes its start translation and fill scale from root's current
                // size and imgRect, and keeps the image invisible until animateIn.
                popupContainer = PopupViewContainer(root, imageView,
                        imgRect, backgroundColor, rotation)
                root.addView(popupContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                popupContainer?.let {
                    // DISMISSED removes the popup and finishes with no window transition, because
                    // the shrink-back animation has already returned the image to its source
                    // position; WILL_DISMISS and SHOWING fade the chrome out and in over 150 ms.
                    it.onDismissListener = { popup, state ->
                        when (state) {
                            PopupViewContainer.State.DISMISSED -> {
                                root.removeView(popup)
                                activity.popupContainer = null
                                finish()
                                overridePendingTransition(0, 0)
                            }
                            PopupViewContainer.State.WILL_DISMISS -> {
                                activity.chrome.animate().setDuration(150).alpha(0f)
                            }
                            PopupViewContainer.State.SHOWING -> {
                                activity.chrome.animate().setDuration(150).alpha(1f)
                            }
                        }
                    }
                }


                // Loads the full-size bitmap with a five-second timeout; on error the activity
                // just finishes, and nothing has been shown because the image view is still
                // invisible.
                ImageManager.with(imageView.context)
                        .withUrl(imgUrl)
                        .fetchOriginal()
                        .timeout(5, TimeUnit.SECONDS)
                        .applySchedulers()
                        .doOnError {
                            activity.finish()
                        }
                        .doOnNext { bitmap ->

                            imageView.setBitmap(bitmap)
                            // The entrance starts only after the bitmap is set, so the image never
                            // grows in empty; if the popup has already been cleared, this does
                            // nothing.
                            activity.popupContainer?.animateIn()
                        }
                        .subscribe(SimpleSubscriber())

                // Returning true lets the current frame draw.
                return true
            }
        })

        // Chrome starts transparent and is faded in by the SHOWING callback once the entrance
        // ends.
        chrome.alpha = 0f;
        // Hides the status and navigation bars, lays content out behind them and keeps them hidden
        // in immersive mode.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun updateOrientation() {
        // Re-requests the orientation captured in onCreate, so the activity does not relayout when
        // the device turns.
        setRequestedOrientation(originalOrientation)
    }

    override fun onBackPressed() {
        // Back plays the shrink-back animation only while the popup is fully shown and idle; in
        // every other state, including mid-animation or before the bitmap has loaded, it falls
        // through to the default handling.
        if (popupContainer?.showing ?: false && !(popupContainer?.animating ?: false)) {
            popupContainer?.animateOut()
        } else {
            super.onBackPressed()
        }
    }

    override fun getScreenName(): String = "view_image"

    /**
     * Full-screen FrameLayout holding a black dim layer and the image view, which is centred and
     * sized to imageRect and moved only through translation, scale and rotation. Its resting pose
     * is zero translation at targetScale and targetRotation, while initialTranslationX/Y put the
     * view back over the source rectangle. Touches reach the gesture listeners only while it is
     * showing and not animating.
     */
    @SuppressLint("ViewConstructor")
    class PopupViewContainer(parent: ViewGroup, val view: View,
                             private val imageRect: Rect, backgroundColor: Int,
                             initialRotation: Int) : FrameLayout(view.context) {

        val parentView: View = parent
        /**
         * Five times the system touch slop; swipe and drag both need movement beyond this before
         * they take over.
         */
        val touchSlop: Float
        private val backgroundPaint: Paint
        val dimView = View(context)
        /**
         * showing becomes true at the end of animateIn and false at the end of animateOut;
         * animating covers each running entrance or exit.
         */
        var showing = false
        var animating = false
        /**
         * Receives this container and the state; the activity fades chrome with it and removes the
         * popup on DISMISSED.
         */
        var onDismissListener: ((View, State) -> Unit)? = null
        private val initialTranslationX: Float
        private val initialTranslationY: Float
        /**
         * Scale at which the image fills the container along one axis while keeping its aspect
         * ratio; the pinch limit (four times), the double-tap zoom (two times) and the swipe check
         * are all relative to it.
         */
        var targetScale: Float
        private var targetRotation = 0f
        private val aspectRatio: Float

        private val touchListener: View.OnTouchListener
        private val orientationListener: OrientationEventListener
        /**
         * The latest orientation readings, at most ten, used to ignore brief wobbles before
         * rotating.
         */
        private val rotationHistory = ArrayList<Float>()

        enum class State {
            SHOWING, DISMISSED, WILL_DISMISS
        }

        init {
            dimView.setBackgroundColor(Color.BLACK)
            dimView.alpha = 0f
            addView(dimView)

            // The view's own size stays imageRect's size throughout and every zoom is scale on top
            // of it, so view.width and view.height in later maths are the unscaled source size.
            val layoutParams = LayoutParams(imageRect.width(), imageRect.height())
            layoutParams.gravity = Gravity.CENTER
            addView(view, layoutParams)

            val parentHalfWidth = parentView.width / 2
            val parentHalfHeight = parentView.height / 2

            // Gravity CENTER puts the view's centre at the parent's centre, and this offset moves
            // it back over imageRect. Example: with a parent 1080 wide and a rect at left 100 with
            // width 400, 100 − (540 − 200) = −240, and the centred left edge at 340 shifted by
            // −240 lands at 100.
            initialTranslationX = imageRect.left - (parentHalfWidth - imageRect.width() / 2f)
            initialTranslationY = imageRect.top - (parentHalfHeight - imageRect.height() / 2f)

            view.translationX = initialTranslationX
            view.translationY = initialTranslationY
            view.visibility = View.INVISIBLE

            aspectRatio = imageRect.height().toFloat() / imageRect.width()

            // Whichever side would overflow first decides the scale. Example: a 400×300 rect
            // (ratio 0.75) in a 1080×1920 parent gives 0.75 × 1080 = 810 < 1920, so targetScale =
            // 1080 / 400 = 2.7.
            if (aspectRatio * parentView.width < parentView.height) {
                // aspect fill width
                targetScale = parentView.width.toFloat() / imageRect.width()
            } else {
                // aspect fill height
                targetScale = parentView.height.toFloat() / imageRect.height()
            }

            backgroundPaint = Paint()
            backgroundPaint.setColor(backgroundColor)

            // FrameLayout skips onDraw by default; this turns it on for the background rectangle.
            setWillNotDraw(false)

            val vc = ViewConfiguration.get(context)
            touchSlop = 5 * vc.scaledTouchSlop.toFloat()
            // The four listeners are handed to HomeCarouselItem, which onTouchEvent feeds with
            // each event; the listeners share the view's scale and translation through this
            // container.
            touchListener = HomeCarouselItem(
                    ScaleListener(),
                    DragListener(),
                    SwipeListener(),
                    GestureListener()
            )

            orientationListener = object : OrientationEventListener(context) {
                override fun onOrientationChanged(orientation: Int) {
                    // Snaps the sensor angle to the nearest quarter turn: 80 rounds to 90, 300 to
                    // 270, and the unknown reading of −1 to 0.
                    val deviceRotation = Math.round(orientation / 90f) * 90

                    // Kotlin's % keeps the sign of the dividend, so this is a multiple of 90
                    // between −270 and 0, which the branch below folds into −180…180. Example:
                    // device 270 with initialRotation 0 gives −270, which is folded to 90.
                    var rotation = (-deviceRotation - initialRotation) % 360

                    // ensure that the shortest rotation is used
                    if (rotation > 180) {
                        rotation -= 360
                    } else if (rotation < -180) {
                        rotation += 360
                    }
                    // This calls the overridden setRotation below, not View's, so the container
                    // itself never turns; only the image view rotates, through animateIn.
                    setRotation(rotation.toFloat())
                }
            }
        }

        /**
         * Commits a new rotation only when it matches every stored reading (up to the last ten).
         * It then recomputes targetScale for the turned image and re-runs animateIn to rotate and
         * rescale it.
         */
        override fun setRotation(rotation: Float) {
            rotationHistory.add(rotation)
            val size = rotationHistory.size
            if (size > 10) {
                rotationHistory.removeAt(0)
            }
            if (targetRotation != rotation && rotationHistory.all { i -> i == rotation }) {
                targetRotation = rotation
                // Swap the parent's dimensions when turned by a quarter
                if (targetRotation % 180f == 0f) {
                    if (aspectRatio * parentView.width < parentView.height) {
                        // aspect fill width
                        targetScale = parentView.width.toFloat() / imageRect.width()
                    } else {
                        // aspect fill height
                        targetScale = parentView.height.toFloat() / imageRect.height()
                    }
                } else {
                    if (aspectRatio * parentView.height < parentView.width) {
                        // aspect fill width
                        targetScale = parentView.height.toFloat() / imageRect.width()
                    } else {
                        // aspect fill height
                        targetScale = parentView.width.toFloat() / imageRect.height()
                    }
                }
                animateIn()
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Paints the source rectangle in backgroundColor, covering the spot the image came
            // from while the popup is up or moving.
            if (showing || animating) {
                canvas.drawRect(imageRect, backgroundPaint)
            }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Stops sensor callbacks once detached, since animateIn can enable the listener.
            orientationListener.disable()
        }

        /**
         * Every property animates from its current value, so this serves the first entrance as
         * well as snapping back after a rotation or an abandoned swipe. Completion is keyed to
         * SCALE_Y, which starts last and has the same 500 ms duration as the rest.
         */
        fun animateIn() {
            view.visibility = View.VISIBLE
            val density = resources.displayMetrics.density
            animating = true
            startAnimation(ObjectAnimator.ofFloat(dimView, View.ALPHA, 1f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lifts the image by 33 dp of elevation on API 21 and above, where TRANSLATION_Z
                // exists.
                startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 33 * density))
            }
            startAnimation(ObjectAnimator.ofFloat(view, View.ROTATION, targetRotation))
            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f))
            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f))
            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale)).addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    showing = true
                    animating = false
                    onDismissListener?.invoke(this@PopupViewContainer, State.SHOWING);
                }
            })

            // The listener is enabled only while attached, matching the disable in
            // onDetachedFromWindow.
            if (isAttachedToWindow) orientationListener.enable();
        }

        /**
         * Reverses animateIn back to the source rectangle: no rotation, scale 1 and the initial
         * translation. WILL_DISMISS is sent before anything moves, so the chrome fades out in
         * step.
         */
        fun animateOut() {
            onDismissListener?.invoke(this@PopupViewContainer, State.WILL_DISMISS)
            animating = true
            startAnimation(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0f))
            }
            startAnimation(ObjectAnimator.ofFloat(view, View.ROTATION, 0f))
            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f))
            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f))
            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, initialTranslationX))
            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, initialTranslationY)).addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Hiding the view and clearing both flags before DISMISSED means the listener
                    // sees the container fully closed.
                    view.visibility = View.INVISIBLE
                    animating = false
                    showing = false
                    onDismissListener?.invoke(this@PopupViewContainer, State.DISMISSED);
                }
            })

            // Disabled at the start, so a device turn during the exit cannot trigger animateIn
            // through setRotation.
            orientationListener.disable();
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Returning true claims the gesture stream; while hidden or animating, touches are
            // refused.
            if (showing && !animating) {
                touchListener.onTouch(this, event)
                return true
            }
            return false
        }

        /**
         * Keeps the translation within the range where the scaled image still covers the
         * container, but lets it go past with a fifth of the overshoot as resistance. Example:
         * with a maximum offset of 100, a requested 150 becomes 110. When the scaled image is
         * smaller than the container on an axis, the range on that axis is just 0.
         */
        fun translateClamped(translationX: Float, translationY: Float) {
            // Example: a view 400 wide at scale 5.4 is 2160 wide, so in a 1080 container it can
            // move 540 either way before its edges come inside.
            val maxHorizontalOffset = Math.max(0f, (view.width * view.scaleX - width) / 2f)
            val minHorizontalOffset = -maxHorizontalOffset
            val maxVerticalOffset = Math.max(0f, (view.height * view.scaleY - height) / 2f)
            val minVerticalOffset = -maxVerticalOffset
            var tx = translationX
            var ty = translationY
            if (tx > maxHorizontalOffset) {
                tx = (tx - maxHorizontalOffset) / 5f + maxHorizontalOffset
            } else if (tx < minHorizontalOffset) {
                tx = minHorizontalOffset - (minHorizontalOffset - tx) / 5f
            }
            if (ty > maxVerticalOffset) {
                ty = (ty - maxVerticalOffset) / 5f + maxVerticalOffset
            } else if (ty < minVerticalOffset) {
                ty = minVerticalOffset - (minVerticalOffset - ty) / 5f
            }
            view.translationX = tx
            view.translationY = ty
        }

        /**
         * Animates any axis left outside those bounds back to the nearest edge, undoing the
         * overshoot that translateClamped allowed during a drag or pinch.
         */
        fun snapToBounds() {
            val maxHorizontalOffset = Math.max(0f, (view.width * view.scaleX - width) / 2f)
            val minHorizontalOffset = -maxHorizontalOffset
            val maxVerticalOffset = Math.max(0f, (view.height * view.scaleY - height) / 2f)
            val minVerticalOffset = -maxVerticalOffset

            if (view.translationX > maxHorizontalOffset) {
                startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, maxHorizontalOffset))
            } else if (view.translationX < minHorizontalOffset) {
                startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, minHorizontalOffset))
            }

            if (view.translationY > maxVerticalOffset) {
                startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, maxVerticalOffset))
            } else if (view.translationY < minVerticalOffset) {
                startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, minVerticalOffset))
            }
        }

        /**
         * Intercepting every event keeps the image view from taking touches, so all of them arrive
         * at onTouchEvent.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            return true
        }

        /**
         * Swipe to dismiss, usable only while the image sits at targetScale. Once the finger moves
         * past touchSlop, the image shrinks to 90 % and follows the finger. On release it closes
         * if it moved more than 50 dp on either axis, and otherwise springs back through
         * animateIn.
         */
        private inner class SwipeListener : View.OnTouchListener {

            private var startY: Float = 0.toFloat()
            private var startX: Float = 0.toFloat()
            private var swiping: Boolean = false
            private val swipeThreshold: Float

            init {
                swipeThreshold = 50 * resources.displayMetrics.density
            }

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startY = event.y
                    startX = event.x
                }
                var dX = event.x - startX
                var dY = event.y - startY
                val scaleX = view.scaleX
                // Equality with targetScale holds only while no zoom is applied; a swipe already
                // in progress continues whatever the scale.
                if (swiping || scaleX == targetScale) {
                    val wasSwiping = swiping
                    if (!swiping) {
                        swiping = Math.abs(dX) > touchSlop || Math.abs(dY) > touchSlop
                    }
                    if (swiping) {
                        // Rebasing the start point at the moment the swipe begins stops the image
                        // jumping by the slop distance already travelled.
                        if (!wasSwiping) {
                            startX = event.x
                            startY = event.y
                            dX = 0f
                            dY = 0f
                            onDismissListener?.invoke(this@PopupViewContainer, State.WILL_DISMISS);
                            // Below API 21 the dim layer fades only to 0.1 rather than fully out.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                startAnimation(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f))
                            } else {
                                startAnimation(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0.1f))
                            }
                            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale * 0.9f))
                            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale * 0.9f))
                        }
                        if (event.action == MotionEvent.ACTION_UP) {
                            swiping = false
                            if (Math.abs(dX) > swipeThreshold || Math.abs(dY) > swipeThreshold) {
                                animateOut()
                            } else {
                                animateIn()
                            }
                        } else if (event.action == MotionEvent.ACTION_CANCEL) {
                            swiping = false
                            animateIn()
                        } else {
                            view.translationX = dX
                            view.translationY = dY
                        }
                    }
                }
                return swiping
            }
        }

        /**
         * A single tap closes the popup; a double tap toggles between targetScale and twice that.
         */
        private inner class GestureListener : View.OnTouchListener {
            private val gestureDetector: GestureDetector

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(event)
            }

            init {
                gestureDetector = GestureDetector(context, TapListener())
            }

            val zoomedInScale: Float
                get() = targetScale * 2f

            inner class TapListener : GestureDetector.SimpleOnGestureListener() {

                /**
                 * GestureDetector confirms a single tap only once a double tap is ruled out, so
                 * the first tap of a double tap does not close the popup.
                 */
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    animateOut()
                    return true
                }

                /**
                 * Acts only on the second tap's ACTION_UP; the other events of the double tap are
                 * left unhandled.
                 */
                override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                    if (e.action == MotionEvent.ACTION_UP) {
                        if (view.scaleX > targetScale) {
                            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
                            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale))
                            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f))
                            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f))
                        } else {

                            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_X, zoomedInScale))
                            startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_Y, zoomedInScale))

                            val maxHorizontalOffset = Math.max(0f, (view.width * zoomedInScale - width) / 2f)
                            val maxVerticalOffset = Math.max(0f, (view.height * zoomedInScale - height) / 2f)

                            // Shifts the image against the tap's offset from the centre, clamped
                            // to the zoomed bounds. Example: in a parent 1080 wide, a tap at x 900
                            // on a 400-wide view zoomed to 5.4 gives 540 − 900 = −360, which lies
                            // inside ±540, so tx is −360.
                            val tx = Math.min(Math.max(parentView.width / 2 - e.x, -maxHorizontalOffset), maxHorizontalOffset)
                            val ty = Math.min(Math.max(parentView.height / 2 - e.y, -maxVerticalOffset), maxVerticalOffset)
                            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, tx))
                            startAnimation(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, ty))
                        }
                        return true
                    }
                    return false
                }
            }
        }

        /**
         * Pinch zoom around the fingers' focal point, with targetScale and four times it as
         * limits; past either limit the pinch is damped, and onScaleEnd springs the scale back.
         */
        private inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

            private val detector: ScaleGestureDetector
            private var startTranslationX: Float = 0.toFloat()
            private var startTranslationY: Float = 0.toFloat()
            private var startFocusX: Float = 0.toFloat()
            private var startFocusY: Float = 0.toFloat()
            private var startScale: Float = 0.toFloat()

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                detector.onTouchEvent(event)
                return detector.isInProgress()
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleX = view.scaleX
                // Growing past maxScale or shrinking below targetScale is damped to a fifth of the
                // pinch, so a factor of 1.2 becomes 1.04.
                var scale = scaleX * detector.scaleFactor
                val maxScale = maxScale
                val scaleOverMax = scale > maxScale && scale > scaleX
                val scaleUnderLimit = scale < targetScale && scale < scaleX
                if (scaleOverMax || scaleUnderLimit) {
                    scale = scaleX * ((detector.scaleFactor - 1f) / 5f + 1f)
                }
                view.scaleX = scale
                view.scaleY = scale
                // Offset of the starting focus from the view's centre; shifting the view by
                // −(ratio − 1) times this keeps that point under the fingers. Example: with an
                // offset of 100 and the scale going from 2 to 3, the shift is −(150 − 100) = −50,
                // plus however far the focus itself has moved.
                val scaleOffsetX = startFocusX - width / 2 - startTranslationX
                val scaleOffsetY = startFocusY - height / 2 - startTranslationY
                val translationOffsetX = -(scale / startScale * scaleOffsetX - scaleOffsetX)
                val translationOffsetY = -(scale / startScale * scaleOffsetY - scaleOffsetY)
                val translationX = startTranslationX + (detector.focusX - startFocusX) + translationOffsetX
                val translationY = startTranslationY + (detector.focusY - startFocusY) + translationOffsetY
                translateClamped(translationX, translationY)
                return true
            }

            /**
             * Snapshot taken at pinch start; onScale measures everything relative to these values.
             */
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                startTranslationX = view.translationX
                startTranslationY = view.translationY
                startFocusX = detector.focusX
                startFocusY = detector.focusY
                startScale = view.scaleX
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val scale = view.scaleX
                if (scale > maxScale) {
                    startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_X, maxScale))
                    startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_Y, maxScale))
                } else if (scale < targetScale || Math.abs(scale - targetScale) < 0.1) {
                    startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
                    startAnimation(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale))
                }
                snapToBounds()
            }

            private val maxScale: Float
                get() = targetScale * 4f

            init {
                detector = ScaleGestureDetector(context, this)
                // Quick scale (double tap then drag) is turned off, so a double tap followed by a
                // drag does not zoom through this detector.
                ScaleGestureDetectorCompat.setQuickScaleEnabled(detector, false)
            }
        }

        /**
         * Pans the zoomed image. It engages only above targetScale and after touchSlop, follows
         * the finger through translateClamped, and on release or cancel snaps back inside the
         * bounds.
         */
        inner class DragListener : View.OnTouchListener {

            private var startY: Float = 0.toFloat()
            private var startX: Float = 0.toFloat()
            private var startTranslationX: Float = 0.toFloat()
            private var startTranslationY: Float = 0.toFloat()
            private var dragging: Boolean = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startY = event.y
                    startX = event.x
                    // The translation at touch-down is the base, so a new drag continues from
                    // where the last one left the image.
                    startTranslationX = view.translationX
                    startTranslationY = view.translationY
                }
                var dX = event.x - startX
                var dY = event.y - startY
                val scaleX = view.scaleX
                if (dragging || scaleX > targetScale) {
                    val wasDragging = dragging
                    if (!dragging) {
                        dragging = Math.abs(dX) > touchSlop || Math.abs(dY) > touchSlop
                    }
                    if (dragging) {
                        if (!wasDragging) {
                            // As in the swipe, the finger origin is reset when dragging starts so
                            // the image doesn't jump by the slop, while the base translation stays
                            // the one from touch-down.
                            startX = event.x
                            startY = event.y
                            dX = 0f
                            dY = 0f
                        }
                        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                            dragging = false
                            snapToBounds()
                        } else {
                            val translationX = startTranslationX + dX
                            val translationY = startTranslationY + dY
                            translateClamped(translationX, translationY)
                        }
                    }
                }
                return dragging
            }
        }

        companion object {

            @JvmStatic
            fun startAnimation(anim: ObjectAnimator): ObjectAnimator {
                anim.duration = 500
                anim.interpolator = DecelerateInterpolator(3f)
                anim.start()
                return anim
            }
        }
    }

    companion object {
        /**
         * Extra keys that createIntent writes and onCreate reads.
         */
        @JvmField public val EXTRA_IMAGE_URL="extra_image_url";
        @JvmField public val EXTRA_SOURCE_URL="extra_source_url";
        @JvmField public val EXTRA_IMAGE_RECT="extra_image_rect";
        @JvmField public val EXTRA_BACKGROUND_COLOR="extra_background_color";

        @JvmStatic
        fun createIntent(context: Context, imageUrl: String, sourceUrl: String, imageRect: Rect, backgroundColor: Int): Intent {
            val intent = Intent(context, ImagePopupActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_URL, imageUrl)
            intent.putExtra(EXTRA_SOURCE_URL, sourceUrl)
            intent.putExtra(EXTRA_IMAGE_RECT, imageRect)
            intent.putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor)
            return intent
        }
    }
}
