/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting): no registry serves that
 * library under this package. One point of a line.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
