/*
 * Shows an image through its own matrix: the bitmap is first fitted and centred, then one finger
 * pans and two fingers zoom around their midpoint, kept between a minimum scale and 6x. An
 * optional frame from setFrameConstraint makes clampToFrame keep the image covering that frame,
 * and sets the minimum scale to the smallest scale that still covers it; fillFrame zooms to
 * exactly that scale. fitCenter records baseScale and fitRect, which minScale and fillFrame rely
 * on, so it must run once both the drawable and the view size are known. Scale is read from
 * MSCALE_X alone, which holds because every scaling here is uniform.
 */
package com.landelor.wallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class GestureImageView extends AppCompatImageView {
    /**
     * Every change to this matrix is followed by setImageMatrix.
     */
    private final Matrix viewMatrix = new Matrix();

    private boolean gestureEnabled = true;

    // 0 = idle, 1 = drag, 2 = pinch
    private int mode = 0;
    private float lastX, lastY;
    /**
     * Pinch state: finger distance and scale at pinch start, plus the last midpoint.
     */
    private float startDist, startScale, lastMidX, lastMidY;

    /**
     * Scale produced by the latest fitCenter.
     */
    private float baseScale = 1f;
    /**
     * Where the image sat on screen at the fitted scale.
     */
    private final RectF fitRect = new RectF();
    /**
     * Private copy of the frame; null means panning and zooming are unconstrained.
     */
    private RectF coverFrame;

    public GestureImageView(Context c) { super(c); init(); }
    public GestureImageView(Context c, AttributeSet a) { super(c, a); init(); }
    public GestureImageView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    /**
     * MATRIX scale type is needed for setImageMatrix to take effect.
     */
    private void init() { setScaleType(ImageView.ScaleType.MATRIX); }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Before the first layout this does nothing and onSizeChanged fits instead. A posted fit
        // would run after the crop dialogs' layout setup and undo their zoom.
        fitCenter();
    }

    public void fitCenter() {
        Drawable d = getDrawable();
        // Returns early with no drawable or before layout, keeping the previous matrix.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER fits the whole image inside the view, keeping its aspect; a 2000x1000 image in a
        // 1000x1000 view gets scale 0.5 and fitRect 0,250 to 1000,750.
        viewMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        float[] v = new float[9];
        viewMatrix.getValues(v);
        baseScale = v[Matrix.MSCALE_X];
        viewMatrix.mapRect(fitRect, src);
        setImageMatrix(viewMatrix);
        invalidate();
    }

    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        // Returns null with no drawable; otherwise the image's current on-screen bounds.
        if (d == null) return null;
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF();
        viewMatrix.mapRect(dst, src);
        return dst;
    }

    public void setFrameConstraint(RectF frame) {
        // Copied so later changes to the caller's rect have no effect.
        coverFrame = (frame == null) ? null : new RectF(frame);
    }

    private float minScale() {
        if (coverFrame != null && !fitRect.isEmpty()) {
            // With the fitRect above and an 800x800 frame, fill = max(0.8, 1.6) = 1.6, so the
            // minimum scale is 0.5 × 1.6 = 0.8.
            float fill = Math.max(coverFrame.width() / fitRect.width(),
                    coverFrame.height() / fitRect.height());
            return baseScale * fill;
        }
        // Without a frame, the image cannot shrink below its fitted size, or below 1:1 when
        // fitting enlarged it.
        return Math.min(1f, baseScale);
    }

    public void fillFrame() {
        if (coverFrame == null || fitRect.isEmpty()) return;
        float fill = Math.max(coverFrame.width() / fitRect.width(),
                coverFrame.height() / fitRect.height());
        float cur = curScale();
        if (cur <= 0) return;
        // ns is the relative factor that brings the current scale to the covering scale; factors
        // within 0.001 of 1 are skipped. Scaling is about the frame's centre.
        float ns = baseScale * fill / cur;
        if (Math.abs(ns - 1f) > 0.001f) {
            viewMatrix.postScale(ns, ns, coverFrame.centerX(), coverFrame.centerY());
            setImageMatrix(viewMatrix);
        }
        // Scaling can leave an edge inside the frame, so the image is shifted back to cover it.
        clampToFrame();
        invalidate();
    }

    /**
     * Neither clamped to the scale limits nor to the frame.
     */
    public void zoomBy(float factor, float px, float py) {
        if (factor <= 0) return;
        viewMatrix.postScale(factor, factor, px, py);
        setImageMatrix(viewMatrix);
        invalidate();
    }

    // Keeps the image covering the frame, or inside it when smaller.
    public void clampToFrame() {
        if (coverFrame == null) return;
        RectF b = getDisplayRect();
        if (b == null || b.isEmpty()) return;
        float dx = 0, dy = 0;
        // An image at least as wide as the frame has any gap on its left or right closed; a
        // narrower one is pushed back inside the frame. With a frame from 100 to 900 and an image
        // from 150 to 1150, dx = -50.
        if (b.width() >= coverFrame.width()) {
            if (b.left > coverFrame.left) dx = coverFrame.left - b.left;
            else if (b.right < coverFrame.right) dx = coverFrame.right - b.right;
        } else if (b.left < coverFrame.left) dx = coverFrame.left - b.left;
        else if (b.right > coverFrame.right) dx = coverFrame.right - b.right;
        if (b.height() >= coverFrame.height()) {
            if (b.top > coverFrame.top) dy = coverFrame.top - b.top;
            else if (b.bottom < coverFrame.bottom) dy = coverFrame.bottom - b.bottom;
        } else if (b.top < coverFrame.top) dy = coverFrame.top - b.top;
        else if (b.bottom > coverFrame.bottom) dy = coverFrame.bottom - b.bottom;
        if (dx != 0 || dy != 0) {
            viewMatrix.postTranslate(dx, dy);
            setImageMatrix(viewMatrix);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // A size change refits the image, dropping any zoom and pan.
        fitCenter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!gestureEnabled) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A first finger starts a drag from its position.
                mode = 1;
                lastX = e.getX();
                lastY = e.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to pinch and records the starting distance, scale and
                // midpoint.
                if (e.getPointerCount() >= 2) {
                    mode = 2;
                    startDist = spacing(e);
                    startScale = curScale();
                    lastMidX = (e.getX(0) + e.getX(1)) / 2f;
                    lastMidY = (e.getY(0) + e.getY(1)) / 2f;
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (mode == 2) {
                    float dist = spacing(e);
                    if (dist > 0 && startDist > 0) {
                        // Scale is relative to the pinch start, not the last move, so errors do
                        // not add up; start scale 0.5 with the fingers spreading from 200 to 300
                        // px targets 0.75.
                        float targetScale = startScale * dist / startDist;
                        float min = minScale();
                        targetScale = Math.max(min, Math.min(6f, targetScale));
                        float cur = curScale();
                        // postScale takes a relative factor, so the absolute target is divided by
                        // the current scale.
                        float factor = targetScale / cur;
                        float midX = (e.getX(0) + e.getX(1)) / 2f;
                        float midY = (e.getY(0) + e.getY(1)) / 2f;
                        viewMatrix.postScale(factor, factor, midX, midY);
                        // Moving by the midpoint's motion makes the image follow the fingers while
                        // zooming.
                        viewMatrix.postTranslate(midX - lastMidX, midY - lastMidY);
                        setImageMatrix(viewMatrix);
                        clampToFrame();
                        lastMidX = midX;
                        lastMidY = midY;
                    }
                } else if (mode == 1) {
                    float dx = e.getX() - lastX;
                    float dy = e.getY() - lastY;
                    viewMatrix.postTranslate(dx, dy);
                    setImageMatrix(viewMatrix);
                    clampToFrame();
                }
                // Updated after every move, so a later single-finger drag takes deltas from the
                // latest position.
                lastX = e.getX();
                lastY = e.getY();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count still includes the lifting finger, so 2 means one finger
                // remains and dragging resumes from where that finger is.
                if (e.getPointerCount() <= 2) {
                    mode = 1;
                    // The finger not being lifted supplies the new drag origin.
                    int keep = e.getActionIndex() == 0 ? 1 : 0;
                    lastX = e.getX(keep);
                    lastY = e.getY(keep);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                return true;
        }
        // Other actions are consumed too.
        return true;
    }

    private float spacing(MotionEvent e) {
        // Gives 0 with fewer than two pointers; the pinch branch then skips scaling.
        if (e.getPointerCount() < 2) return 0;
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float curScale() {
        float[] v = new float[9];
        viewMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    public void setGestureEnabled(boolean on) { this.gestureEnabled = on; }
}
