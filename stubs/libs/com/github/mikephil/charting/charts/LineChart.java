/*
 * Draws the chart from its LineData on every onDraw and has no touch, zoom or animation handling.
 * Unlike MPAndroidChart, which lays out stepped axis labels and grid lines, this stub labels only
 * the y minimum and maximum and the first and last x values. It never draws the right axis.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChart, which no registry here serves. It draws its LineData:
 * axes scaled to the values, the first and last x labels, one line with dots per data set, the
 * legend and the description.
 */
public class LineChart extends View {

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawGridBackground = true;
    private String description = "";
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    /**
     * This stand-in writes no log.
     */
    public void setLogEnabled(boolean enabled) {
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Drawing reads the data each time, so nothing is cached to refresh.
     */
    public void notifyDataSetChanged() {
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = px(xAxis.getTextSize());
        float left = px(48), top = px(16), right = getWidth() - px(16), bottom = getHeight() - textSize * 4;
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);

        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        int lastX = data == null ? 0 : data.getXVals().size() - 1;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (Entry e : set.getYVals()) {
                    min = Math.min(min, e.getVal());
                    max = Math.max(max, e.getVal());
                }
            }
        }
        if (min > max) {
            paint.setColor(Color.GRAY);
            canvas.drawText("No chart data available.", left, getHeight() / 2f, paint);
            return;
        }
        if (min == max) {
            min -= 1;
            max += 1;
        }

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(px(1));
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setTextSize(px(axisLeft.getTextSize()));
        // Axis values go through String.valueOf, so 3 prints as 3.0; MPAndroidChart formats them
        // with its value formatter instead.
        canvas.drawText(String.valueOf(max), 0, top + textSize, paint);
        canvas.drawText(String.valueOf(min), 0, bottom, paint);
        paint.setTextSize(textSize);
        List<String> xVals = data.getXVals();
        canvas.drawText(xVals.get(0), left, bottom + textSize, paint);
        String lastLabel = xVals.get(lastX);
        canvas.drawText(lastLabel, right - paint.measureText(lastLabel), bottom + textSize, paint);

        float xStep = lastX > 0 ? (right - left) / lastX : 0;
        float yScale = (bottom - top) / (max - min);
        float legendX = left;
        paint.setStrokeWidth(px(2));
        for (ILineDataSet set : data.getDataSets()) {
            float prevX = 0, prevY = 0;
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = left + e.getXIndex() * xStep;
                float y = bottom - (e.getVal() - min) * yScale;
                paint.setColor(set.getColor());
                if (!first) {
                    canvas.drawLine(prevX, prevY, x, y, paint);
                }
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, px(3), paint);
                prevX = x;
                prevY = y;
                first = false;
            }
            paint.setTextSize(px(legend.getTextSize()));
            paint.setColor(set.getColor());
            float legendY = bottom + textSize * 2.5f;
            canvas.drawRect(legendX, legendY - textSize * 0.8f, legendX + textSize * 0.8f, legendY, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), legendX + textSize, legendY, paint);
            legendX += textSize * 2 + paint.measureText(set.getLabel());
        }
        paint.setTextSize(textSize * 0.8f);
        canvas.drawText(description, right - paint.measureText(description), bottom + textSize * 3.8f, paint);
    }
}
