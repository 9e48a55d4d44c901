/*
 * Robolectric test of the calendar picker: onShow opens a dialog whose content is a CalendarView
 * bounded by today and three months ahead, and tapping a day answers the callback with that day's
 * local midnight in milliseconds and closes the dialog. pickADay simulates the tap by finding the
 * day's bounds on screen and dispatching a down and an up touch at their centre; UniHostExample
 * reuses it.
 */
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

    static CalendarView calendarOf(Dialog dialog) {
        // The CalendarView is the first child of the dialog's content frame.
        return (CalendarView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps tomorrow (today on a month's last day) on the shown picker, and answers that day. */
    public static long pickADay(Dialog dialog) {
        Calendar day = Calendar.getInstance();
        int month = day.get(Calendar.MONTH);
        // The target moves to the next day but steps back if that leaves the month, so it stays in
        // today's month; on 31 January it stays 31 January.
        day.add(Calendar.DAY_OF_MONTH, 1);
        if (day.get(Calendar.MONTH) != month) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Truncates to local midnight, the value that getBoundsForDate and the callback are
        // compared against.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        Rect bounds = new Rect();
        CalendarView calendar = calendarOf(dialog);
        // getBoundsForDate answers false when the date has no bounds on screen, which fails the
        // test here.
        assertTrue(calendar.getBoundsForDate(day.getTimeInMillis(), bounds));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one down time and one point, so the view treats them as a single
            // tap.
            calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        }
        // Runs the picker's posted handling of the tap before returning.
        ShadowLooper.idleMainLooper();
        return day.getTimeInMillis();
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

        CalendarView calendar = calendarOf(dialog);
        Calendar limit = Calendar.getInstance();
        long today = limit.getTimeInMillis();
        limit.add(Calendar.MONTH, 3);
        // One day is 24 × 3600 × 1000 = 86,400,000 ms, so the min and max dates may differ from
        // now by less than a day.
        long day = 24 * 3600 * 1000L;
        assertTrue(Math.abs(calendar.getMinDate() - today) < day);
        assertTrue(Math.abs(calendar.getMaxDate() - limit.getTimeInMillis()) < day);

        // The first reply must be the picked midnight, as a long.
        assertEquals(pickADay(dialog), picked.all.get(0));
        assertFalse(dialog.isShowing());
    }
}
