/*
 * Draws a crop frame over whatever lies beneath: the area outside it is dimmed, and it gets a thin
 * white border and cyan corner brackets. A touch on a corner resizes from that corner; any other
 * touch moves the whole frame. Every change stays within the bounds, which are the limit rect, or
 * the whole view when the limit is empty, and resizes keep at least minSize (80dp) per side. A
 * positive ratio set through setRatio sizes the frame to that width/height ratio, and corner drags
 * then go through applyCornerRatio to keep it. setRatio reads the bounds, so the limit should be
 * set before it, and getRect hands out a copy.
 */
package com.landelor.wallpaper.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropOverlay extends View {
    /**
     * Current crop frame in view pixels; while it is empty nothing is drawn.
     */
    private final RectF rect = new RectF();
    /**
     * When empty, the bound helpers fall back to 0, 0, getWidth(), getHeight().
     */
    private final RectF limit = new RectF();
    /**
     * Snapshot taken on ACTION_DOWN; whole-frame moves are offsets from it rather than sums of
     * per-move deltas, so clamping at an edge does not drift the frame.
     */
    private final RectF downRect = new RectF();

    private final Paint shade = new Paint();
    private final Paint frame = new Paint();
    private final Paint corner = new Paint();

    private float downX, downY;
    /**
     * Width divided by height; 0 or less means corners resize freely.
     */
    private float ratio = 0f;
    private float minSize;
    // 0 = none, 1..4 = corners (TL, TR, BL, BR), 5 = whole frame
    private int target = 0;
    /**
     * When false, onTouchEvent returns false without consuming anything.
     */
    private boolean frameInteractive = true;

    public CropOverlay(Context c) { super(c); init(); }
    public CropOverlay(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        shade.setColor(0x99000000);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(dp(1));
        frame.setColor(Color.WHITE);
        corner.setStyle(Paint.Style.STROKE);
        corner.setStrokeWidth(dp(3));
        corner.setStrokeCap(Paint.Cap.ROUND);
        corner.setColor(0xFF00E5FF);
        minSize = dp(80);
    }

    /**
     * Not clamped to the bounds or to the ratio.
     */
    public void setRect(RectF r) { rect.set(r); invalidate(); }
    public RectF getRect() { return new RectF(rect); }
    /**
     * Does not move or redraw the current frame; later setRatio calls and touches read it.
     */
    public void setLimit(RectF r) { limit.set(r); }

    public void setRatio(float r) { setRatio(r, 0.85f); }

    /**
     * Fits the largest ratio-shaped box into the bounds, then scales it by frac; for 1000x800
     * bounds, ratio 1 and frac 0.85, 1000/1 > 800 gives h = 800 and w = 800, then w = h = 680.
     */
    public void setRatio(float r, float frac) {
        ratio = r;
        if (ratio <= 0) return;
        float bl = boundLeft(), bt = boundTop(), br = boundRight(), bb = boundBottom();
        float bw = br - bl, bh = bb - bt;
        if (bw <= 0 || bh <= 0) return;

        float w, h;
        if (bw / ratio > bh) {
            h = bh;
            w = h * ratio;
        } else {
            w = bw;
            h = w / ratio;
        }
        float fr = frac;
        // A frac outside (0, 1] is treated as 1.
        if (fr <= 0 || fr > 1) fr = 1f;
        w *= fr;
        h = w / ratio;

        // Raising the width to minSize can make the height exceed short bounds, so the next check
        // shrinks it again, possibly below minSize.
        if (w < minSize) {
            w = minSize;
            h = w / ratio;
        }
        if (h > bh) {
            h = bh;
            w = h * ratio;
        }

        // An existing frame keeps its centre; an empty one starts centred in the bounds. Math.max
        // keeps the clamp's upper end from falling below its lower end when the box is wider than
        // the bounds, which pins it to the left or top edge.
        float cx = rect.isEmpty() ? (bl + bw / 2f) : rect.centerX();
        float cy = rect.isEmpty() ? (bt + bh / 2f) : rect.centerY();
        float x = clamp(cx - w / 2f, bl, Math.max(bl, br - w));
        float y = clamp(cy - h / 2f, bt, Math.max(bt, bb - h));
        rect.set(x, y, x + w, y + h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (rect.isEmpty()) return;
        int n = c.save();
        // DIFFERENCE clipping makes the shade fill only outside the frame; restoring the canvas
        // before the border lines keeps them from being clipped away.
        c.clipRect(rect, Region.Op.DIFFERENCE);
        c.drawColor(shade.getColor());
        c.restoreToCount(n);
        c.drawRect(rect, frame);
        // Each corner gets two 22dp brackets, one along each edge.
        float k = dp(22);
        c.drawLine(rect.left, rect.top, rect.left + k, rect.top, corner);
        c.drawLine(rect.left, rect.top, rect.left, rect.top + k, corner);
        c.drawLine(rect.right - k, rect.top, rect.right, rect.top, corner);
        c.drawLine(rect.right, rect.top, rect.right, rect.top + k, corner);
        c.drawLine(rect.left, rect.bottom - k, rect.left, rect.bottom, corner);
        c.drawLine(rect.left, rect.bottom, rect.left + k, rect.bottom, corner);
        c.drawLine(rect.right - k, rect.bottom, rect.right, rect.bottom, corner);
        c.drawLine(rect.right, rect.bottom - k, rect.right, rect.bottom, corner);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!frameInteractive) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; downY = y; downRect.set(rect);
                // A touch that hits neither a corner nor the frame still becomes a whole-frame
                // move, so target is 0 during a move only after UP or CANCEL without a new DOWN.
                target = hit(x, y);
                if (target == 0) target = 5;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (target == 0) return false;
                apply(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                target = 0;
                return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Corners are matched within 24dp in the order TL, TR, BL, BR, before the interior, so where
     * corner zones overlap on a small frame the earlier corner wins.
     */
    private int hit(float x, float y) {
        float th = dp(24);
        if (near(x, rect.left, th) && near(y, rect.top, th)) return 1;
        if (near(x, rect.right, th) && near(y, rect.top, th)) return 2;
        if (near(x, rect.left, th) && near(y, rect.bottom, th)) return 3;
        if (near(x, rect.right, th) && near(y, rect.bottom, th)) return 4;
        if (rect.contains(x, y)) return 5;
        return 0;
    }

    private static boolean near(float a, float b, float th) {
        return Math.abs(a - b) <= th;
    }

    private void apply(float x, float y) {
        // Only corner drags use the ratio path; whole-frame moves (5) are handled below even when
        // a ratio is set.
        if ((target >= 1 && target <= 4) && ratio > 0) {
            applyCornerRatio(x, y);
            invalidate();
            return;
        }
        if (target == 1) {
            // A dragged edge is clamped between its bound and the opposite edge less minSize, so
            // the frame cannot flip or shrink below minSize; if those two conflict, the bound
            // wins.
            rect.left = clamp(x, boundLeft(), rect.right - minSize);
            rect.top = clamp(y, boundTop(), rect.bottom - minSize);
        } else if (target == 2) {
            rect.right = clamp(x, rect.left + minSize, boundRight());
            rect.top = clamp(y, boundTop(), rect.bottom - minSize);
        } else if (target == 3) {
            rect.left = clamp(x, boundLeft(), rect.right - minSize);
            rect.bottom = clamp(y, rect.top + minSize, boundBottom());
        } else if (target == 4) {
            rect.right = clamp(x, rect.left + minSize, boundRight());
            rect.bottom = clamp(y, rect.top + minSize, boundBottom());
        } else if (target == 5) {
            // Size stays that of the frame at touch-down, and only its position follows the
            // finger, clamped so the frame stays within the bounds.
            float w = downRect.width(), h = downRect.height();
            float l = clamp(downRect.left + (x - downX), boundLeft(), boundRight() - w);
            float t = clamp(downRect.top + (y - downY), boundTop(), boundBottom() - h);
            rect.set(l, t, l + w, t + h);
        }
        invalidate();
    }

    // Resizes around the opposite corner, keeping the aspect ratio; size follows the vertical drag.
    private void applyCornerRatio(float x, float y) {
        // Example with the bottom-right corner (4), frame top-left at 100,100, bounds right 1000
        // and bottom 800, ratio 2: roomX = 900 and roomY = 700, and a drag to y = 400 gives
        // targetH 300, width 600, so the frame becomes 100,100 to 700,400.
        float oxFixed, oyFixed;
        if (target == 1) {
            oxFixed = rect.right;
            oyFixed = rect.bottom;
        } else if (target == 2) {
            oxFixed = rect.left;
            oyFixed = rect.bottom;
        } else if (target == 3) {
            oxFixed = rect.right;
            oyFixed = rect.top;
        } else {
            oxFixed = rect.left;
            oyFixed = rect.top;
        }

        float roomX, roomY;
        boolean growLeft = (target == 1 || target == 3);
        boolean growUp = (target == 1 || target == 2);
        if (growLeft) roomX = oxFixed - boundLeft();
        else roomX = boundRight() - oxFixed;
        if (growUp) roomY = oyFixed - boundTop();
        else roomY = boundBottom() - oyFixed;
        // With no room from the fixed corner to a bound, the frame is left unchanged.
        if (roomX <= 0 || roomY <= 0) return;

        float targetH = Math.abs(y - oyFixed);
        // Caps the height so the width fits the horizontal room.
        if (targetH * ratio > roomX) targetH = roomX / ratio;
        if (targetH < minSize) {
            // Raises a too-small height toward minSize, but never past the vertical or horizontal
            // room.
            targetH = Math.min(Math.min(minSize, roomY) * ratio, roomX) / ratio;
        }
        // Final caps by roomY and roomX; the height is rederived from the width so the ratio holds
        // exactly.
        float finalW = Math.min(Math.min(targetH, roomY) * ratio, roomX);
        float finalH = finalW / ratio;

        float newLeft = growLeft ? oxFixed - finalW : oxFixed;
        float newTop = growUp ? oyFixed - finalH : oyFixed;
        rect.set(newLeft, newTop, newLeft + finalW, newTop + finalH);
    }

    /**
     * These four bounds follow the limit rect, or the view's own edges while the limit is empty.
     */
    private float boundLeft() {
        return limit.isEmpty() ? 0 : limit.left;
    }

    private float boundTop() {
        return limit.isEmpty() ? 0 : limit.top;
    }

    private float boundRight() {
        return limit.isEmpty() ? getWidth() : limit.right;
    }

    private float boundBottom() {
        return limit.isEmpty() ? getHeight() : limit.bottom;
    }

    /**
     * When lo exceeds hi, lo wins.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(v, hi));
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    public void setFrameInteractive(boolean on) { this.frameInteractive = on; }
}
