/*
 * Plots the numeric columns of a HACCP record merged over a date range for the current device as a
 * line chart, and lets the user print it, share it as a PNG or choose which columns are drawn.
 * onCreate reads the range from the launching intent and loads the merged file. drawContent then
 * sets the range label, fills dynamicColToShow with every plottable column and draws the chart.
 * The column dialog hands that same map to its adapter and calls printChart again on close, so the
 * map is the state shared between dialog and chart. print and export both capture the chart view
 * as it is currently drawn.
 */
package it.galsanor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnClickListener;

import it.galsanor.R;
import it.galsanor.beans.Device;
import it.galsanor.beans.HccpFile;
import it.galsanor.managers.HaccpManager;
import it.galsanor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.MutablePair;

public class HaccpChartActivity extends BaseDeviceActivity {
    private static final String TAG = HaccpChartActivity.class.getSimpleName();

    /**
     * Taken from the intent extras; a missing extra gives 0 ms, i.e. the epoch.
     */
    private Date startDate;
    private Date endDate;
    private String dateLabel;
    private HccpFile file;
    private LineChart chart;
    /**
     * When true the label shows the explicit start and end dates; otherwise dateLabel is formatted
     * into a string resource.
     */
    private boolean dateCustom;

    /**
     * Header name to row index of each column to plot. Insertion order is kept, so in printChart
     * the i-th data set lines up with the i-th key. A repeated header name keeps its first
     * position but takes the later index.
     */
    private Map<String, Integer> dynamicColToShow = new LinkedHashMap<>();

    /**
     * Inclusive bounds; a reading outside [-100, 3000] is skipped rather than plotted.
     */
    private final static int MAX_VALUE_FOR_CHART = 3000;
    private final static int MIN_VALUE_FOR_CHART = -100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haccp_chart);
        // Both dates come in as epoch milliseconds.
        startDate = new Date(getIntent().getLongExtra("startDate", 0));
        endDate = new Date(getIntent().getLongExtra("endDate", 0));
        dateLabel = getIntent().getStringExtra("dateLabel");
        dateCustom = getIntent().getBooleanExtra("dateCustom", false);
        // Must run before drawContent, which reads the headers and rows of this file.
        file = HaccpManager.readAndMergeHccpFilesForDate(this, startDate, endDate);
        drawContent();
        setTopBar();
    }

    private void drawContent() {
        TextView chartText = (TextView) findViewById(R.id.chart_bar_text);
        if (dateCustom) {
            chartText.setText(DateFormatUtils.format(startDate, "yy/MM/dd") + " - " + DateFormatUtils.format(endDate, "yy/MM/dd"));
        } else {
            chartText.setText(String.format(getString(R.string.haccp_table_chart_interval_label), dateLabel));
        }

        List<String> columns = file.getHeaders();

        // Dynamic columns
        for (int i = 1; i < columns.size() - 3; i++) {
            // Index 0 holds the x-axis label and the last three headers are left out. With 6
            // headers only indices 1 and 2 are added; with fewer than 5 none are.
            dynamicColToShow.put(columns.get(i), i);
        }

        // Runs after the map is filled, since printChart plots only the columns in it.
        printChart();

        ImageView printButton = (ImageView) findViewById(R.id.print_btn);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });

        ImageView exportButton = (ImageView) findViewById(R.id.export_btn);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });

        ImageView columnConfBtn = (ImageView) findViewById(R.id.table_btn);
        columnConfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTableColumnConfigurator();
            }
        });
    }

    /**
     * Rebuilds every entry, label and data set from the rows on each call, so calling it again
     * after the dialog changes the map replaces the old data instead of adding to it.
     */
    private void printChart() {

        List<String[]> rows = file.getRows();
        chart = (LineChart) findViewById(R.id.chart);
        chart.setDrawGridBackground(false);

        // enable/disable show log
        chart.setLogEnabled(true);

        float fontDp = 14;

        Legend l = chart.getLegend();
        l.setTextSize(fontDp);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(fontDp);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(fontDp);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextSize(fontDp);

        Device device = getCurrentDevice();
        String description = device.getDeviceId();
        if (StringUtils.isNotBlank(device.getDeviceCustomName())) {
            description += " (" + device.getDeviceCustomName() + ")";
        }
        description += " - ";
        description += "ID: " + device.getStatusGateway().getUuidAsHex();
        // The text reads like "device-id (custom name) - ID: hex"; the part in brackets is added
        // only when the custom name is not blank.
        chart.setDescription(description);

        ArrayList<String> xVals = new ArrayList<>();
        // x is the index of the next x-axis label and counts only rows that are kept.
        int x = 0;
        List<List<Entry>> yValsArray = new ArrayList<>();

        // Positions in this list match positions in the key list built below, because both come
        // from the same LinkedHashMap.
        List<Integer> values = new ArrayList<>(dynamicColToShow.values());
        for (String[] row : rows) {
            boolean haveValidValue = false;
            for (int i = 0; i < values.size(); i++) {
                // Example with values [1, 2, 3] and row ["08:00", "4.5", "abc", "5000"]: column 1
                // adds entry (4.5, 0) to list 0, "abc" is not a number and 5000 is above the
                // maximum. "08:00" becomes label 0 and x becomes 1.
                String colValue = row[values.get(i)];
                if (!NumberUtils.isNumber(colValue)) {
                    continue;
                }
                float colValueFloat = NumberUtils.toFloat(colValue);
                if (colValueFloat < MIN_VALUE_FOR_CHART || colValueFloat > MAX_VALUE_FOR_CHART) {
                    // Out of valid range
                    continue;
                }

                haveValidValue = true;

                // One list per column position, so a column's values stay in the set named after
                // it even when an earlier column has no value yet.
                while (yValsArray.size() <= i) {
                    yValsArray.add(new ArrayList<Entry>());
                }
                List<Entry> yVals = yValsArray.get(i);
                yVals.add(new Entry(NumberUtils.toFloat(colValue, 0), x));
            }

            // A row with no plottable value gets no x-axis label, so the x indexes stay contiguous
            // and that row leaves no gap.
            if (haveValidValue) {
                xVals.add(row[0]);
                x++;
            }
        }

        List<ILineDataSet> dataSets = new ArrayList<>();

        int count = 0;
        Random rnd = new Random();
        List<String> keys = new ArrayList<>(dynamicColToShow.keySet());
        // One data set per list. Columns after the last one that ever had a valid value get no
        // list, so there can be fewer sets than keys.
        for (List<Entry> yVals : yValsArray) {
            String key = keys.get(count);
            LineDataSet setComp = new LineDataSet(yVals, key);
            setComp.setValueTextSize(fontDp);
            int color;
            // The palette is used from index 1. Past its end a random colour is picked, which
            // changes on every redraw.
            if (count + 1 < ColorTemplate.PASTEL_COLORS.length) {
                color = ColorTemplate.PASTEL_COLORS[count + 1];
            } else {
                color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
            }
            setComp.setColor(color);
            setComp.setCircleColor(color);
            dataSets.add(setComp);
            count++;
        }

        // Entries refer to xVals by index, so the labels and the entry x values must come from the
        // same counter.
        LineData data = new LineData(xVals, dataSets);

        chart.setData(data);
        // The chart keeps cached state from earlier data, so it is told of the change and then
        // redrawn.
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    private void setTopBar() {
        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.top_bar_title);
        title.setText(getString(R.string.haccp_title));

    }

    private void print() {
        // Uses the view's current size, so the chart must already be laid out; Bitmap.createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        chart.draw(canvas);

        // KitKat and later print through the framework. Older devices send a PNG to the cloud
        // print app if it is installed, or else open its store page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintHelper photoPrinter = new PrintHelper(this);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            photoPrinter.printBitmap("chart.jpg", bitmap); // "chart.jpg" is the print job name
        } else if (Utils.hasGoogleCloudPrint(this)) {
// Google Cloud Print

            try {
                File outputDir = getExternalCacheDir();
                // Saved as a uniquely named temp file in the app's external cache so it can be
                // handed to the other app through a file Uri.
                File outputFile = File.createTempFile("chart", ".png", outputDir);

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(outputFile);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error", e);
                        }
                    }
                }

                Intent gcpIntent = new Intent(Intent.ACTION_SEND);
                // Setting the package makes the send go only to the cloud print app instead of
                // showing a chooser.
                gcpIntent.setPackage("com.google.android.apps.cloudprint");
                gcpIntent.setType("text/html");

                gcpIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + " Document");

                gcpIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));

                startActivity(gcpIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        } else {
            // access to the web store and install the gcp app.

            Uri uri = Uri.parse("market://details?id=com.google.android.apps.cloudprint");
            // Opens the store listing so the user can install the print app.
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(appStoreIntent);

        }

    }

    /**
     * Renders the chart the same way as print, saves it as a temp PNG and offers it to any app
     * that takes an image. Any exception along the way is logged and nothing is shared.
     */
    private void export() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            chart.draw(canvas);

            File outputDir = getExternalCacheDir();
            File outputFile = File.createTempFile("chart", ".png", outputDir);

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(outputFile);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error", e);
                    }
                }
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
            // The chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(share, "Share Image"));
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Builds a dialog listing the plottable columns with a header title and a footer whose confirm
     * button is hidden. Either close button redraws the chart from the map's state at that moment.
     */
    private void showTableColumnConfigurator() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.dialog_header, null);
        TextView titleInput = (TextView) header.findViewById(R.id.header_title);
        titleInput.setText(getString(R.string.haccp_conf_table_title));
        //Footer
        View footer = inflater.inflate(R.layout.dialog_footer, null);
        footer.findViewById(R.id.footer_confirm_button).setVisibility(View.GONE);
        List<MutablePair<String, Integer>> forAdapter = new ArrayList<>();

        List<String> columns = file.getHeaders();
        // Dynamic columns
        for (int i = 1; i < columns.size() - 3; i++) {
            // Same index range as in drawContent, so each pair matches an entry that can exist in
            // dynamicColToShow.
            forAdapter.add(new MutablePair<>(columns.get(i), i));
        }
        // The map itself is passed, not a copy made here, so printChart on close reads whatever
        // the map holds then.
        final HaccpActivity.ColConfigAdapter adapter = new HaccpActivity.ColConfigAdapter(this, forAdapter, dynamicColToShow);

        DialogPlus dialog = DialogPlus.newDialog(this)
                .setHeader(header)
                .setFooter(footer)
                .setGravity(Gravity.CENTER)
                .setContentHolder(new ListHolder())
                .setAdapter(adapter)
                .setExpanded(false)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            // Footer close dismisses the dialog and then redraws; the header close
                            // button below does the same steps in the other order.
                            case R.id.footer_close_button:
                                dialog.dismiss();
                                printChart();
                                break;

                            case R.id.header_close_btn:
                                printChart();
                                dialog.dismiss();
                                break;
                        }
                    }
                }).create();
        ListView listView = (ListView) dialog.getHolderView();
        // The dialog list view is set to the app's dialog background colour.
        listView.setBackgroundColor(getResources().getColor(R.color.background_dialog));
        dialog.show();
    }

}
