/*
 * Draws a dashed line with a triangular arrowhead between two points and animates the dashes so
 * they appear to flow. The endpoints come either from screen coordinates given to setEndpoints or
 * from the centers of two views given to setTargetViews; whichever setter ran last decides. onDraw
 * converts both ends into this view's coordinates, moves them inward by the gap and arrow size,
 * and hands them to drawArrow. A Timer thread changes the dash phase every 50 ms and posts a
 * redraw. The animation starts in the constructor, stops on detach and resumes on reattach if it
 * was running.
 */
package com.ixnora.ttsnote.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ArrowView extends View {

    private DashPathEffect dashEffect;
    /**
     * A 50 px dash followed by a 20 px space; their 70 px total bounds the animated phase.
     */
    private float[] dashPattern = new float[]{50, 20};

    private float endX, endY;
    private int gap = 0;
    private boolean animating = false;
    private int lineWidth = 5;
    private Paint paint;
    private Path path;
    private int arrowSize = 20;
    private View startView, endView;
    private float startX, startY;
    private boolean useEndpoints = false;
    /**
     * Written by the Timer thread and read by onDraw on the UI thread.
     */
    private float dashPhase = 0;
    private int dashStep = 2;
    private Timer timer;
    private TimerTask animationTask;
    private boolean resumeOnAttach = false;

    public ArrowView(Context context) {
        super(context);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Moves pt px pixels along the line toward toward, truncating to int; from (0,0) toward
     * (30,40) with px 10 the result is (6,8).
     */
    private Point offsetPoint(Point pt, Point toward, int px, boolean forward) {
        double ang = Math.atan2(toward.y - pt.y, toward.x - pt.x);
        int offX = (int) (pt.x + px * Math.cos(ang));
        int offY = (int) (pt.y + px * Math.sin(ang));
        return new Point(offX, offY);
    }

    /**
     * The dashed shaft stops arrowSize short of the tip so it ends at the base of the head. The
     * head is a closed triangle whose sides are arrowSize long and angled 30 degrees either side
     * of the line. With the STROKE style, the head is outlined rather than filled.
     */
    private void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2) {
        double angle = Math.atan2(y2 - y1, x2 - x1);
        float endLineX = (float) (x2 - arrowSize * Math.cos(angle));
        float endLineY = (float) (y2 - arrowSize * Math.sin(angle));
        DashPathEffect dashEffect = new DashPathEffect(dashPattern, dashPhase);
        paint.setPathEffect(dashEffect);
        canvas.drawLine(x1, y1, endLineX, endLineY, paint);
        // The path effect is cleared so the arrowhead outline is drawn solid rather than dashed.
        paint.setPathEffect(null);
        path.reset();
        path.moveTo(x2, y2);
        path.lineTo((float) (x2 - arrowSize * Math.cos(angle - Math.PI / 6)),
                (float) (y2 - arrowSize * Math.sin(angle - Math.PI / 6)));
        path.lineTo((float) (x2 - arrowSize * Math.cos(angle + Math.PI / 6)),
                (float) (y2 - arrowSize * Math.sin(angle + Math.PI / 6)));
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Subtracts this view's screen origin from the target's screen center, giving a point in this
     * view's own canvas coordinates.
     */
    private Point getViewCenter(View view) {
        int[] vp = new int[2];
        view.getLocationOnScreen(vp);
        int cx = vp[0] + (view.getWidth() / 2);
        int cy = vp[1] + (view.getHeight() / 2);
        int[] rp = new int[2];
        getLocationOnScreen(rp);
        cx -= rp[0];
        cy -= rp[1];
        return new Point(cx, cy);
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        dashEffect = new DashPathEffect(dashPattern, dashPhase);
        // The animation runs from construction. Its timer thread keeps going until stopAnimation
        // or release is called, or the view is detached from its window.
        startAnimation();
        // init runs on the UI thread inside the constructor, so no onDraw can run before path is
        // assigned, even though the timer has already started.
        path = new Path();
    }

    private Point toViewLocal(float sx, float sy) {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        return new Point(Math.round(sx - loc[0]), Math.round(sy - loc[1]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point s, e;
        // setEndpoints switches on screen-coordinate mode; setTargetViews switches back to
        // view-center mode.
        if (useEndpoints) {
            s = toViewLocal(startX, startY);
            e = toViewLocal(endX, endY);
        } else {
            // Nothing is drawn until both target views are set.
            if (startView == null || endView == null) {
                return;
            }
            s = getViewCenter(startView);
            e = getViewCenter(endView);
        }

        // Horizontal example with gap 0 and arrowSize 20, from (0,0) to (200,0): the tip becomes
        // (180,0), and drawArrow ends the dashed shaft at (160,0).
        s = offsetPoint(s, e, gap, true);
        e = offsetPoint(e, s, (arrowSize + gap), false);

        drawArrow(canvas, s.x, s.y, e.x, e.y);
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Only stops the animation; the view can still be redrawn and restarted.
     */
    public void release() {
        stopAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is cleared so later attaches don't restart an animation that was stopped on
        // purpose.
        if (resumeOnAttach) {
            resumeOnAttach = false;
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recorded before stopAnimation because stopAnimation sets animating to false.
        resumeOnAttach = animating;
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void setArrowColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Coordinates are in screen space; toViewLocal converts them to view-local points during each
     * draw.
     */
    public void setEndpoints(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        useEndpoints = true;
        invalidate();
    }

    public void setLineWidth(int width) {
        lineWidth = width;
        paint.setStrokeWidth(lineWidth);
        invalidate();
    }

    public void setTargetViews(View startView, View endView) {
        this.startView = startView;
        this.endView = endView;
        useEndpoints = false;
        invalidate();
    }

    public void startAnimation() {
        // The guard keeps a second Timer from being started while one is running.
        if (animating) {
            return;
        }
        animating = true;
        dashPhase = 0;
        animationTask = new TimerTask() {
            @Override
            public void run() {
                // Update animation phase - move backward for reverse flow
                if (animating) {
                    // With a step of 2, the phase reaches -72 on the 36th tick, passes the 70 px
                    // pattern length and resets to 0, so one cycle takes about 1.8 s.
                    dashPhase -= dashStep; // Note: -= for backward flow
                    // Reset when phase becomes larger than total pattern length (going negative)
                    if (Math.abs(dashPhase) > (dashPattern[0] + dashPattern[1])) {
                        dashPhase = 0;
                    }
                    // postInvalidate is used because this runs on the Timer thread, not the UI
                    // thread.
                    postInvalidate();
                }
            }
        };
        timer = new Timer();
        // The first tick runs immediately, then every 50 ms on the Timer's own thread.
        timer.schedule(animationTask, 0, 50);
    }

    /**
     * Can be called when no animation is running, since the task and timer are only cancelled if
     * present; the closing invalidate expects the UI thread.
     */
    public void stopAnimation() {
        animating = false;
        dashPhase = 0;
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        invalidate();
    }
}
