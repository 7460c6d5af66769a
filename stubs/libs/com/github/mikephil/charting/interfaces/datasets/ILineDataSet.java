package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's line data set type: what the chart needs to draw one line.
 */
public interface ILineDataSet {

    List<Entry> getYVals();

    String getLabel();

    int getColor();

    int getCircleColor();
}
