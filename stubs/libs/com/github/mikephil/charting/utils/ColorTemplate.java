package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart's colour palettes: soft colours that stay apart on a white chart.
 */
public class ColorTemplate {

    public static final int[] PASTEL_COLORS = {
            Color.rgb(96, 125, 139), Color.rgb(66, 133, 180), Color.rgb(230, 126, 80),
            Color.rgb(102, 170, 102), Color.rgb(180, 100, 160), Color.rgb(200, 160, 60)
    };
}
