/*
 * Shows a calendar picker for a single date and sends the chosen date to JavaScript as epoch
 * milliseconds through the callback passed to onShow.
 */
package com.telnovik.ubase.module;

import android.app.Activity;

import com.github.gzuliyujiang.calendarpicker.CalendarPicker;
import com.github.gzuliyujiang.calendarpicker.OnSingleDatePickListener;
import com.telnovik.ubase.base.BaseModule;
import com.telnovik.ubase.utils.LogUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Date;

public class UCalendarPicker extends BaseModule {

    private static final String TAG = "UCalendarPicker";

    @UniJSMethod(uiThread = false)
    public void onShow(final UniJSCallback successCallback) {
        LogUtils.e(TAG, "onShow");
        // The context is cast to Activity, so calling this with a non-Activity context throws
        // ClassCastException.
        CalendarPicker datePicker = new CalendarPicker((Activity) getContext());
        datePicker.setRangeDateOnFuture(3);
        // The listener passes date.getTime(), milliseconds since 1970 UTC, to the JS callback once
        // per pick.
        datePicker.setOnSingleDatePickListener(new OnSingleDatePickListener() {
            @Override
            public void onSingleDatePicked(Date date) {
                // 在这里执行选定日期后的操作
                successCallback.invoke(date.getTime());
            }
        });
        // onShow returns right after showing the picker; the result arrives later through the
        // listener.
        datePicker.show();
    }
}
