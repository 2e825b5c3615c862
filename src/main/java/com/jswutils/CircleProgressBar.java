/*
 * Draws a circular progress indicator inside the largest square that fits within the padding.
 * setProgress clamps and stores the value, and requests a redraw only when the value changes.
 * onDraw recomputes the ring bounds from the current size on every pass.
 */
package com.jswutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: a grey track and an arc clockwise from the top covering progress percent
 * (0..100, clamped), with the percentage written in the middle.
 */
public class CircleProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths and text size are given in dp and multiplied by the screen density, so a
        // width of 4 becomes 12 pixels at density 3.
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    public void setProgress(int progress) {
        // Clamping happens before the comparison, so 150 is stored as 100, and a later call with
        // 120 triggers no redraw.
        progress = Math.max(0, Math.min(100, progress));
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width because the stroke is centred on the path;
        // this keeps it inside the square. At density 3 the inset is 6 px.
        float half = arcPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // An angle of -90 starts the arc at twelve o'clock; 25 percent gives a clockwise sweep of
        // 90 degrees.
        canvas.drawArc(oval, -90, progress * 360f / 100, false, arcPaint);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the text vertically on the ring.
        float y = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", oval.centerX(), y, textPaint);
    }
}
