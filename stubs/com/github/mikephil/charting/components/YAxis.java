/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting): no registry serves that
 * library under this package.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private boolean mDrawZeroLine = false;

    /** Draws a line at y = 0 when 0 is in range. */
    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }
}
