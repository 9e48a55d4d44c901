// Stand-in for AndroidPicker's CalendarPicker (com.github.gzuliyujiang.calendarpicker), which no
// registry we reach serves: a small replacement written from UCalendarPicker, a dialog holding
// Android's CalendarView.
package com.github.gzuliyujiang.calendarpicker;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CalendarView;

import java.util.Calendar;

/**
 * A dialog to pick one day; picking a day hands it, at midnight, to the listener and closes the
 * dialog.
 */
public class CalendarPicker extends Dialog {

    private final CalendarView mCalendarView;
    private OnSingleDatePickListener mListener;

    public CalendarPicker(Activity activity) {
        super(activity);
        mCalendarView = new CalendarView(activity);
        mCalendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(year, month, dayOfMonth);
            if (mListener != null) {
                mListener.onSingleDatePicked(day.getTime());
            }
            dismiss();
        });
        setContentView(mCalendarView);
    }

    /** Only today through that many months ahead can be picked. */
    public void setRangeDateOnFuture(int months) {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, months);
        mCalendarView.setMaxDate(end.getTimeInMillis());
        mCalendarView.setMinDate(System.currentTimeMillis());
    }

    public void setOnSingleDatePickListener(OnSingleDatePickListener listener) {
        mListener = listener;
    }
}
