/*
 * Tests the guard schedule editor by itself, built from an intent holding enable and disable times
 * in seconds of the day, a seven-entry weekday array and the next-day flag. pickTime works the
 * TimePickerDialog as a user would, and saveOffered builds the options menu into a RoboMenu to see
 * whether the save item is there. The tests then read the result that save or back leaves behind.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuardTimerActivityTest {

    private static GuardTimerActivity start(int enable, int disable, boolean nextDay) {
        // Every test starts with the weekdays {1, 1, 1, 1, 1, 0, 0}.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GuardTimerActivity.class)
                .putExtra(GuardTimerActivity.EnableClock, enable)
                .putExtra(GuardTimerActivity.DisableClock, disable)
                .putExtra(GuardTimerActivity.Weekday, new int[]{1, 1, 1, 1, 1, 0, 0})
                .putExtra(GuardTimerActivity.NextDay, nextDay);
        ActivityController<GuardTimerActivity> c = Robolectric.buildActivity(GuardTimerActivity.class, intent);
        return c.setup().get();
    }

    /** Taps a time field and sets the picker the way a user would. */
    private static void pickTime(GuardTimerActivity a, int viewId, int hour, int minute) {
        a.findViewById(viewId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set and then confirmed; the dialog used is the latest one the click
        // opened.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean saveOffered(GuardTimerActivity a) {
        // A fresh menu on each call reflects the screen's state at that moment.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_save) != null;
    }

    @Test
    public void editsTheScheduleAndReturnsItFromTheSaveItem() {
        // 8 * 3600 = 28800 shows as "08:00", and 18 * 3600 + 30 * 60 = 66600 as "18:30".
        GuardTimerActivity a = start(8 * 3600, 18 * 3600 + 30 * 60, false);
        assertEquals("08:00", ((TextView) a.findViewById(R.id.enableclock_time)).getText().toString());
        assertEquals("18:30", ((TextView) a.findViewById(R.id.disableclock_time)).getText().toString());
        // With nothing changed yet, the save item is absent.
        assertFalse(saveOffered(a));

        pickTime(a, R.id.enableclock_time, 9, 15);
        pickTime(a, R.id.disableclock_time, 20, 0);
        // weekday6 is the seventh entry, turned from 0 to 1.
        a.findViewById(R.id.weekday6).performClick();
        assertTrue(saveOffered(a));

        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());
        // Save finishes with the result code 10001.
        assertEquals(10001, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // 9:15 comes back as 9 * 3600 + 15 * 60 = 33300 seconds, and 20:00 as 72000.
        assertEquals(9 * 3600 + 15 * 60, result.getIntExtra(GuardTimerActivity.EnableClock, -1));
        assertEquals(20 * 3600, result.getIntExtra(GuardTimerActivity.DisableClock, -1));
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 0, 1}, result.getIntArrayExtra(GuardTimerActivity.Weekday));
        // 20:00 is after 9:15, so the window stays within one day.
        assertFalse(result.getBooleanExtra(GuardTimerActivity.NextDay, true));
    }

    @Test
    public void aDisableTimeBeforeTheEnableTimeEndsOnTheNextDay() {
        GuardTimerActivity a = start(22 * 3600, 23 * 3600, false);
        TextView label = a.findViewById(R.id.disable_time_text);
        // 22:00 to 23:00 ends the same day, so the label reads Time_machine.
        assertEquals(a.getString(R.string.Time_machine), label.getText().toString());

        // 6:00 is before 22:00, so the disable time falls on the next day and the label turns to
        // Time_machine2.
        pickTime(a, R.id.disableclock_time, 6, 0);
        assertEquals(a.getString(R.string.Time_machine2), label.getText().toString());

        // Moving the enable time before the disable time brings the window back to one day.
        pickTime(a, R.id.enableclock_time, 5, 0);
        assertEquals(a.getString(R.string.Time_machine), label.getText().toString());
        // Enable at 7:00 is after disable at 6:00 again, so the saved NextDay is true.
        pickTime(a, R.id.enableclock_time, 7, 0);
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(GuardTimerActivity.NextDay, false));
    }

    @Test
    public void backLeavesWithoutAResult() {
        GuardTimerActivity a = start(0, 0, false);
        // Home finishes without setting a result, so no result intent exists.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
    }
}
