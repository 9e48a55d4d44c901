package com.telnovik.ubase.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CalendarView;

import com.telnovik.ubase.Replies;
import com.telnovik.ubase.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UCalendarPickerTest {

    static void tap(CalendarView calendar, long day) {
        Rect bounds = new Rect();
        assertTrue(calendar.getBoundsForDate(day, bounds));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPickedDayReachesTheCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UCalendarPicker picker = Replies.module(UCalendarPicker.class, activity);
        Replies picked = new Replies();
        picker.onShow(picked);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CalendarView calendar = (CalendarView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);

        Calendar day = Calendar.getInstance();
        Calendar limit = (Calendar) day.clone();
        limit.add(Calendar.MONTH, 3);
        assertTrue(calendar.getMinDate() <= day.getTimeInMillis() && calendar.getMaxDate() >= limit.getTimeInMillis() - 1000);
        assertTrue(calendar.getMinDate() > day.getTimeInMillis() - 24 * 3600 * 1000L);
        assertTrue(calendar.getMaxDate() < limit.getTimeInMillis() + 24 * 3600 * 1000L);

        int month = day.get(Calendar.MONTH);
        day.add(Calendar.DAY_OF_MONTH, 1);
        if (day.get(Calendar.MONTH) != month) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        tap(calendar, day.getTimeInMillis());
        assertEquals(day.getTimeInMillis(), picked.all.get(0));
        assertFalse(dialog.isShowing());
    }
}
