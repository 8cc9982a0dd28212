/*
 * Draws everything in onDraw from fields that each setter changes before invalidating. The order
 * is a full ring in the round colour, then a progress arc over it, then the pause bars or the
 * percentage in the text colour.
 */
package com.selvafen.reader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring with a progress arc from the top, clockwise; the percentage or a pause sign in the middle. */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int roundColor = Color.LTGRAY, progressColor = Color.GREEN, textColor = Color.BLACK;
    /**
     * Sizes are in px, and progress starts at 0 out of 100.
     */
    private int roundWidth = 5, textSize = 18, max = 100, progress;
    private boolean textIsDisplayable = true, pause;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is inset by half the stroke so the ring stays inside the view: a 100x80 view
        // with width 5 gives centre (50, 40) and r = 37.5.
        float r = Math.min(cx, cy) - roundWidth / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(progressColor);
        // A max of 0 or less draws no arc and shows 0%. Example: progress 30 of 120 sweeps 90
        // degrees.
        float sweep = max > 0 ? 360f * progress / max : 0;
        // The start angle of -90 is the top, and a positive sweep runs clockwise.
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        // The pause sign replaces the percentage whenever it is set, even when text display is on.
        if (pause) {
            // Two bars, each r/5 wide and 0.8r tall, with a gap of 2r/5 between them around the
            // centre.
            float w = r / 5, h = r * 0.8f;
            canvas.drawRect(cx - 2 * w, cy - h / 2, cx - w, cy + h / 2, paint);
            canvas.drawRect(cx + w, cy - h / 2, cx + 2 * w, cy + h / 2, paint);
        } else if (textIsDisplayable) {
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // The long product keeps 100 * progress from overflowing int. The percent is
            // truncated, so 30 of 120 shows 25% and 1 of 3 shows 33%.
            String text = (max > 0 ? (int) (100L * progress / max) : 0) + "%";
            // ascent is negative, so shifting the baseline by minus half of ascent plus descent
            // centres the glyphs vertically.
            canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    public void setRoundWidth(int roundWidth) {
        this.roundWidth = roundWidth;
        invalidate();
    }

    public void setCircleColor(int color) {
        roundColor = color;
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setTextIsDisplayable(boolean displayable) {
        textIsDisplayable = displayable;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setPause(boolean pause) {
        this.pause = pause;
        invalidate();
    }
}
