package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for SortableTableView's header adapter of plain titles: one bold text per column, blank
 * past the last title.
 */
public class SimpleTableHeaderAdapter {

    private final Context context;
    private final String[] headers;

    public SimpleTableHeaderAdapter(Context context, String... headers) {
        this.context = context;
        this.headers = headers;
    }

    public View getHeaderView(int columnIndex, ViewGroup parentView) {
        TextView textView = new TextView(context);
        textView.setPadding(20, 20, 20, 20);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(columnIndex < headers.length ? headers[columnIndex] : "");
        return textView;
    }
}
