/*
 * Custom View that draws LCD test patterns: a 16-step gray ramp, a white frame on black, or both,
 * chosen by two flags. The setters only store the flags and do not invalidate, so a new pattern
 * appears on the next onDraw.
 */
package com.dorsazo.factorydetection.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LcdTestView extends View {
    private boolean grayScale = false;
    private boolean paneBorder = false;
    private Paint mPaint = new Paint();
    private Rect mRect = new Rect();

    public LcdTestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LcdTestView(Context context) {
        this(context, null);
    }

    public LcdTestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void grayScale(boolean grayScale) {
        this.grayScale = grayScale;
    }

    public void paneBorder(boolean paneBorder) {
        this.paneBorder = paneBorder;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.grayScale) {
            // 16 vertical bars stepping through gray levels
            this.mPaint.setStyle(Paint.Style.FILL);
            getDrawingRect(this.mRect);
            // With integer division, a width of 1000 gives 62 px bars that end at 992, leaving an
            // 8 px strip at the right undrawn.
            int partWidth = getWidth() / 16;
            int index = 0;
            while(index < 16) {
                // Across indices 0 to 15, gray steps 0, 16, and so on up to 240, giving darkest at
                // the left and lightest at the right.
                int gray = index * 16;
                if (gray > 255) {
                    gray = 255;
                }
                this.mPaint.setColor(Color.rgb(gray, gray, gray));
                this.mRect.left = partWidth * index;
                index++;
                this.mRect.right = partWidth * index;
                canvas.drawRect(this.mRect, this.mPaint);
            }
            canvas.drawRect(this.mRect, this.mPaint);
        }
        if (this.paneBorder) {
            // When both flags are set, this black fill paints over the gray bars, so only the
            // border remains.
            canvas.drawColor(Color.BLACK);
            this.mPaint.setColor(Color.WHITE);
            this.mPaint.setStyle(Paint.Style.STROKE);
            this.mPaint.setStrokeWidth(5.0F);
            getDrawingRect(this.mRect);
            canvas.drawRect(this.mRect, this.mPaint);
        }
    }
}
