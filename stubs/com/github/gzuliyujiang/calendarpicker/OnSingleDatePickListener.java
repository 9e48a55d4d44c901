// Stand-in for AndroidPicker's CalendarPicker (com.github.gzuliyujiang.calendarpicker), which no
// registry we reach serves: a small replacement written from UCalendarPicker, a dialog holding
// Android's CalendarView.
package com.github.gzuliyujiang.calendarpicker;

import java.util.Date;

public interface OnSingleDatePickListener {

    void onSingleDatePicked(Date date);
}
