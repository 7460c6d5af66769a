/*
 * Lays out a header row above a ListView that fills the rest of the height. The column count, 4
 * until set, goes to the data adapter and rebuilds the equal-width header cells.
 */
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

/**
 * Stand-in for SortableTableView's TableView, which no registry here serves: a header row over a
 * list of rows, each row made of the data adapter's cell views, one per column.
 */
public class TableView<T> extends LinearLayout {

    private final LinearLayout headerView;
    private final ListView dataView;
    private int columnCount = 4;
    private TableDataAdapter<T> dataAdapter;
    private SimpleTableHeaderAdapter headerAdapter;

    public TableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
        headerView = new LinearLayout(context);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dataView = new ListView(context);
        addView(dataView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        if (dataAdapter != null) {
            dataAdapter.setColumnCount(columnCount);
        }
        renderHeader();
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.dataAdapter = dataAdapter;
        dataAdapter.setColumnCount(columnCount);
        dataView.setAdapter(dataAdapter);
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        renderHeader();
    }

    private void renderHeader() {
        headerView.removeAllViews();
        if (headerAdapter != null) {
            for (int column = 0; column < columnCount; column++) {
                headerView.addView(headerAdapter.getHeaderView(column, headerView), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }
}
