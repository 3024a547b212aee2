/*
 * Key test panel: callers add keys with addKey, then pass key down and up codes to setKeyDown and
 * setKeyUp, which change the matching keys' state and redraw. onDraw splits the whole view into
 * three columns and as many rows as needed, filling keys row by row in the order they were added,
 * and colours each cell by its state.
 */
package com.dorsazo.factorydetection.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorsazo.factorydetection.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the listed keys in a grid, each with its name, coloured by state: not yet pressed, down,
 * or pressed and released. Key codes it does not list are ignored.
 */
public class KeyTestView extends View {
    private static final int COLUMNS = 3;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DOWN = 1;
    private static final int STATE_TESTED = 2;

    private final List<Key> mKeys = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KeyTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 14 scaled pixels, so the labels follow the user's font size setting.
        mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
    }

    public void addKey(String name, int keyCode) {
        // Duplicate codes are allowed; setState updates every key with that code.
        mKeys.add(new Key(name, keyCode));
        invalidate();
    }

    public void setKeyDown(int keyCode) {
        setState(keyCode, STATE_DOWN);
    }

    public void setKeyUp(int keyCode) {
        // A later down shows a tested key as down again, and the next up returns it to tested.
        setState(keyCode, STATE_TESTED);
    }

    private void setState(int keyCode, int state) {
        for (Key key : mKeys) {
            if (key.code == keyCode) {
                key.state = state;
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mKeys.isEmpty()) {
            return;
        }
        // Rows rounded up: 7 keys give (7 + 2) / 3 = 3 rows, the last holding one key.
        int rows = (mKeys.size() + COLUMNS - 1) / COLUMNS;
        float cellWidth = (float) getWidth() / COLUMNS;
        float cellHeight = (float) getHeight() / rows;
        for (int i = 0; i < mKeys.size(); i++) {
            Key key = mKeys.get(i);
            float left = (i % COLUMNS) * cellWidth;
            // Index 4 lands in column 4 % 3 = 1 and row 4 / 3 = 1.
            float top = (i / COLUMNS) * cellHeight;
            int color;
            if (key.state == STATE_DOWN) {
                color = R.color.key_down;
            } else if (key.state == STATE_TESTED) {
                color = R.color.key_tested;
            } else {
                color = R.color.key_idle;
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(getResources().getColor(color));
            // A 2-pixel inset on every side leaves a 4-pixel gap between neighbouring cells.
            canvas.drawRect(left + 2, top + 2, left + cellWidth - 2, top + cellHeight - 2, mPaint);
            mPaint.setColor(getResources().getColor(R.color.key_text));
            // ascent is negative, so this centres the text: ascent -30, descent 8 and a 100-high
            // cell give a baseline at top + 61, the text spanning 31 to 69.
            canvas.drawText(key.name, left + cellWidth / 2,
                    top + (cellHeight - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
        }
    }

    private static class Key {
        final String name;
        final int code;
        /**
         * Only setKeyDown and setKeyUp change it.
         */
        int state = STATE_IDLE;

        Key(String name, int code) {
            this.name = name;
            this.code = code;
        }
    }
}
