/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting): no registry serves that
 * library under this package. Holds what LineChart needs to draw one axis.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public abstract class AxisBase {

    boolean mEnabled = true;
    boolean mDrawAxisLine = true;
    boolean mDrawGridLines = true;
    boolean mDrawLabels = true;
    float mTextSize = 10f;
    int mTextColor = Color.BLACK;
    Float mMinimum;
    Float mMaximum;
    float[] mGridDash;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    /** In dp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setAxisMinimum(float min) {
        mMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mMaximum = max;
    }

    /** Dash and gap lengths in dp. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDash = new float[] {lineLength, spaceLength, phase};
    }

    // The rest is for LineChart, which draws the axis.

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /** The minimum that was set, else the data's. */
    public float getAxisMinimum(float dataMin) {
        return mMinimum != null ? mMinimum : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return mMaximum != null ? mMaximum : dataMax;
    }

    /** null for solid grid lines. */
    public DashPathEffect getGridDashPathEffect(float density) {
        if (mGridDash == null) {
            return null;
        }
        // The lengths are scaled by density here, while MPAndroidChart's enableGridDashedLine
        // passes them to the DashPathEffect unscaled.
        return new DashPathEffect(new float[] {mGridDash[0] * density, mGridDash[1] * density},
                mGridDash[2] * density);
    }
}
