/*
 * Drives a page-flip animation with OpenGL ES 1.x, as the renderer of a GLSurfaceView. onDrawFrame
 * first gives up textures that are stale, pending or removed. It then advances each flipping
 * page's angle through an interpolator and draws the visible pages in sorted order. After that it
 * runs the curl animation for page pairs and draws an optional overlay. A reentrant lock built on
 * a semaphore guards the page lists and texture state that the GL thread shares with other
 * callers. Runnables queued in pendingRunnables are posted to the UI thread one frame after the
 * frame that picks them up.
 */
package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class FlipRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "OpenGL";
    final GLSurfaceView glView;

    private final Drawable frontDrawable;
    private final Drawable backDrawable;
    StartPage firstPage;
    EndPage lastPage;
    final FlipView2 controller;

    /**
     * Every page the renderer walks each frame, including any start and end pages; pageAt indexes
     * only pages.
     */
    final ArrayList<FlipPage> allPages;
    final ArrayList<FlipPage> pages;
    final TextureManager textureManager = new TextureManager(this);
    protected float zOffset;
    private final boolean fastFlip;
    
    /**
     * Slot 0 holds the front drawable's texture and slot 1 the back drawable's; both are
     * regenerated on every surface creation.
     */
    int[] textureIds = new int[2];
    
    /**
     * Fraction of the padded back texture that the back bitmap covers; it is (1, 1) when
     * non-power-of-two textures are supported.
     */
    PointF textureScale;

    public boolean textureNpot;
    
    /**
     * A freed GL texture id, kept with its size so a later upload can reuse it instead of
     * generating a new one.
     */
    static final class TextureEntry {
        int textureId;
        int width;
        int height;
        
        TextureEntry(int id, int w, int h) {
            this.textureId = id;
            this.width = w;
            this.height = h;
        }
    }
    
    /**
     * Upper bound on textureCache entries; with the default of zero, releasePageTexture only
     * caches when gl is null.
     */
    int maxTextures;
    
    /**
     * Minimum angle, pi/20 radians (9 degrees), by which a page must be turned past its neighbour
     * to be drawn.
     */
    public static float EPSILON_ANGLE = ((float)Math.PI/20);

    private final Interpolator flipInterpolator;
    private final Interpolator curlInterpolator;
    Rect frontBounds;
    Rect backBounds;
    
    /**
     * One permit. Together with glThread and lockDepth it forms a reentrant lock, so a thread
     * already holding it can call acquireGl again without deadlocking.
     */
    private final Semaphore glLock = new Semaphore(1, false);
    
    /**
     * Blocks until the lock is free unless the calling thread already owns it. Each call must be
     * paired with one releaseGl, because the lock is only freed when the depth count returns to
     * zero.
     */
    public void acquireGl(String tag) {
        Thread t = Thread.currentThread();
        if (t == glThread) {
            lockDepth.incrementAndGet();
            return;
        }
        
        long st = System.currentTimeMillis();
        // The time fields are recorded only after the permit is taken, so st measures how long
        // this thread waited.
        glLock.acquireUninterruptibly();
        lockStartTime = st;
        lockAcquiredTime = System.currentTimeMillis();
        lockTag = tag;
        glThread = t;
        lockDepth.incrementAndGet();
    }
    
    /**
     * Like acquireGl, but gives up after waiting 20 ms and returns false. An interrupt during the
     * wait also yields false, and the interrupt status is swallowed.
     */
    public boolean tryAcquireGl(String tag) {
        Thread t = Thread.currentThread();
        if (t == glThread) {
            lockDepth.incrementAndGet();
            return true;
        }
        
        boolean success = false;
        long st = System.currentTimeMillis();
        try {
            if (glLock.tryAcquire(20, TimeUnit.MILLISECONDS)) {
                success = true;
                lockStartTime = st;
                lockAcquiredTime = System.currentTimeMillis();
                lockTag = tag;
                glThread = t;
                lockDepth.incrementAndGet();
            }
        } catch (InterruptedException e) {
        }
        
        return success;
    }

    /**
     * Throws if the caller does not own the lock. For example, two nested acquires followed by two
     * releases bring the depth to 1 and then to 0, and only the second release frees the permit.
     */
    public void releaseGl() {
        if (Thread.currentThread() != glThread) {
            throw new RuntimeException("wrong thread!");
        }
        // Should only actually unlock once the lock depth is zero
        if (lockDepth.decrementAndGet() == 0) {
            glThread = null;
            glLock.release();
        }
    }

    private long lockStartTime;
    private long lockAcquiredTime;
    private Thread glThread;
    private String lockTag;
    /**
     * Nesting count of the owning thread; it is zero whenever no thread holds glLock.
     */
    private AtomicInteger lockDepth = new AtomicInteger();

    /**
     * fastFlip selects a stronger deceleration for flips (factor 1.6 against 0.6) and, in
     * onSurfaceCreated, a flatter depth scale (0.4 against 0.45).
     */
    public FlipRenderer(FlipView2 controller, boolean useNpotOverride, Drawable front, Drawable back) {
        fastFlip = useNpotOverride;
        this.frontDrawable = front;
        this.backDrawable = back;
        allPages = new ArrayList<FlipPage>();
        pages = new ArrayList<FlipPage>();
        activePages = new ArrayList<FlipPage>();
        // Orders active pages for drawing; pages sorted earlier are drawn first. The arguments are
        // first swapped so that lhs has the lower depth, with sign undoing the swap in the result.
        // When angles differ, the lower-depth page comes first if its angle is below pi/2 and last
        // otherwise. When angles are equal, the higher-depth page comes first.
        pageOrder = new Comparator<FlipPage>() {
            private FlipPage pendingPage;
            @Override
            public int compare(FlipPage lhs, FlipPage rhs) {
                int sign = 1;
                if (rhs.depth < lhs.depth) {
                    pendingPage = lhs;
                    lhs = rhs;
                    rhs = pendingPage;
                    sign = -1;
                }
                // Example: lhs depth 2 and rhs depth 1 are swapped, so sign is -1. If the depth-1
                // page has angle 0.5, the result is -1 * -1 = 1, so the depth-2 page sorts after
                // it.
                if (lhs.angle != rhs.angle) {
                    return sign*(lhs.angle < (float)Math.PI/2 ? -1 : 1);
                }
                return lhs.depth == rhs.depth ? 0 : sign*1;
            }
        };
        removedPages = new ArrayList<FlipPage>(4);
        flipPairs = new ArrayList<FlipPagePair>();
        pendingRunnables = new ArrayList<Runnable>();
        runnablesToRun = new ArrayList<Runnable>();
        this.glView = controller.glView;
        this.controller = controller;
        
        if (fastFlip) {
            flipInterpolator = new DecelerateInterpolator(1.6f);
        } else {
            flipInterpolator = new DecelerateInterpolator(0.6f);
        }
        curlInterpolator = new PageInterpolator();
        
        // Bounds use the drawables' intrinsic sizes; backBounds later sets textureScale when the
        // back texture must be padded.
        frontBounds = new Rect(0, 0, front.getIntrinsicWidth(), front.getIntrinsicHeight());
        backBounds = new Rect(0, 0, back.getIntrinsicWidth(), back.getIntrinsicHeight());
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Non-power-of-two texture support decides below whether the back bitmap can be uploaded
        // as is or needs padding.
        textureNpot = gl.glGetString(GL10.GL_EXTENSIONS).contains("GL_OES_texture_npot");

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0, 0, 0, 0);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // Source factor ONE with ONE_MINUS_SRC_ALPHA is the blend for premultiplied-alpha
        // textures; blending itself is switched on only for the overlay page.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        
        // Ids from an earlier surface are freed before new ones are generated; GL ignores the zero
        // ids present on the first call.
        gl.glDeleteTextures(2, textureIds, 0);
        
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        // The front drawable is uploaded at its own size whatever textureNpot says. Both casts
        // throw ClassCastException unless the drawables are BitmapDrawables.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, ((BitmapDrawable)frontDrawable).getBitmap(), 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        
        gl.glGenTextures(1, textureIds, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        
        Bitmap bmp = ((BitmapDrawable)backDrawable).getBitmap();
        if (textureNpot) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            textureScale = new PointF(1, 1);
        } else {
            // Without NPOT support, an empty power-of-two texture is allocated and the bitmap is
            // written into its corner.
            int width = Utils.nextPowerOfTwo(bmp.getWidth());
            int height = Utils.nextPowerOfTwo(bmp.getHeight());
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
            // Example: a 300x200 back bitmap gets a 512x256 texture, so textureScale is (300/512,
            // 200/256), about (0.586, 0.781).
            textureScale = new PointF(backBounds.width()/(float)width, backBounds.height()/(float)height);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
        
        if (fastFlip) {
            depthScale = 0.4f;
        } else {
            depthScale = 0.45f;
        }
    }
    
    private float depthScale;
 
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glClearColor(0, 0, 0, 0);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        
        final float fov = 45.0f;
        // Distance at which the full view height fits into the 45 degree field of view
        // (half the field of view and its complement, in radians)
        zOffset = (float)(height/-2f/Math.sin(0.39269906282424927) * Math.sin(1.1780972480773926));
        // zOffset is negative, so the near plane sits half a view height in front of the page
        // plane and the far plane just behind it; the 0.1 margins keep geometry at those depths
        // from being clipped.
        GLU.gluPerspective(gl, fov, width/(float)height, -zOffset-height/2f-0.1f, -zOffset+0.1f);


        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Back-face culling is enabled once here and stays on for every later frame.
        gl.glEnable(GL10.GL_CULL_FACE);
    }

    private final ArrayList<FlipPage> activePages;
    private final Comparator<FlipPage> pageOrder;
    private final List<FlipPage> removedPages;
    private final ArrayList<FlipPagePair> flipPairs;
    final List<Runnable> pendingRunnables;
    private final List<Runnable> runnablesToRun;
    /**
     * Drawn last each frame, with depth testing off and blending on, so it appears over everything
     * else.
     */
    protected FlipPage overlayPage;
    boolean wasFlipping;
    /**
     * When set, the next frame releases every page texture without caching it, then resets the
     * flag.
     */
    boolean needsClear;
    boolean needsBitmapReset;

    private FlipPage lastDrawnPage;
    
    /**
     * Returns a page's texture either to textureCache for reuse or to GL. Pages that are not
     * loaded are only released when needsRelease is set, and invalid pages are left alone.
     * Example: with reuse true, maxTextures 4 and four cached entries, the id is deleted rather
     * than cached.
     */
    final void releasePageTexture(GL10 gl, FlipPage page, boolean reuse) {
        if (!page.isLoaded()) {
            if (page.needsRelease) {
                page.releaseTexture(gl);
            }
            return;
        }
        if (!page.isValid()) {
            return;
        }
        int id = page.textureIds[0];
        // A null gl always caches, since no GL call can be made to delete the texture.
        if (gl == null || (reuse && textureCache.size() < maxTextures)) {
            textureCache.add(new TextureEntry(id, page.textureWidth, page.textureHeight));
        } else {
            gl.glDeleteTextures(1, page.textureIds, 0);
        }
        page.releaseTexture(gl);
    }

    List<TextureEntry> textureCache = new ArrayList<TextureEntry>();
    
    @Override
    public void onDrawFrame(GL10 gl) {
        acquireGl("onDrawFrame");
        try {
            // wasFlipping is read once so that every check in this frame sees the same value.
            final boolean wasF = wasFlipping;
            boolean hasNimations = !flipPairs.isEmpty();

            // Texture release runs before any upload below, so cached ids are available to pages
            // that need textures in this same frame.
            for (int i = allPages.size(); --i >= 0; ) {
                FlipPage page = allPages.get(i);
                
                if (needsClear) {
                    releasePageTexture(gl, page, false);
                } else if (page.texturePending) {
                    releasePageTexture(gl, page, true);
                }
            }
            if (removedPages.size() > 0) {
                for (int i = removedPages.size(); --i >= 0; ) {
                    releasePageTexture(gl, removedPages.get(i), false);
                }
                removedPages.clear();
            }
            
            gl.glClearColor(0, 0, 0, 0);
            gl.glLoadIdentity();
            // Places the page plane zOffset away from the camera and compresses depth so that
            // turned pages stay between the planes set in onSurfaceChanged.
            gl.glTranslatef(0, 0, zOffset);
            gl.glScalef(1, 1, depthScale);
            
            FlipPage lastPage = null;
            int visiblePagesCount = 0;
            for (int j = 0, size = allPages.size(); j < size; j++) {
                FlipPage page = allPages.get(j);
                if (page.needsTexture()) {
                    page.uploadTexture(gl);
                }

                final float progress;
                if (page.flipping && !page.done) {
                    hasNimations = true;
                    progress = page.getProgress();
                    float t = flipInterpolator.getInterpolation(progress);
                    float val = page.startAngle + (page.endAngle-page.startAngle)*t;
                    // Angles within 0.001 of 0 or pi snap to the end value, so a finished flip
                    // lies exactly flat.
                    if (val < 0.001f && (page.direction == FlipUtil.Direction.NEXT || !page.hasEdge)) {
                        val = 0;
                    } else if (val >= Math.PI - 0.001f && (page.direction == FlipUtil.Direction.PREVIOUS || !page.hasEdge)) {
                        val = (float)Math.PI;
                    }
                    page.setAngle(val);
                    if (progress == 1f) {
                        // While the previous frame was flipping, a page with an edge stays
                        // flipping at progress 1; it is finished on a later frame once wasFlipping
                        // is false.
                        if (!wasF || !page.hasEdge) {
                            page.flipping = false;
                            if (page.hasEdge) controller.onFlipEnd(page.direction);
                            controller.onFlipFinished(page);
                        }
                    }
                } else {
                    progress = 0;
                }
                float lastAngle = lastPage == null ? 0 : lastPage.getAngle();
                // Only pages turned visibly past the previous one, next to a flipping page, are drawn
                if (!(page.getAngle() - lastAngle < EPSILON_ANGLE) && (page.flipping || (lastPage != null && lastPage.flipping))) {
                    hasNimations |= progress > 0 && progress < 1;
                    activePages.add(page);
                    visiblePagesCount++;
                }
                lastPage = page;
            }
            
            
            // The colour buffer is kept, and only depth is cleared, when nothing is active but a
            // page from the last flip is redrawn below; this avoids a blank frame.
            if (activePages.isEmpty() && (!wasF || lastDrawnPage == null)) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            } else {
                gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
            }
            
            if (!activePages.isEmpty()) {
                // Sorting by pageOrder decides the draw order of overlapping pages; lastDrawnPage
                // becomes the page that sorts last.
                Collections.sort(activePages, pageOrder);
                int activePagesCount = activePages.size();
                for (int i = 0; i < activePagesCount; i++) {
                    activePages.get(i).draw(gl);
                }
                lastDrawnPage = activePages.get(activePages.size()-1);
                activePages.clear();
            } else if (wasF && lastDrawnPage != null && !lastDrawnPage.blank) {
                lastDrawnPage.draw(gl);
            }

            needsClear = false;
            
            // Any visible flipping page ends every curl animation. All pair textures are released,
            // and the count is reported on the UI thread.
            if (visiblePagesCount > 0) {
                for (int i = flipPairs.size(); --i >= 0; ) {
                    releasePageTexture(gl, flipPairs.get(i), false);
                }
                final int c = flipPairs.size();
                DisplayUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FlipUtil.trackTextures(c);
                    }
                });
                flipPairs.clear();
            }

            // Pairs are stored as consecutive entries (first, second). The backward walk in steps
            // of two keeps indices valid while a pair is removed, i+1 before i.
            for (int i = flipPairs.size()-2; i >= 0; i -= 2) {
                FlipPagePair first = flipPairs.get(i);
                FlipPagePair second = flipPairs.get(i+1);
                
                final float t = first.getProgress();
                float val = curlInterpolator.getInterpolation(t);
                
                // A pair keeps curling while it is in progress, or reversed but not stuck, and
                // only while its flipPage is a book end; otherwise both halves are released and
                // removed.
                if ((t < 1.0f || first.reversed.booleanValue() && !first.stuck) && first.flipPage != null && first.flipPage.bookEnd) {
                    first.setAngle(val*(float)Math.PI);
                } else {
                    releasePageTexture(gl, first, false);
                    releasePageTexture(gl, second, false);
                    flipPairs.remove(i+1);
                    flipPairs.remove(i);
                    DisplayUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FlipUtil.logPairRelease();
                            FlipUtil.logPairRelease();
                        }
                    });
                }
            }
            for (int i = flipPairs.size()-2; i >= 0; i -= 2) {
                FlipPagePair first = flipPairs.get(i);
                FlipPagePair second = flipPairs.get(i+1);

                if (first.needsTexture()) {
                    first.uploadTexture(gl);
                }
                if (second.needsTexture()) {
                    second.uploadTexture(gl);
                }
                
                // The half that is further turned is drawn last. Each half is skipped when the
                // first half lies within EPSILON_ANGLE of flat on its own side.
                if (first.angle < (float)Math.PI/2) {
                    if (first.getAngle() > EPSILON_ANGLE) {
                        first.draw(gl);
                    }
                    second.draw(gl);
                } else {
                    if (first.getAngle() < Math.PI - EPSILON_ANGLE) {
                        second.draw(gl);
                    }
                    first.draw(gl);
                }
            }
            if (overlayPage != null) {
                if (overlayPage.needsTexture()) {
                    overlayPage.uploadTexture(gl);
                }
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glEnable(GL10.GL_BLEND);
                overlayPage.draw(gl);
                gl.glDisable(GL10.GL_BLEND);
                gl.glEnable(GL10.GL_DEPTH_TEST);
            }
            // Continuous rendering is requested only while something is animating; otherwise the
            // view waits for the next external requestRender.
            if (hasNimations) {
                glView.requestRender();
            }
            
            // Only the latest GL error is read and logged; drawing continues regardless.
            int err = gl.glGetError();
            if (err != GL10.GL_NO_ERROR) {
                if (err == GL10.GL_OUT_OF_MEMORY) {
                    Log.w(TAG, "OpenGL is out of memory, that's bad");
                } else if (err == GL10.GL_INVALID_OPERATION) {
                    Log.w(TAG, "OpenGL says invalid operation");
                } else if (err == GL10.GL_INVALID_VALUE) {
                    Log.w(TAG, "OpenGL says invalid value");
                } else if (err == GL10.GL_INVALID_ENUM) {
                    Log.w(TAG, "OpenGL says invalid enum");
                } else if (err == GL10.GL_STACK_OVERFLOW) {
                    Log.w(TAG, "OpenGL says stack overflow");
                } else if (err == GL10.GL_STACK_UNDERFLOW) {
                    Log.w(TAG, "OpenGL says stack underflow");
                }
            }

            // Two-stage hand-off: runnables gathered on the previous frame are posted now, and
            // newly queued ones wait one more frame. The extra requestRender makes sure that frame
            // happens.
            synchronized (pendingRunnables) {
                for (Runnable r : runnablesToRun) {
                    DisplayUtil.runOnUiThread(r);
                }
                runnablesToRun.clear();
                
                if (!pendingRunnables.isEmpty()) {
                    runnablesToRun.addAll(pendingRunnables);
                    pendingRunnables.clear();
                    glView.requestRender();
                }
            }
        } finally {
            releaseGl();
        }
    }
    
    /**
     * Puts newPage where oldPage was among the pages being drawn (null drops it). With release,
     * oldPage's texture is given up on the next frame.
     */
    final void replaceActivePage(FlipPage newPage, FlipPage oldPage, boolean release) {
        // The lock keeps onDrawFrame from iterating activePages or removedPages while they are
        // edited. Released pages are queued and freed by the GL thread on its next frame.
        acquireGl("replaceActivePage");
        try {
            int index = activePages.indexOf(oldPage);
            if (index >= 0) {
                if (newPage != null) {
                    activePages.set(index, newPage);
                } else {
                    activePages.remove(index);
                }
            }
            if (lastDrawnPage == oldPage) {
                lastDrawnPage = newPage;
            }
            if (overlayPage == oldPage) {
                overlayPage = newPage;
            }
            if (release) {
                removedPages.add(oldPage);
            }
        } finally {
            releaseGl();
        }
    }

    /**
     * Indices run from -1 to pages.size(). Example: with 3 pages, index 3 returns lastPage, -1
     * returns firstPage, and 4 returns null.
     */
    public final FlipPage pageAt(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < pages.size()) return pages.get(pageIndex);
        if (pageIndex == -1) return firstPage;
        if (pageIndex == pages.size()) return lastPage;
        return null;
    }

    final void releaseTextures() {
        // Set before the lock is taken, so the flag is visible even while another thread is still
        // drawing.
        needsBitmapReset = true;
        acquireGl("noBitmaps");
        try {
            if (!flipPairs.isEmpty()) {
                // Unlike onDrawFrame, the pair count is reported on the calling thread rather than
                // posted to the UI thread.
                FlipUtil.trackTextures(flipPairs.size());
                flipPairs.clear();
            }
            
            // Zeroing the stored id stops a later releasePageTexture from caching or deleting a
            // texture that no longer belongs to the page.
            for (FlipPage page : allPages) {
                page.clearTexture();
                page.textureIds[0] = 0;
            }
            
            if (textureCache.size() > 0) {
                int[] ids = new int[1];
                for (TextureEntry entry : textureCache) {
                    ids[0] = entry.textureId;
                }
                textureCache.clear();
            }
        } finally {
            releaseGl();
        }
    }
}
