/*
 * Shows the HACCP records of the loaded range as a table, with the value columns the user picks,
 * and opens the same range as a chart. The parent activity loads the range, sets fileShowed,
 * startDate and endDate, and then calls printTable. printTable resets dynamicColToShow to every
 * value column and draws the table. The column dialog passes that same map to ColConfigAdapter,
 * whose checkboxes add and remove entries directly, and closing the dialog draws the table again
 * from the map. Both buttons do nothing until a range is loaded.
 */
package it.galsanor.activities;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnClickListener;

import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import it.galsanor.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * HACCP records of a chosen range as a table of values. The range choice, the descriptor check
 * and the fetch of missing day files are those of the alarm history; the table shows the time and
 * the value columns the user chose, and the chart button opens the same range as a chart.
 */
public class HaccpActivity extends AlarmsHistoryActivity {

    /**
     * Header name to its column index in the merged rows, in display order.
     */
    private Map<String, Integer> dynamicColToShow = new LinkedHashMap<>();

    @Override
    protected void setTopBar() {
        super.setTopBar();
        ((TextView) findViewById(R.id.top_bar_title)).setText(getString(R.string.haccp_title));

        // The visibility is set on the button's parent view, so the whole container that holds the
        // button appears.
        ImageView columnConfBtn = (ImageView) findViewById(R.id.table_btn);
        ((View) columnConfBtn.getParent()).setVisibility(View.VISIBLE);
        columnConfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTableColumnConfigurator();
            }
        });

        ImageView chartBtn = (ImageView) findViewById(R.id.chart_btn);
        ((View) chartBtn.getParent()).setVisibility(View.VISIBLE);
        chartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to chart until a range has been loaded.
                if (fileShowed != null) {
                    Spinner timeSpinner = (Spinner) findViewById(R.id.time_spinner);
                    Intent i = new Intent(HaccpActivity.this, HaccpChartActivity.class);
                    // Both dates are sent as milliseconds since the epoch.
                    i.putExtra("startDate", startDate.getTime());
                    i.putExtra("endDate", endDate.getTime());
                    i.putExtra("dateLabel", (String) timeSpinner.getSelectedItem());
                    // True only when the time spinner's last entry is chosen: with five entries,
                    // position 4 gives true and positions 0 to 3 give false.
                    i.putExtra("dateCustom", timeSpinner.getSelectedItemPosition() == timeSpinner.getCount() - 1);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Every value column is shown again for a newly loaded range.
     */
    @Override
    protected void printTable() {
        dynamicColToShow.clear();
        List<String> columns = fileShowed.getHeaders();
        // Column 0 is the time and the last three hold alarms and events, as in the chart.
        for (int i = 1; i < columns.size() - 3; i++) {
            // Example: headers Time, T1, T2, T3, A1, A2, E give size 7, so i runs over 1 to 3 and
            // the map becomes T1→1, T2→2, T3→3. Four or fewer headers leave the map empty, and
            // only the time column shows. Two headers with the same name share one key, so only
            // the later column is kept.
            dynamicColToShow.put(columns.get(i), i);
        }
        printValuesTable();
    }

    /**
     * Builds each displayed row from the time cell plus the cells at the indices stored in the
     * map, in the map's iteration order. Since the map is a LinkedHashMap, a column that is
     * unticked and ticked again moves to the end, so columns show in the order they were last
     * ticked rather than in file order.
     */
    private void printValuesTable() {
        List<String> headers = new ArrayList<>();
        headers.add(fileShowed.getHeaders().get(0));
        headers.addAll(dynamicColToShow.keySet());
        List<String[]> rows = new ArrayList<>();
        for (String[] row : fileShowed.getRows()) {
            List<String> cells = new ArrayList<>();
            cells.add(row[0]);
            for (Integer col : dynamicColToShow.values()) {
                cells.add(row[col]);
            }
            rows.add(cells.toArray(new String[cells.size()]));
        }

        TableView<String[]> tableView = (TableView<String[]>) findViewById(R.id.tableView);
        // The column count must equal the header array length: one for the time plus one per shown
        // column.
        tableView.setColumnCount(headers.size());
        tableView.setDataAdapter(new SimpleTableDataAdapter(this, rows));
        tableView.setHeaderAdapter(new SimpleTableHeaderAdapter(this, headers.toArray(new String[headers.size()])));
    }

    private void showTableColumnConfigurator() {
        // Nothing can be configured before a range is loaded.
        if (fileShowed == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.dialog_header, null);
        ((TextView) header.findViewById(R.id.header_title)).setText(getString(R.string.haccp_conf_table_title));
        View footer = inflater.inflate(R.layout.dialog_footer, null);
        // Ticks take effect at once in the shared map, so there is nothing to confirm.
        footer.findViewById(R.id.footer_confirm_button).setVisibility(View.GONE);

        // Offers, by index, the same value columns that printTable picks, including those now
        // hidden.
        List<MutablePair<String, Integer>> forAdapter = new ArrayList<>();
        List<String> columns = fileShowed.getHeaders();
        for (int i = 1; i < columns.size() - 3; i++) {
            forAdapter.add(new MutablePair<>(columns.get(i), i));
        }

        DialogPlus.newDialog(this)
                .setHeader(header)
                .setFooter(footer)
                .setGravity(Gravity.CENTER)
                .setContentHolder(new ListHolder())
                .setAdapter(new ColConfigAdapter(this, forAdapter, dynamicColToShow))
                .setExpanded(false)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        // Only the two close buttons draw the table again from the ticked columns;
                        // other clicks in the dialog do nothing here.
                        if (view.getId() == R.id.footer_close_button || view.getId() == R.id.header_close_btn) {
                            dialog.dismiss();
                            printValuesTable();
                        }
                    }
                }).create().show();
    }

    /**
     * One row per column with a checkbox, ticked while the column is in the shown map. Ticking
     * puts the column's name and index in the map, unticking removes it.
     */
    public static class ColConfigAdapter extends ArrayAdapter<MutablePair<String, Integer>> {

        /**
         * This is the activity's own map, not a copy, so ticks change what printValuesTable draws.
         */
        private final Map<String, Integer> shown;

        public ColConfigAdapter(Context context, List<MutablePair<String, Integer>> columns, Map<String, Integer> shown) {
            super(context, R.layout.col_config_item, columns);
            this.shown = shown;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.col_config_item, parent, false);
            final MutablePair<String, Integer> column = getItem(position);
            CheckBox check = (CheckBox) view.findViewById(R.id.col_config_check);
            // Rows are recycled, so the old listener is removed first; otherwise setChecked below
            // would fire it and add or remove the column of the row this view showed before.
            check.setOnCheckedChangeListener(null);
            check.setText(column.getLeft());
            check.setChecked(shown.containsKey(column.getLeft()));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Stored under the header name with its index in the row, matching the
                        // entries printTable makes.
                        shown.put(column.getLeft(), column.getRight());
                    } else {
                        shown.remove(column.getLeft());
                    }
                }
            });
            return view;
        }
    }
}
