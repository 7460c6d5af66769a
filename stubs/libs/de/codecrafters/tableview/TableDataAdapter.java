/*
 * Builds each list row anew as a horizontal LinearLayout of equal-weight cell views, one for each
 * column that TableView sets.
 */
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Stand-in for SortableTableView's data adapter: each row is the cell views of its columns side by
 * side, in equal widths.
 */
public abstract class TableDataAdapter<T> extends ArrayAdapter<T> {

    private int columnCount;

    public TableDataAdapter(Context context, List<T> data) {
        super(context, -1, data);
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        for (int column = 0; column < columnCount; column++) {
            row.addView(getCellView(position, column, row), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
