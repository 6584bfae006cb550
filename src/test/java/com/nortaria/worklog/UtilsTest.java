/*
 * Checks the static helpers of Utils: period bounds, duration display, preference counters, cursor
 * reads, field binders and the custom period dialog. Each test calls Utils directly and compares
 * its answer with values worked out by hand, using the default time zone through Calendar.
 * Preferences and views come from the Robolectric application. The dialog test shows the dialog in
 * a bare activity and reads its callback.
 */
package com.nortaria.worklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.DatePicker;
import android.widget.EditText;

import com.nortaria.worklog.nortaria.FragmentSelectListener;
import com.nortaria.worklog.nortaria.PositionListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.Utils.CursorHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives each test a fresh application and preferences, and the counter test depends on
 * that.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static long date(int year, int month, int day, int hour, int minute) {
        // Months are zero-based (Calendar.MARCH), the time zone is the default one, and seconds
        // and milliseconds are zero.
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    @Test
    public void periodBoundsAreWholeDaysWeeksMonthsOrTheCustomRange() {
        long now = System.currentTimeMillis();
        long today = Utils.startOfDay(now);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(today);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Index 0 is today: it starts at 00:00 and ends at the last millisecond before tomorrow's
        // 00:00.
        assertEquals(today, Utils.getPeriodStart(0, null));
        assertEquals(tomorrow.getTimeInMillis() - 1, Utils.getPeriodEnd(0, null));
        // Index 4 ends just before today starts, one day back.
        assertEquals(today - 1, Utils.getPeriodEnd(4, null));

        assertEquals(Utils.startOfWeek(now), Utils.getPeriodStart(1, null));
        assertEquals(Utils.endOfWeek(now), Utils.getPeriodEnd(1, null));
        // Index 1 is this week and index 5 ends just before this week starts.
        assertEquals(Utils.startOfWeek(now) - 1, Utils.getPeriodEnd(5, null));

        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(Utils.getPeriodStart(2, null));
        assertEquals(1, month.get(Calendar.DAY_OF_MONTH));
        assertEquals(Utils.startOfDay(month.getTimeInMillis()), month.getTimeInMillis());
        // Adding 1 ms to the end of index 2 must land on the 1st of the next month, at 00:00.
        month.setTimeInMillis(Utils.getPeriodEnd(2, null) + 1);
        assertEquals(1, month.get(Calendar.DAY_OF_MONTH));
        // Index 6 ends just before this month starts.
        assertEquals(Utils.getPeriodStart(2, null) - 1, Utils.getPeriodEnd(6, null));

        // custom: from 00:00 of the first day to the last ms of the last day
        Bundle custom = new Bundle();
        custom.putLong("startDate", date(2026, Calendar.MARCH, 3, 15, 20));
        custom.putLong("endDate", date(2026, Calendar.MARCH, 5, 9, 0));
        // Custom range traced: a start of 3 March 15:20 rounds down to 3 March 00:00, and an end
        // of 5 March 09:00 becomes 6 March 00:00 minus 1 ms.
        assertEquals(date(2026, Calendar.MARCH, 3, 0, 0), Utils.getPeriodStart(9, custom));
        assertEquals(date(2026, Calendar.MARCH, 6, 0, 0) - 1, Utils.getPeriodEnd(9, custom));

        // unresolvable: custom without dates, all time, unknown index
        assertEquals(0, Utils.getPeriodStart(9, new Bundle()));
        // 0 stands for no bound: index 9 without its dates, index 8, and index 10, which is past
        // the ten period names.
        assertEquals(0, Utils.getPeriodEnd(9, null));
        assertEquals(0, Utils.getPeriodStart(8, custom));
        assertEquals(0, Utils.getPeriodEnd(10, custom));
        assertEquals(10, Utils.getPeriodNames().size());
    }

    @Test
    public void formatDurationKeepsTheSignAndFollowsTheFormatPreference() {
        // Values are minutes: 510 is 8 h 30, shown with two-digit minutes; 5 is "0:05".
        assertEquals("8:30", Utils.formatDuration(510));
        assertEquals("0:05", Utils.formatDuration(5));
        // The sign goes in front even when the hours are 0; -65 is 1 h 05 negated.
        assertEquals("-0:30", Utils.formatDuration(-30));
        assertEquals("-1:05", Utils.formatDuration(-65));

        App app = App.getInstance();
        // commit writes at once, so the next formatDuration call sees the decimal format.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_DurationFormat", app.getString(R.string.duration_format_decimal)).commit();
        // Decimal form is hours with two decimals: 510 / 60 = 8.5 gives "8.50", and -30 gives
        // "-0.50".
        assertEquals("8.50", Utils.formatDuration(510));
        assertEquals("-0.50", Utils.formatDuration(-30));
    }

    @Test
    public void countersStartAtOneAndMissingPreferencesAreZero() {
        // A preference that was never written reads as 0.
        assertEquals(0, Utils.getPrefInt("worklogEmptyState"));
        assertEquals(0, Utils.getPrefLong("reportsPeriodStart"));
        // Each key counts from 0 and the new value is returned, so a key's first increment gives
        // 1.
        assertEquals(1, Utils.incrementCounter("worklogEmptyState"));
        assertEquals(2, Utils.incrementCounter("worklogEmptyState"));
        assertEquals(1, Utils.incrementCounter("gtweb"));
        // Only the step of one is checked, since the launch count may already have moved when the
        // app started.
        int launches = Utils.incrementLaunchCount();
        assertEquals(launches + 1, Utils.incrementLaunchCount());
    }

    @Test
    public void cursorHelperGivesEmptyOrZeroForNullAndMissingColumns() {
        MatrixCursor c = new MatrixCursor(new String[]{"name", "qty", "track_breaks", "_id"});
        // The all-null row reads as "", 0, 0f and false, and a column that is not in the cursor
        // also gives "".
        c.addRow(new Object[]{null, null, null, null});
        c.addRow(new Object[]{"Acme", 2.5, 1, 7});
        c.moveToFirst();
        assertEquals("", CursorHelper.getString(c, "name"));
        assertEquals(0, CursorHelper.getLong(c, "_id"));
        assertEquals(0f, CursorHelper.getFloat(c, "qty"), 0);
        assertFalse(CursorHelper.getBoolean(c, "track_breaks"));
        assertEquals("", CursorHelper.getString(c, "missing"));
        c.moveToNext();
        assertEquals("Acme", CursorHelper.getString(c, "name"));
        assertEquals(7, CursorHelper.getLong(c, "_id"));
        assertEquals(7, CursorHelper.getInt(c, "_id"));
        assertEquals(2.5f, CursorHelper.getFloat(c, "qty"), 0);
        // The stored 1 reads as true, and 7 reads the same through getLong and getInt.
        assertTrue(CursorHelper.getBoolean(c, "track_breaks"));
    }

    @Test
    public void bindersWriteTheEditedValueIntoTheBundleAndReportTheView() {
        // A one-cell array lets the anonymous listener record the position it is given.
        final int[] changed = {0};
        PositionListener listener = new PositionListener() {
            @Override
            public void onFieldChanged(int position) {
                changed[0] = position;
            }
        };
        Bundle state = new Bundle();
        EditText hours = new EditText(App.getInstance());
        EditText minutes = new EditText(App.getInstance());
        // The id 42 shows that the listener receives the changed view's id.
        minutes.setId(42);
        // 135 minutes fills the fields with 2 hours and 15 minutes.
        Utils.bindHoursMinutesFields(hours, minutes, 135, state, "duration", listener);
        assertEquals("2", hours.getText().toString());
        assertEquals("15", minutes.getText().toString());
        minutes.setText("30");
        // After the edit, 2 h and 30 min are stored as 2 × 60 + 30 = 150 minutes under the given
        // key.
        assertEquals(150, state.getLong("duration"));
        assertEquals(42, changed[0]);

        EditText amount = new EditText(App.getInstance());
        // Amounts are in cents: 12345 shows "123.45", and a null listener is accepted.
        Utils.bindAmountField(amount, 12345, state, "amount", null);
        assertEquals("123.45", amount.getText().toString());
        amount.setText("7.5");
        // "7.5" is stored as 750 cents, and an empty field as 0.
        assertEquals(750, state.getLong("amount"));
        amount.setText("");
        assertEquals(0, state.getLong("amount"));

        EditText qty = new EditText(App.getInstance());
        Utils.bindDecimalField(qty, 0f, state, "qty", listener);
        // A value of 0 shows an empty field rather than "0".
        assertEquals("", qty.getText().toString());
        qty.setText("2.25");
        assertEquals(2.25f, state.getFloat("qty"), 0);
    }

    @Test
    public void customPeriodDialogHandsBackTheChosenDaysInOrder() {
        // A bare AppCompatActivity only hosts the dialog fragment.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final DialogFragment[] selected = {null};
        Utils.CustomPeriodDialog dialog = new Utils.CustomPeriodDialog();
        dialog.setCallback(new FragmentSelectListener() {
            @Override
            public void onFragmentSelected(DialogFragment fragment) {
                selected[0] = fragment;
            }
        });
        dialog.setOwnerIsFragment(true);
        dialog.show(activity.getSupportFragmentManager(), "CustomPeriod");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((DatePicker) alert.findViewById(R.id.period_start_picker)).updateDate(2026, Calendar.MAY, 20);
        ((DatePicker) alert.findViewById(R.id.period_end_picker)).updateDate(2026, Calendar.MAY, 4);
        // The start picker is set later than the end picker. After OK, the dialog still gives 4
        // May as the start and 20 May as the end, each at 00:00.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The callback receives the dialog itself, and the caller reads the chosen days from it.
        assertSame(dialog, selected[0]);
        assertEquals(date(2026, Calendar.MAY, 4, 0, 0), dialog.getStartMillis());
        assertEquals(date(2026, Calendar.MAY, 20, 0, 0), dialog.getEndMillis());
    }
}
