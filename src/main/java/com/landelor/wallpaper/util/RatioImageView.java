/*
 * Sets the view's height to its measured width times a height-to-width ratio, defaulting to 4/3,
 * taken from an XML "ratio" attribute or setRatio.
 */
package com.landelor.wallpaper.util;

/** 按固定比例测量高度的 ImageView */
public class RatioImageView extends androidx.appcompat.widget.AppCompatImageView {
    private float ratio = 4f / 3f; // 高/宽，默认 4:3

    public RatioImageView(android.content.Context context) { super(context); }

    public RatioImageView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The attribute is read as a raw string, so an unparsable value is ignored and the
            // default stays.
            String v = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "ratio");
            if (v != null) {
                try { ratio = Float.parseFloat(v); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Non-positive ratios are ignored; a valid one triggers remeasuring.
     */
    public void setRatio(float r) { if (r > 0) { ratio = r; requestLayout(); } }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        // A zero width keeps the height the superclass chose.
        if (w <= 0) return;
        // Width 300 at 4/3 gives height 400.
        int h = Math.round(w * ratio);
        // The height is resolved against an EXACTLY spec of itself, so it is always h regardless
        // of the parent's height limit.
        setMeasuredDimension(
            android.view.View.resolveSize(w, widthMeasureSpec),
            android.view.View.resolveSize(h, android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY)));
    }
}
