/*
 * Collects one timesheet record (employer, time type, start and end date, comment) and returns it
 * to the caller as result extras. Employer and time type come from PickActivity through request
 * codes 1 and 3, and dates come from DatePickerFragment through onDateSet. All chosen ids and date
 * millis live in activityData, which is filled in onCreate, changed by the result and date
 * callbacks, saved in onSaveInstanceState and read back on save.
 */
package com.nortaria.worklog.tr_doc;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nortaria.worklog.R;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.CurrencyInfo;
import com.nortaria.worklog.nortaria.DatePickerFragment;
import com.nortaria.worklog.nortaria.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TrActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Holds "employerId", "timeTypeId", "startDate" and "endDate" as longs; keys never put here
     * read back as 0 through getLong.
     */
    private Bundle activityData;
    /**
     * Shared by both date fields because onDateSet serves both; it tells onDateSet which date the
     * open picker belongs to.
     */
    private boolean pickingStartDate;

    /**
     * Start equal to end is valid, since only after() fails the check; for example a start one day
     * past the end shows the error dialog and returns false.
     */
    private boolean isDateRangeValid(long startDateInMillis, long endDateInMillis) {
        boolean valid = true;
        Date startDate = Utils.toDate(startDateInMillis);
        Date endDate = Utils.toDate(endDateInMillis);

        if (startDate.after(endDate)) {
            Utils.showSimpleDialog(this, "", getString(R.string.err_msg_date_range));
            valid = false;
        }

        return valid;
    }

    /**
     * Joins the system medium date text with a space and the short weekday name, the weekday taken
     * in the CurrencyInfo locale.
     */
    private String formatDate(long dateInMillis) {
        Locale locale = new CurrencyInfo().getLocale();
        String weekDay = new SimpleDateFormat("EEE", locale).format(dateInMillis);
        String date =DateFormat.getMediumDateFormat(this).format(dateInMillis);
        return date + " " + weekDay;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity context = this;
        if (resultCode == RESULT_OK) {
            // Request code 1 matches selectEmployer and 3 matches selectTimeType; a result without
            // "id" stores 0.
            if (requestCode == 1) {
                if (activityData != null)
                    activityData.putLong("employerId", data.getLongExtra("id", 0));

                EditText employerEdit = (EditText) context.findViewById(R.id.employer_edit);
                employerEdit.setText(data.getStringExtra("name"));
            } else if (requestCode == 3) {
                if (activityData != null)
                    activityData.putLong("timeTypeId", data.getLongExtra("id", 0));

                EditText timeTypeEdit = (EditText) context.findViewById(R.id.time_type_edit);
                timeTypeEdit.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity context = this;
        setContentView(R.layout.activity_tr);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        Utils.setActivityTitleAndSubtitle(this, getString(R.string.timesheet_record), getString(R.string.new_item_fm));
        activityData = new Bundle();

        final EditText employerEdit = (EditText) context.findViewById(R.id.employer_edit);
        // Gaining focus opens the employer picker, so the field works as a picker trigger rather
        // than free text.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == employerEdit && hasFocus) {
                    selectEmployer(null);
                }
            }
        });

        final EditText timeTypeEdit = (EditText) context.findViewById(R.id.time_type_edit);
        timeTypeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == timeTypeEdit && hasFocus) {
                    selectTimeType(null);
                }
            }
        });

        // On recreation the saved bundle replaces the fresh one; if the key is missing the empty
        // bundle made above stays.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("activityData"))
            activityData = savedInstanceState.getBundle("activityData");
        } else {
            Intent intent = getIntent();
            // Today's date.
            long today = Utils.truncateSeconds(GregorianCalendar.getInstance().getTimeInMillis());
            // Both comparisons are against the intent's range, and a missing extra counts as 0
            // millis.
            long startComparison = Utils.toDate(today).compareTo(Utils.toDate(intent.getLongExtra("startDate", 0)));
            long endComparison = Utils.toDate(today).compareTo(Utils.toDate(intent.getLongExtra("endDate", 0)));

            // Equivalent to range start <= today <= range end; for a range of days 1 to 31, today
            // on day 15 starts the record today, while today on day 40 starts it on day 1.
            if ((startComparison > 0 || startComparison == 0) && (endComparison < 0 || endComparison == 0)) {
                activityData.putLong("startDate", today);
            } else {
                activityData.putLong("startDate", intent.getLongExtra("startDate", 0));
            }

            // The end starts equal to the start, so the initial range is a single day and passes
            // isDateRangeValid.
            activityData.putLong("endDate", activityData.getLong("startDate"));

            // The employer id and name are prefilled from the intent; no time type is prefilled,
            // so "timeTypeId" stays unset until one is picked.
            activityData.putLong("employerId", intent.getLongExtra("employerId", 0));
            employerEdit.setText(intent.getStringExtra("employerName"));
        }

        EditText startDateEdit = (EditText) context.findViewById(R.id.start_date_edit);
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the picker is shown, because onDateSet reads it when the date
                // comes back.
                pickingStartDate = true;
                DatePickerFragment newFragment = new DatePickerFragment();

                newFragment.setOnDateSetListener(TrActivity.this);
                newFragment.setContext(context);

                Bundle args = new Bundle();
                // Passes the current start date to the picker under "mDate"; with no activityData
                // the arguments stay empty.
                if (activityData != null)
                    args.putLong("mDate", activityData.getLong("startDate", 0));

                newFragment.setArguments(args);
                newFragment.show(TrActivity.this.getSupportFragmentManager(), "start date picker");
            }
        });

        EditText endDateEdit = (EditText) context.findViewById(R.id.end_date_edit);
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickingStartDate = false;
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener(TrActivity.this);
                newFragment.setContext(context);

                Bundle args = new Bundle();
                if (activityData != null)
                    args.putLong("mDate", activityData.getLong("endDate", 0));

                newFragment.setArguments(args);
                newFragment.show(TrActivity.this.getSupportFragmentManager(), "end date picker");
            }
        });

        // Dates
        startDateEdit.setText(formatDate(activityData.getLong("startDate")));
        endDateEdit.setText(formatDate(activityData.getLong("endDate")));
        ScrollView sv = (ScrollView) context.findViewById(R.id.sv);
        sv.setBackgroundColor(Utils.getCardBackgroundColor(context));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.employer_arrow));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.time_type_arrow));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Builds midnight of the picked day in the default time zone; month is zero-based, as
        // Calendar expects.
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // A pick that would put the start after the end is rejected by isDateRangeValid, leaving
        // both the stored date and the field text unchanged.
        if (pickingStartDate) {
            if (isDateRangeValid(cal.getTimeInMillis(), activityData.getLong("endDate"))) {
                activityData.putLong("startDate", cal.getTimeInMillis());
                EditText startDateEdit = (EditText) findViewById(R.id.start_date_edit);
                startDateEdit.setText(formatDate(activityData.getLong("startDate")));
            }
        } else {
            if (isDateRangeValid(activityData.getLong("startDate"), cal.getTimeInMillis())) {
                activityData.putLong("endDate", cal.getTimeInMillis());
                EditText endDateEdit = (EditText) findViewById(R.id.end_date_edit);
                endDateEdit.setText(formatDate(activityData.getLong("endDate")));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Activity context = this;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            // Checks the visible text, not the stored ids, and stops at the first empty field, so
            // only one toast shows at a time.
            if (((EditText) context.findViewById(R.id.employer_edit)).getText().toString().isEmpty()) {
                Toast.makeText(context, context.getString(R.string.fill_field) + " " + context.getResources().getString(R.string.employer), Toast.LENGTH_SHORT).show();
            } else if (((EditText) context.findViewById(R.id.time_type_edit)).getText().toString().isEmpty()) {
                Toast.makeText(context, context.getString(R.string.fill_field) + " " + context.getResources().getString(R.string.time_type), Toast.LENGTH_SHORT).show();
            } else {
                EditText commentEdit = (EditText) findViewById(R.id.comment_edit);
                // Send the data back to the calling activity.
                Intent data = new Intent();
                // Every value comes from activityData, so any key never put there is sent as 0.
                data.putExtra("id", activityData.getLong("id"));
                data.putExtra("employerId", activityData.getLong("employerId"));
                data.putExtra("timeTypeId", activityData.getLong("timeTypeId"));
                data.putExtra("startDate", activityData.getLong("startDate"));
                data.putExtra("endDate", activityData.getLong("endDate"));
                data.putExtra("comment", commentEdit.getText().toString());
                setResult(RESULT_OK, data);

                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps ids and dates across recreation; onCreate reads the same "activityData" key.
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called with null from the focus listener; the View parameter allows use as a layout click
     * handler too. It sends "fragment_type" 0 with request code 1, starts only when the intent
     * resolves, and logs any exception instead of throwing.
     */
    public void selectEmployer(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 0);
                startActivityForResult(intent, 1);
            }
        } catch (Exception ex) {
            Utils.logError("TrDocActivity.selectEmployer", ex);
        }
    }

    /**
     * Same as selectEmployer, but sends "fragment_type" 1 with request code 3, which
     * onActivityResult handles as a time type pick.
     */
    public void selectTimeType(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 1);
                startActivityForResult(intent, 3);
            }
        } catch (Exception ex) {
            Utils.logError("TrDocActivity.selectTimeType", ex);
        }
    }
}
