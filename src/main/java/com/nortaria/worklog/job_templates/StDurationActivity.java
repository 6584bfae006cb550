/*
 * Lets the user choose the start, end and length of a job begun from a job template, with lengths
 * in minutes. All working state lives in the activityData bundle: onCreate fills it from the
 * intent extras or restores it from saved state, the date and time pickers and the hours and
 * minutes fields change it, and onSaveInstanceState stores it again. While a positive duration is
 * set, moving the start carries the end along. Otherwise the start may not pass the end, and the
 * duration is recomputed from the two. Saving either returns the values to the caller as a result
 * or, for a widget copy, opens JobActivity with them.
 */
package com.nortaria.worklog.job_templates;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.database.JobTable;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.jobs.JobActivity;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.nortaria.CurrencyInfo;
import com.nortaria.worklog.nortaria.DatePickerFragment;
import com.nortaria.worklog.nortaria.PositionListener;
import com.nortaria.worklog.nortaria.TimePickerFragment;
import com.nortaria.worklog.nortaria.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class StDurationActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, PositionListener {

    /**
     * Keys in use include employerId, employerName, shiftTypeId, projectId, shiftTypeName,
     * projectName, comment, shiftTypeDuration, startTime, id, startDate, endDate and duration;
     * dates are epoch milliseconds and durations are minutes.
     */
    Bundle activityData;
    /**
     * Each picker's click listener sets this before showing the picker, so onDateSet and onTimeSet
     * know whether to change startDate or endDate; it stays null until a picker is first opened.
     */
    private Boolean isStartPicker;

    //formats a date followed by the short day name
    private String formatDateAndDay(long d) {
        // Date in the device's medium format, followed by the short weekday name in the
        // CurrencyInfo locale rather than the system one.
        CurrencyInfo t = new CurrencyInfo();
        Locale l = t.getLocale();
        SimpleDateFormat f = new SimpleDateFormat("EEE", l);
        return DateFormat.getMediumDateFormat(this).format(d) + " " + f.format(d);
    }

    //fills duration fields
    private void refreshDurationFields(boolean durationUpdated) {
        // Writes the fields only when durationUpdated is true; onFieldChanged passes false so the
        // text being typed is not replaced. Example: a stored duration of 135 minutes shows as 2
        // hours and 15 minutes.
        EditText hours = (EditText) findViewById(R.id.hour_edit);
        EditText min = (EditText) findViewById(R.id.min_edit);
        if (durationUpdated == true) {
            long d = activityData.getLong("duration", 0);
            long hh = d / 60;
            long mm = d % 60;
            hours.setText(Long.toString(hh));
            min.setText(Long.toString(mm));
        }
    }

    /**
     * Fails, and shows the range error dialog, only when the start falls after the end; equal
     * values pass and give a duration of zero.
     */
    private boolean validateDateRange(long startDate, long endDate) {
        boolean dateRangeIsValid = true;
        Date startCalendar = Utils.toDate(startDate);
        Date endCalendar = Utils.toDate(endDate);

        if (startCalendar.after(endCalendar)) {
            Utils.showSimpleDialog(this, "", getString(R.string.err_msg_date_range));
            dateRangeIsValid = false;
        }
        return dateRangeIsValid;
    }

    private void applyShiftTypeDuration(boolean durationUpdated) {
        // Without a positive shift type duration nothing changes, so endDate and duration keep
        // their values.
        if ((activityData == null) || (activityData.getLong("shiftTypeDuration") <= 0)) {
            return;
        }
        long startDate = activityData.getLong("startDate");
        long stDuration = activityData.getLong("shiftTypeDuration");
        // The duration is cast to int for Utils.addMinutes. Example: a startDate of 08:00 with a
        // shiftTypeDuration of 480 gives an endDate of 16:00.
        long endDate = Utils.addMinutes(startDate, (int) stDuration);
        activityData.putLong("endDate", endDate);
        //format dates in end date fields
        EditText endDateEdit = (EditText) findViewById(R.id.end_date_edit);
        endDateEdit.setText(formatDateAndDay(endDate));
        EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
        endTimeEdit.setText(DateFormat.getTimeFormat(this).format(endDate));
        // set/update duration
        updateDuration();
        // The duration has just been recomputed from the new end, so the fields show that value
        // and not the one typed.
        refreshDurationFields(durationUpdated);
    }

    private void applyDurationEnd(boolean durationUpdated) {
        // Same steps as applyShiftTypeDuration, but driven by the current duration, so the end
        // follows the start; a duration of zero or less leaves the end where it is.
        if ((activityData == null) || (activityData.getLong("duration") <= 0)) {
            return;
        }
        long startDate = activityData.getLong("startDate");
        long duration = activityData.getLong("duration");
        long endDate = Utils.addMinutes(startDate, (int) duration);
        activityData.putLong("endDate", endDate);
        //format dates in end date fields
        EditText endDateEdit = (EditText) findViewById(R.id.end_date_edit);
        endDateEdit.setText(formatDateAndDay(endDate));
        EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
        endTimeEdit.setText(DateFormat.getTimeFormat(this).format(endDate));
        // set/update duration
        updateDuration();
        refreshDurationFields(durationUpdated);
    }

    private boolean validateMinutes() {
        boolean validationOk = true;
        EditText mm = (EditText) findViewById(R.id.min_edit);

        // A blank or non-numeric entry fails to parse and counts as 0, so only a number above 59
        // blocks saving; the hours field is not checked here.
        int min = 0;
        try {
            min = Integer.parseInt(mm.getText().toString().trim());
        } catch (Exception ex) {
        }

        if (min > 59) {
            Toast.makeText(this, getString(R.string.err_msg_min59), Toast.LENGTH_SHORT).show();
            mm.requestFocus();
            validationOk = false;
        }

        return validationOk;
    }

    //calculates duration
    private void updateDuration() {

        // Reads startDate and endDate from the bundle, so both must be stored before the call; the
        // result replaces any duration typed earlier.
        long duration = Utils.minutesBetween(activityData.getLong("startDate"), activityData.getLong("endDate"));
        activityData.putLong("duration", duration);

    }

    @Override
    public void onFieldChanged(int widgetId) {
        // Only the hours and minutes fields are handled; any other widget id is ignored.
        if ((widgetId == R.id.hour_edit) || (widgetId == R.id.min_edit)) {
            EditText hours = (EditText) findViewById(R.id.hour_edit);
            EditText min = (EditText) findViewById(R.id.min_edit);
            long hh = 0, mm;
            // If the hours text cannot be parsed, hh stays 0 and the catch sets mm to 0; if only
            // the minutes fail, the parsed hours are kept. Example: 2 and 30 store 150 minutes.
            try {
                hh = (hours.getText().toString().trim().isEmpty()) ? 0 : Long.parseLong(hours.getText().toString().trim());
                mm = (min.getText().toString().trim().isEmpty()) ? 0 : Long.parseLong(min.getText().toString().trim());
            } catch (Exception e) {
                mm = 0;
            }

            activityData.putLong("duration", hh * 60 + mm);
            // Passing false keeps the typed fields as they are while the end moves to start plus
            // the new duration; a total of 0 leaves the end unchanged.
            applyDurationEnd(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cleanup below runs only for request code 100, the JobActivity launched when saving,
        // and only when that activity did not return RESULT_OK.
        if ((resultCode == RESULT_OK) || (requestCode != 100)) {
            return;
        }
        //add and remove a blank job to get the next job id, then delete item records tied to that id
        JobTable t = new JobTable();
        JobRecord r = new JobRecord(0,0,0,0,0,0,0,0,0, 0, "",0);
        long newId = t.add(r);
        new JobTable().delete(new JobRecord(0,0,0,0,0,0, 0,0, 0, 0,"", newId));
        ItemRecordTable t1 = new ItemRecordTable();
        // Removes any item records already stored under the id the next job would receive.
        t1.deleteForJob(newId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_st_duration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        final Drawable lineColor = ContextCompat.getDrawable(this, R.color.colorPrimary);
        toolbar.setBackground(lineColor);
        setTitle(R.string.job_by);

        // Starts empty and is swapped for the saved bundle when one exists.
        activityData = new Bundle();

        TextView employerName = (TextView) findViewById(R.id.employerLabel);
        TextView shiftType = (TextView) findViewById(R.id.shiftTypeLabel);
        TextView comment = (TextView) findViewById(R.id.commentLabel);
        EditText hours = (EditText) findViewById(R.id.hour_edit);
        EditText min = (EditText) findViewById(R.id.min_edit);

        if (savedInstanceState != null) {
            //data loading from savedInstanceState
            if (savedInstanceState.containsKey("activityData")) {
                // When the saved state lacks this key, the bundle stays empty and every getLong
                // below reads 0.
                activityData = savedInstanceState.getBundle("activityData");
            }
            Utils.bindHoursMinutesFields(hours, min, activityData.getLong("duration"), activityData, "duration", this);
        } else {
            // extract data from intent
            Intent mIntent = getIntent();

            // Without an intent, startDate and endDate are never stored and read as 0.
            if (mIntent != null) {
                // A missing long extra defaults to 0; a missing string extra is stored as null.
                activityData.putLong("employerId", mIntent.getLongExtra("employerId", 0));
                activityData.putString("employerName", mIntent.getStringExtra("employerName"));
                activityData.putLong("shiftTypeId", mIntent.getLongExtra("shiftTypeId", 0));
                activityData.putLong("projectId", mIntent.getLongExtra("projectId", 0));
                activityData.putString("shiftTypeName", mIntent.getStringExtra("shiftTypeName"));
                activityData.putString("projectName", mIntent.getStringExtra("projectName"));
                activityData.putString("comment", mIntent.getStringExtra("comment"));
                activityData.putLong("shiftTypeDuration", mIntent.getLongExtra("shiftTypeDuration", 0));
                activityData.putLong("startTime", mIntent.getLongExtra("startTime", 0));
                activityData.putLong("id", mIntent.getLongExtra("id", 0));

                // Only the hour and minute of startTime are kept, and the date comes from a fresh
                // calendar for now. Example: a startTime of 07:45 on any earlier day becomes 07:45
                // today, with the seconds dropped.
                Calendar startTimeCalendar = GregorianCalendar.getInstance();
                startTimeCalendar.setTimeInMillis(activityData.getLong("startTime"));
                Calendar st = GregorianCalendar.getInstance();
                st.set(Calendar.HOUR_OF_DAY, startTimeCalendar.get(Calendar.HOUR_OF_DAY));
                st.set(Calendar.MINUTE, startTimeCalendar.get(Calendar.MINUTE));
                activityData.putLong("startDate", Utils.truncateSeconds(st.getTimeInMillis()));
                // The end starts at the start, so a shift type duration of zero or less gives an
                // empty range; a positive one moves the end past the start.
                activityData.putLong("endDate", activityData.getLong("startDate"));
                // True lets the hours and minutes fields show the shift type length.
                applyShiftTypeDuration(true);
                Utils.bindHoursMinutesFields(hours, min, activityData.getLong("duration"), activityData, "duration", this);
            }
            // Also runs when there is no intent, storing a duration from whichever dates are
            // present.
            updateDuration();
        }

        // Runs on both the restore path and the intent path, so the fields always show the stored
        // duration.
        refreshDurationFields(true);

        // BIND DATA FROM bundle TO WIDGETS
        employerName.setText(activityData.getString("employerName"));
        String sProjectName = activityData.getString("projectName");
        if (sProjectName == null)
            sProjectName = "";

        String stName = activityData.getString("shiftTypeName");
        if (stName == null)
            stName = "";

        // The comment shows only when a shift type name is present, so an empty name hides it even
        // when a comment exists.
        if (stName.trim().isEmpty())
            comment.setVisibility(View.GONE);
        else {
            comment.setVisibility(View.VISIBLE);
            comment.setText(activityData.getString("comment"));
        }

        // Example: shift type "Night" with project "Dock" shows "Night, Dock"; an empty project
        // shows just "Night".
        shiftType.setText(stName + (sProjectName.isEmpty() ? "" : ", " + sProjectName));

        final EditText startTime = (EditText) findViewById(R.id.start_time_edit);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the start as the value to edit; the picker opens at the stored startDate,
                // or at 0 if the bundle is missing.
                isStartPicker = true;
                TimePickerFragment frag = new TimePickerFragment();
                frag.setListener(StDurationActivity.this);
                frag.setContext(StDurationActivity.this);
                Bundle args = new Bundle();
                if (activityData != null) {
                    args.putLong("mDate", activityData.getLong("startDate", 0));
                };
                frag.setArguments(args);
                frag.show(getSupportFragmentManager(),"start time picker");
            }
        });

        final EditText endTime = (EditText) findViewById(R.id.end_time_edit);
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start time listener, but the picker opens at endDate and the result
                // edits the end.
                isStartPicker = false;
                TimePickerFragment frag = new TimePickerFragment();
                frag.setListener(StDurationActivity.this);
                frag.setContext(StDurationActivity.this);
                Bundle args = new Bundle();
                if (activityData != null) {
                    args.putLong("mDate", activityData.getLong("endDate", 0));
                };
                frag.setArguments(args);
                frag.show(getSupportFragmentManager(),"end time picker");
            }
        });

        final EditText startDate = (EditText) findViewById(R.id.start_date_edit);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date picker for the start; its result arrives in onDateSet with isStartPicker
                // true.
                isStartPicker = true;
                DatePickerFragment frag = new DatePickerFragment();
                frag.setOnDateSetListener(StDurationActivity.this);
                frag.setContext(StDurationActivity.this);
                Bundle args = new Bundle();
                if (activityData != null) {
                    args.putLong("mDate", activityData.getLong("startDate", 0));
                };
                frag.setArguments(args);
                frag.show(getSupportFragmentManager(),"start date picker");
            }
        });

        final EditText endDate = (EditText) findViewById(R.id.end_date_edit);
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date picker for the end; its result arrives in onDateSet with isStartPicker
                // false.
                isStartPicker = false;
                DatePickerFragment frag = new DatePickerFragment();
                frag.setOnDateSetListener(StDurationActivity.this);
                frag.setContext(StDurationActivity.this);
                Bundle args = new Bundle();
                if (activityData != null) {
                    args.putLong("mDate", activityData.getLong("endDate", 0));
                };
                frag.setArguments(args);
                frag.show(getSupportFragmentManager(),"end date picker");
            }
        });
        //other data binding
        startTime.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startDate")));
        endTime.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("endDate")));
        startDate.setText(formatDateAndDay(activityData.getLong("startDate")));
        endDate.setText(formatDateAndDay(activityData.getLong("endDate")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        //  set selected date to activityData
        Calendar c = GregorianCalendar.getInstance();
        if (isStartPicker == true) {
            // Keeps the time of day of the value being edited, replaces only the year, month and
            // day, and clears the seconds.
            c.setTimeInMillis(activityData.getLong("startDate"));
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // With a positive duration, the new start is taken without a range check and
            // applyDurationEnd moves the end. Example: a start of 1 March 22:00 with 90 minutes,
            // moved to 2 March, gives an end of 2 March 23:30.
            if (activityData.getLong("duration") > 0) {
                activityData.putLong("startDate", c.getTimeInMillis());
                EditText startDate = (EditText) findViewById(R.id.start_date_edit);
                startDate.setText(formatDateAndDay(activityData.getLong("startDate")));
                applyDurationEnd(true);
            } else {
                // Without a duration, the new start may not pass the current end; if it does,
                // nothing is stored.
                if (validateDateRange(c.getTimeInMillis(), activityData.getLong("endDate"))) {
                    activityData.putLong("startDate", c.getTimeInMillis());
                    EditText startDate = (EditText) findViewById(R.id.start_date_edit);
                    startDate.setText(formatDateAndDay(activityData.getLong("startDate")));
                    updateDuration();
                    refreshDurationFields(true);
                }
            }
        } else {
            c.setTimeInMillis(activityData.getLong("endDate"));
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The end is always range-checked, even when a duration is set, and the duration is
            // then recomputed from the new end.
            if (validateDateRange(activityData.getLong("startDate"), c.getTimeInMillis())) {
                activityData.putLong("endDate", c.getTimeInMillis());
                EditText endDate = (EditText) findViewById(R.id.end_date_edit);
                endDate.setText(formatDateAndDay(activityData.getLong("endDate")));
                updateDuration();
                refreshDurationFields(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
         if (id == android.R.id.home) {
             // Closes the screen without setting a result.
             finish();
        } else if (id == R.id.action_save) {
            // Saving is blocked by a minutes value above 59 and by a duration of zero or less,
            // which the end does not follow.
            boolean allOk = validateMinutes();
            if (allOk && (activityData.getLong("duration") <= 0)) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getString(R.string.duration),
                        Toast.LENGTH_SHORT).show();
                findViewById(R.id.hour_edit).requestFocus();
                allOk = false;
            }

            if (allOk == true) {
                Intent intent1 = getIntent();
                // For a widget copy, JobActivity opens as a new task with the template fields from
                // the launching intent and the chosen dates from activityData.
                if (intent1.getBooleanExtra("widgetCopy", false)) {
                    Intent intent = new Intent(App.getInstance(), JobActivity.class);
                    intent.putExtra("notificationCopy", true);

                    long employerId = intent1.getLongExtra("employerId", 0);
                    intent.putExtra("employerId", employerId);
                    //look for name
                    EmployerTable t2 = new EmployerTable();
                    // The employer name is looked up again in the employer table; if no record is
                    // found, no employerName extra is sent.
                    Employer e = t2.getRecord(employerId);
                    if (e != null)
                        intent.putExtra("employerName", e.getName());
                    intent.putExtra("shiftTypeId", intent1.getLongExtra("shiftTypeId", 0));
                    intent.putExtra("shiftTypeName", intent1.getStringExtra("shiftTypeName"));
                    intent.putExtra("projectId", intent1.getLongExtra("projectId", 0));
                    intent.putExtra("projectName", intent1.getStringExtra("projectName"));
                    intent.putExtra("shiftTypeDuration", intent1.getLongExtra("shiftTypeDuration", 0));
                    intent.putExtra("stStartDate", activityData.getLong("startDate"));
                    intent.putExtra("stEndDate", activityData.getLong("endDate"));
                    // stDuration is recomputed from the two dates rather than read from the stored
                    // duration.
                    intent.putExtra("stDuration", Utils.minutesBetween(activityData.getLong("startDate"), activityData.getLong("endDate")));
                    intent.putExtra("comment", intent1.getStringExtra("comment"));
                    intent.putExtra("stId", intent1.getLongExtra("id", 0));
                    // When the launching intent lacks them, the tracking flags default to true,
                    // true and false.
                    intent.putExtra("employerTrackBreaks", intent1.getBooleanExtra("employerTrackBreaks", true));
                    intent.putExtra("employerTrackOTHours", intent1.getBooleanExtra("employerTrackOTHours", true));
                    intent.putExtra("employerTrackAmount", intent1.getBooleanExtra("employerTrackAmount", false));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Request code 100 is the one onActivityResult checks for.
                    startActivityForResult(intent, 100);
                } else {
                    // Otherwise the chosen values go back to the caller with RESULT_OK; the
                    // employer fields are not included.
                    Intent data = new Intent();
                    data.putExtra("startDate", activityData.getLong("startDate"));
                    data.putExtra("endDate", activityData.getLong("endDate"));
                    data.putExtra("duration", activityData.getLong("duration"));
                    data.putExtra("id", activityData.getLong("id"));
                    data.putExtra("shiftTypeId",activityData.getLong("shiftTypeId"));
                    data.putExtra("shiftTypeName",activityData.getString("shiftTypeName"));
                    data.putExtra("projectId",activityData.getLong("projectId"));
                    data.putExtra("projectName",activityData.getString("projectName"));
                    data.putExtra("shiftTypeDuration",activityData.getLong("shiftTypeDuration"));
                    data.putExtra("comment",activityData.getString("comment"));

                    setResult(RESULT_OK, data);
                }

                // Both branches close this screen, and in the widget branch this happens right
                // after JobActivity is started.
                finish();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole working bundle under the key that onCreate reads it back from.
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        //  set selected time to activityData
        Calendar c = GregorianCalendar.getInstance();
        if (isStartPicker == true) {
            // Keeps the date of the value being edited, replaces the hour and minute, and clears
            // the seconds.
            c.setTimeInMillis(activityData.getLong("startDate"));
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // set start date
            if (activityData.getLong("duration") > 0) {
                activityData.putLong("startDate", c.getTimeInMillis());
                EditText startTime = (EditText) findViewById(R.id.start_time_edit);
                startTime.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startDate")));
                applyDurationEnd(true);
            } else {
                // Without a duration, a start later than the end is refused with the error dialog
                // and nothing is stored.
                if (validateDateRange(c.getTimeInMillis(), activityData.getLong("endDate"))) {
                    activityData.putLong("startDate", c.getTimeInMillis());
                    EditText startTime = (EditText) findViewById(R.id.start_time_edit);
                    startTime.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startDate")));
                    updateDuration();
                    refreshDurationFields(true);
                }
            }
        } else {
            c.setTimeInMillis(activityData.getLong("endDate"));
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // An end time earlier than the start on the same date is refused, so an end after
            // midnight needs the end date changed first.
            if (validateDateRange(activityData.getLong("startDate"), c.getTimeInMillis())) {
                activityData.putLong("endDate", c.getTimeInMillis());
                EditText endTime = (EditText) findViewById(R.id.end_time_edit);
                endTime.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("endDate")));
                updateDuration();
                refreshDurationFields(true);
            }
        }
    }
}
