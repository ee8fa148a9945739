/*
 * Small circular gauge view: a translucent 280° track, a progress arc whose color comes from a
 * level color scheme, and a short needle through the center pointing at the arc's end. setProgress
 * takes a fraction in the range 0 to 1, maps it to a color and redraws.
 */
package com.opera.max.ui.lockscreen;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.util.ColorMapper;
import com.opera.max.util.LevelColorSchemes;

public class SmallGauge extends View {
    private float progress;
    private float strokeWidth;
    private Paint paint;
    private int progressColor;
    private int backgroundColor;
    private RectF arcBounds = new RectF();
    private ColorMapper colorScale = LevelColorSchemes.getScheme(false);

    public SmallGauge(Context context) {
        super(context);
        initPaint();
    }

    public SmallGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SmallGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @TargetApi(21)
    public SmallGauge(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        // Plain Views skip onDraw unless this flag is cleared.
        setWillNotDraw(false);
        // 6 dp stroke, converted to pixels.
        strokeWidth = getResources().getDisplayMetrics().density * 6;
        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        backgroundColor = 0x77ffffff;
        // Progress is still 0 here, so the initial color is the scheme's color for 0.
        progressColor = colorScale.map((int) (progress * 100));
    }

    public void setProgress(float progressValue) {
        progress = progressValue;
        // The color is looked up by whole percent, e.g. 0.374 maps as 37.
        progressColor = colorScale.map((int) (progress * 100));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // A square arc box shrunk by one stroke width, so the half of the stroke drawn outside the
        // path stays inside the view.
        float smallerDimension = Math.min(availWidth, availHeight) - strokeWidth;
        float left = getPaddingLeft() + availWidth * 0.5f - smallerDimension * 0.5f;
        float right = left + smallerDimension;
        float top = getPaddingTop() + availHeight * 0.5f - smallerDimension * 0.5f;
        float bottom = top + smallerDimension;
        arcBounds.set(left, top, right, bottom);
        // Canvas angles start at 3 o'clock and run clockwise; 130° plus a 280° sweep ends at 50°,
        // leaving a gap at the bottom.
        float startAngle = 130;
        float gaugeAngle = 280;
        paint.setColor(backgroundColor);
        canvas.drawArc(arcBounds, startAngle, gaugeAngle, false, paint);
        paint.setColor(progressColor);
        // Example: progress 0.5 sweeps 140°, ending at 270°, straight up.
        canvas.drawArc(arcBounds, startAngle, progress * gaugeAngle, false, paint);

        // The needle is one stroke width shorter than the radius.
        float lineLength = (right - left) * 0.5f - strokeWidth;
        float x = (float) (lineLength * Math.cos((progress * gaugeAngle + startAngle) * Math.PI / 180));
        float y = (float) (lineLength * Math.sin((progress * gaugeAngle + startAngle) * Math.PI / 180));

        // The start is moved back by a third of the needle vector, so the line runs from behind
        // the center to two-thirds of its length past it; at 270° it spans from L/3 below the
        // center to 2L/3 above it.
        float centerX = (right - left) * 0.5f + left - x / 3;
        float centerY = (bottom - top) * 0.5f + top - y / 3;
        paint.setColor(backgroundColor);
        canvas.drawLine(centerX, centerY, centerX + x, centerY + y, paint);
    }

}
