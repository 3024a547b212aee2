/*
 * Draws a horizontal level bar for a Recorder. On each draw it fills the view with the idle
 * colour, then fills a left part whose width is the recorder's current peak divided by the 16-bit
 * maximum. Within this class, redraws are requested only by setRecorder, by state changes and by
 * errors.
 */
package com.dorsazo.factorydetection.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorsazo.factorydetection.R;

/**
 * A level bar: the recorder's current input level, read each time the view is drawn.
 */
public class VUMeter extends View implements OnStateChangedListener {
    private static final float MAX_AMPLITUDE = 32767f;

    private final Paint mPaint = new Paint();
    private Recorder mRecorder;

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers the view as the recorder's only state listener, replacing any earlier one.
     */
    public void setRecorder(Recorder recorder) {
        mRecorder = recorder;
        recorder.setOnStateChangedListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(getResources().getColor(R.color.key_idle));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        // Without a recorder only the background is drawn.
        if (mRecorder == null) {
            return;
        }
        // Clamped at 1 so the bar never exceeds the width; 16384 gives about 0.5, so half the
        // width is filled.
        float level = Math.min(1f, mRecorder.getMaxAmplitude() / MAX_AMPLITUDE);
        mPaint.setColor(getResources().getColor(R.color.state_succeed));
        canvas.drawRect(0, 0, getWidth() * level, getHeight(), mPaint);
    }

    @Override
    public void onStateChanged(int state) {
        // Redraws so that the bar falls back to the empty background, since the recorder reports 0
        // when it is not recording.
        invalidate();
    }

    @Override
    public void onError(int errorcode) {
        invalidate();
    }
}
