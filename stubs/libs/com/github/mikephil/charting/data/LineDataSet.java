package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet: the entries of one line, its label and its colours.
 */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> yVals;
    private final String label;
    /**
     * Both colours start as plain blue in this stub, where MPAndroidChart defaults to a light
     * blue.
     */
    private int color = Color.BLUE;
    private int circleColor = Color.BLUE;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    /** This stand-in draws no value labels. */
    public void setValueTextSize(float size) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    @Override
    public List<Entry> getYVals() {
        return yVals;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }
}
