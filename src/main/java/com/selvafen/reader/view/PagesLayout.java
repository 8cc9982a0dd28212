/*
 * Draws two decoded page bitmaps side by side, outlines one Node in red, and turns taps back into
 * spread coordinates for a listener. transform() recomputes the shared scale and centring shifts
 * from the current bitmaps and view size on every call. onDraw, getNodeRect and onTouchEvent all
 * use it, so the drawing, the frame and the touch mapping stay in step.
 */
package com.selvafen.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.selvafen.reader.data.Node;

/**
 * Shows a two-page spread. Spread coordinates are page pixels: the left page starts at x 0, the
 * right page at the page width (the x offset Book gives right-page nodes). The spread, two page
 * widths by the page height, is scaled to fit the view and centred.
 */
public class PagesLayout extends FrameLayout {
    /**
     * Receives the tapped point in spread coordinates, truncated to ints; points off the pages are
     * passed on as well.
     */
    public interface IOnReaderTeachListener {
        void onReaderTeach(int x, int y);
    }

    private IOnReaderTeachListener listener;
    private Bitmap left, right;
    private Node node;
    private boolean disable;
    /**
     * Bitmap filtering smooths the pages when the spread is scaled.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint frame = new Paint();

    public PagesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, and the pages are painted there.
        setWillNotDraw(false);
        setFocusable(true);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(4);
        frame.setColor(Color.RED);
    }

    public void setOnReaderTeachListener(IOnReaderTeachListener listener) {
        this.listener = listener;
    }

    /**
     * Old bitmaps are recycled before the new ones are decoded, and a null array leaves that page
     * blank. The outlined node is dropped together with the old pages.
     */
    public void setPageBitmap(byte[] leftData, byte[] rightData) {
        if (left != null) left.recycle();
        if (right != null) right.recycle();
        left = decode(leftData);
        right = decode(rightData);
        node = null;
        invalidate();
    }

    private static Bitmap decode(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public void showNode(Node node) {
        this.node = node;
        invalidate();
    }

    public void hideNode() {
        node = null;
        invalidate();
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isDisable() {
        return disable;
    }

    /** {scale, x shift, y shift, page width}: view = spread * scale + shift. */
    private float[] transform() {
        // Page width comes from the right page, or else the left; height is the taller of the two.
        // With no pages, half the view width and the full height give a scale of about 1 and no
        // shift. Example: 800x1000 pages in a 1920x1080 view give s = min(1.2, 1.08) = 1.08, an x
        // shift of (1920 - 1728) / 2 = 96 and a y shift of 0.
        Bitmap b = right != null ? right : left;
        int pw = b != null ? b.getWidth() : Math.max(1, getWidth() / 2);
        int ph = b != null ? Math.max(left != null ? left.getHeight() : 0, right != null ? right.getHeight() : 0)
                : Math.max(1, getHeight());
        float s = Math.min(getWidth() / (2f * pw), getHeight() / (float) ph);
        return new float[] {s, (getWidth() - 2 * pw * s) / 2, (getHeight() - ph * s) / 2, pw};
    }

    public RectF getNodeRect(Node n) {
        float[] t = transform();
        // The node's bounds plus its x offset, mapped from spread to view coordinates.
        return new RectF((n.getLeft() + n.getXOffset()) * t[0] + t[1], n.getTop() * t[0] + t[2],
                (n.getRight() + n.getXOffset()) * t[0] + t[1], n.getBottom() * t[0] + t[2]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] t = transform();
        canvas.save();
        canvas.translate(t[1], t[2]);
        canvas.scale(t[0], t[0]);
        if (left != null) canvas.drawBitmap(left, 0, 0, paint);
        // Drawn under the translate and scale, so the right page sits one page width to the right
        // in spread units.
        if (right != null) canvas.drawBitmap(right, t[3], 0, paint);
        canvas.restore();
        // Drawn after restore because getNodeRect already returns view coordinates, which also
        // keeps the frame's 4 px stroke unscaled.
        if (node != null) canvas.drawRect(getNodeRect(node), frame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled view pass the touch on.
        if (disable) return false;
        // Only the finger lift reports. Returning true below keeps the gesture coming, so
        // ACTION_UP arrives.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            float[] t = transform();
            // Inverse of transform: with the example above, a tap at (500, 540) reports (374,
            // 500).
            listener.onReaderTeach((int) ((event.getX() - t[1]) / t[0]), (int) ((event.getY() - t[2]) / t[0]));
        }
        return true;
    }
}
