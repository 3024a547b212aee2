/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting): no registry serves that
 * library under this package. A View that draws each data set as a line in its colour, scaled to
 * the axis minimum and maximum that were set (else the data's); axis lines, grid, labels, circles
 * and values only where their flags are on. Labels are drawn inside the plot area, which fills
 * the view inside its padding.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Only the (Context, AttributeSet) constructor exists and there is no touch handling, legend or
 * description, so the library chart's zooming, dragging, highlighting and legend do not happen
 * here.
 */
public class LineChart extends View {

    private static final int AXIS_COLOR = Color.GRAY;
    private static final int GRID_COLOR = Color.LTGRAY;
    private static final DecimalFormat FORMAT = new DecimalFormat("0.##");

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final float mDensity;
    private LineData mData;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Shown on the next draw, e.g. after invalidate(); null clears the chart. */
    public void setData(LineData data) {
        mData = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data the library's chart shows its no-data text, while this stub leaves the view
        // blank.
        if (mData == null) {
            return;
        }
        RectF c = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // data bounds: {xMin, xMax, yMin, yMax}
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getEntries()) {
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        float[] x = range(mXAxis, b[0], b[1]);
        float[] y = range(mAxisLeft, b[2], b[3]);
        drawXAxis(canvas, c, x);
        drawYAxis(canvas, mAxisLeft, c, true, y);
        drawYAxis(canvas, mAxisRight, c, false, range(mAxisRight, b[2], b[3]));

        canvas.save();
        canvas.clipRect(c);
        // Every data set is scaled against the left axis range, whereas the library plots a set
        // against the right axis when its axis dependency says so.
        for (LineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set, c, x, y);
        }
        canvas.restore();
    }

    /** The axis' {min, max}, never empty. */
    private static float[] range(AxisBase axis, float dataMin, float dataMax) {
        if (dataMin > dataMax) {
            dataMin = 0f;
            dataMax = 1f;
        }
        float min = axis.getAxisMinimum(dataMin);
        float max = axis.getAxisMaximum(dataMax);
        return new float[] {min, max > min ? max : min + 1f};
    }

    private static float toX(RectF c, float[] x, float value) {
        return c.left + (value - x[0]) / (x[1] - x[0]) * c.width();
    }

    private static float toY(RectF c, float[] y, float value) {
        return c.bottom - (value - y[0]) / (y[1] - y[0]) * c.height();
    }

    /** Label values: multiples of a round step (1, 2 or 5 times a power of ten), about six. */
    private static float[] labelValues(float[] r) {
        // Any label count or granularity set on the axis is ignored here, unlike in the library,
        // which spaces its labels by them.
        double raw = (r[1] - r[0]) / 5.0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double step = (n > 5 ? 10 : n > 2 ? 5 : n > 1 ? 2 : 1) * magnitude;
        double first = Math.ceil(r[0] / step) * step;
        int count = (int) Math.floor((r[1] - first) / step + 1e-6) + 1;
        float[] values = new float[Math.max(count, 0)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }

    private Paint linePaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStrokeWidth(mDensity);
        return p;
    }

    private Paint textPaint(AxisBase axis) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(axis.getTextColor());
        p.setTextSize(axis.getTextSize() * mDensity);
        return p;
    }

    private void drawXAxis(Canvas canvas, RectF c, float[] x) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float edge = bottom ? c.bottom : c.top;
        if (mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(c.left, edge, c.right, edge, linePaint(AXIS_COLOR));
        }
        Paint grid = linePaint(GRID_COLOR);
        grid.setPathEffect(mXAxis.getGridDashPathEffect(mDensity));
        Paint text = textPaint(mXAxis);
        for (float v : labelValues(x)) {
            float px = toX(c, x, v);
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, c.top, px, c.bottom, grid);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                String label = FORMAT.format(v);
                float w = text.measureText(label);
                float tx = px - w / 2;
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    tx = Math.max(c.left, Math.min(tx, c.right - w));
                }
                canvas.drawText(label, tx, bottom ? edge - text.descent() : edge - text.ascent(), text);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF c, boolean left, float[] y) {
        if (!axis.isEnabled()) {
            return;
        }
        float edge = left ? c.left : c.right;
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(edge, c.top, edge, c.bottom, linePaint(AXIS_COLOR));
        }
        Paint grid = linePaint(GRID_COLOR);
        grid.setPathEffect(axis.getGridDashPathEffect(mDensity));
        Paint text = textPaint(axis);
        float pad = 2 * mDensity;
        for (float v : labelValues(y)) {
            float py = toY(c, y, v);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(c.left, py, c.right, py, grid);
            }
            if (axis.isDrawLabelsEnabled()) {
                String label = FORMAT.format(v);
                float tx = left ? edge + pad : edge - pad - text.measureText(label);
                canvas.drawText(label, tx, py - text.descent(), text);
            }
        }
        if (axis.isDrawZeroLineEnabled() && y[0] <= 0 && 0 <= y[1]) {
            float py = toY(c, y, 0);
            canvas.drawLine(c.left, py, c.right, py, linePaint(AXIS_COLOR));
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, RectF c, float[] x, float[] y) {
        List<Entry> entries = set.getEntries();
        Paint line = linePaint(set.getColor());
        line.setStrokeWidth(set.getLineWidth() * mDensity);
        for (int i = 1; i < entries.size(); i++) {
            Entry a = entries.get(i - 1);
            Entry e = entries.get(i);
            canvas.drawLine(toX(c, x, a.getX()), toY(c, y, a.getY()),
                    toX(c, x, e.getX()), toY(c, y, e.getY()), line);
        }
        Paint circle = linePaint(set.getCircleColor());
        Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
        value.setColor(set.getColor());
        value.setTextSize(9 * mDensity);
        for (Entry e : entries) {
            float px = toX(c, x, e.getX());
            float py = toY(c, y, e.getY());
            // Circles are drawn solid in the circle colour, without the hole the library draws in
            // them by default.
            if (set.isDrawCirclesEnabled()) {
                canvas.drawCircle(px, py, set.getCircleRadius() * mDensity, circle);
            }
            if (set.isDrawValuesEnabled()) {
                // The set's value text size and value formatter are ignored, so values always use
                // 9dp text and the fixed two-decimal format.
                String label = FORMAT.format(e.getY());
                canvas.drawText(label, px - value.measureText(label) / 2, py - 4 * mDensity, value);
            }
        }
    }
}
