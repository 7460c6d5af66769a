package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's chart parts (legend and axes), which no registry here serves: each
 * part keeps the text size, in dp, that the chart draws its labels with.
 */
public abstract class ComponentBase {

    private float textSize = 10f;

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
