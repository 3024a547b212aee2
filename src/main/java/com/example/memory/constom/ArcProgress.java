/*
 * Draws a round progress gauge: a light-gray 270 degree track, the finished part over it in the
 * finished colour, and the percentage centred as text. Both paints and the rectangle are created
 * once and reused on every draw; the setters clamp or store a value and request a redraw.
 */
package com.example.memory.constom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.memory.utli.Utils;

/**
 * A 270 degree arc with its finished part (progress 0..100) in the finished colour, and the
 * percentage in the middle.
 */
public class ArcProgress extends View {
    /**
     * Canvas angles run clockwise from three o'clock, so the arc starts at the lower left and ends
     * at 405 degrees, which is 45 degrees, leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float ARC_ANGLE = 270f;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress = 0;
    private int mFinishedStrokeColor = Color.GREEN;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(Utils.dp2px(getResources(), 8));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(Utils.sp2px(getResources(), 32));
    }

    public void setProgress(int progress) {
        // Clamped, so 150 shows 100% and -5 shows 0%.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        mFinishedStrokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the round stroke inside the view, so it is not
        // clipped at the edges.
        float inset = mArcPaint.getStrokeWidth() / 2;
        // The square side is the shorter edge, placed at the top left, so a view that is not
        // square leaves empty space to the right or below.
        float size = Math.min(getWidth(), getHeight());
        mRect.set(inset, inset, size - inset, size - inset);
        mArcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mRect, START_ANGLE, ARC_ANGLE, false, mArcPaint);
        mArcPaint.setColor(mFinishedStrokeColor);
        // Float arithmetic, so 33% sweeps 89.1 degrees without rounding.
        canvas.drawArc(mRect, START_ANGLE, ARC_ANGLE * mProgress / 100, false, mArcPaint);
        mTextPaint.setColor(mFinishedStrokeColor);
        // Subtracting half of ascent plus descent centres the text vertically: with an ascent of
        // -30 and a descent of 8, the baseline sits 11 px below the centre.
        canvas.drawText(mProgress + "%", mRect.centerX(),
                mRect.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }
}
