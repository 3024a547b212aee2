/*
 * Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting): no registry serves that
 * library under this package. The lines of one chart.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> mDataSets;

    public LineData(LineDataSet... dataSets) {
        // This list has a fixed size, unlike the library's growable one.
        mDataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}
