/*
 * Dialog fragment that collects a date range. newInstance stores the listener and the calendar
 * flag, and onCreateView applies the flag to both pickers. The confirm button reports both dates
 * and then closes the dialog.
 */
package it.galsanor.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import it.galsanor.R;

/**
 * Dialog with a start and an end date picker; confirming hands both dates to the listener.
 */
public class DateRangePickerFragment extends DialogFragment {

    /**
     * Both are held in fields, not in the fragment arguments, so only an instance built by
     * newInstance has them.
     */
    private OnDateRangeSelectedListener onDateRangeSelectedListener;
    private boolean calendarViewShown;

    /**
     * With calendarViewShown, a month calendar shows beside each picker's spinners.
     */
    public static DateRangePickerFragment newInstance(OnDateRangeSelectedListener callback, boolean calendarViewShown) {
        DateRangePickerFragment dateRangePickerFragment = new DateRangePickerFragment();
        dateRangePickerFragment.onDateRangeSelectedListener = callback;
        dateRangePickerFragment.calendarViewShown = calendarViewShown;
        return dateRangePickerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.date_range_picker, container, false);
        final DatePicker startDate = (DatePicker) root.findViewById(R.id.date_range_start);
        final DatePicker endDate = (DatePicker) root.findViewById(R.id.date_range_end);
        startDate.setCalendarViewShown(calendarViewShown);
        endDate.setCalendarViewShown(calendarViewShown);
        root.findViewById(R.id.date_range_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based, as the listener expects.
                onDateRangeSelectedListener.onDateRangeSelected(startDate.getDayOfMonth(), startDate.getMonth(), startDate.getYear(),
                        endDate.getDayOfMonth(), endDate.getMonth(), endDate.getYear());
                dismiss();
            }
        });
        return root;
    }

    public interface OnDateRangeSelectedListener {
        /**
         * Months run from 0 to 11, while day and year are as the pickers show them; for example,
         * the third of the first month arrives as day 3, month 0.
         */
        void onDateRangeSelected(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear);
    }
}
