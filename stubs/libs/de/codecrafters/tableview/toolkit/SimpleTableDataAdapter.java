package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.codecrafters.tableview.TableDataAdapter;

import java.util.List;

/**
 * Stand-in for SortableTableView's adapter of String arrays: one text cell per array element, blank
 * past the end of the array.
 */
public class SimpleTableDataAdapter extends TableDataAdapter<String[]> {

    public SimpleTableDataAdapter(Context context, List<String[]> data) {
        super(context, data);
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        TextView textView = new TextView(getContext());
        textView.setPadding(20, 10, 20, 10);
        String[] row = getItem(rowIndex);
        textView.setText(columnIndex < row.length ? row[columnIndex] : "");
        return textView;
    }
}
