/*
 * Lets the user create or edit one record with an employer, a time type, a date and time, and a
 * comment, then hands the values back to the calling activity. The ids and the date live in
 * dataBundle, which onCreate fills from the launching intent, or on recreation from the saved
 * state. The employer and time type fields start PickActivity, whose results are handled in
 * onActivityResult. The date and time pickers call back into onDateSet and onTimeSet, which
 * rewrite docDate. Saving checks the two picker fields and returns the bundle's values as result
 * extras.
 */
package com.nortaria.worklog.tr_doc;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.worklog.R;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.CurrencyInfo;
import com.nortaria.worklog.nortaria.DatePickerFragment;
import com.nortaria.worklog.nortaria.TimePickerFragment;
import com.nortaria.worklog.nortaria.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TrDocActivity extends AppCompatActivity implements android.app.DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Holds the keys id, employerId, timeTypeId and docDate, and these are the values that save
     * returns. It is stored under activityData so it survives recreation. The text in the
     * EditTexts is not kept here.
     */
    Bundle dataBundle;

    /**
     * The date part uses the device's long date format, while the weekday suffix uses the locale
     * from CurrencyInfo, so the two parts can follow different locales.
     */
    private String formatDocDate(long mDate) {
        Locale usersLocale = new CurrencyInfo().getLocale();
        SimpleDateFormat format_short_dayweek = new SimpleDateFormat("EEE", usersLocale);

        return DateFormat.getLongDateFormat(this).format(mDate) + " " + format_short_dayweek.format(mDate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing. Request codes 1 and 3 match selectEmployer and
        // selectTimeType, and a missing id extra stores 0.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (dataBundle != null)
                    dataBundle.putLong("employerId", data.getLongExtra("id", 0));

                EditText editName = (EditText) findViewById(R.id.employer_edit);
                editName.setText(data.getStringExtra("name"));
            } else if (requestCode == 3) {
                if (dataBundle != null)
                    dataBundle.putLong("timeTypeId", data.getLongExtra("id", 0));

                EditText editName = (EditText) findViewById(R.id.time_type_edit);
                editName.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tr_doc);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        Utils.setActivityTitleAndSubtitle(this, getString(R.string.timesheet_record), getString(R.string.new_item_fm));

        Intent intent;

        dataBundle = new Bundle();

        final EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
        // Gaining focus opens the picker, so moving into this field launches PickActivity rather
        // than taking typed text.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == employerEdit) {
                    if (hasFocus)
                        selectEmployer(null);
                }
            }
        });

        final EditText timeTypeEdit = (EditText) findViewById(R.id.time_type_edit);
        timeTypeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == timeTypeEdit) {
                    if (hasFocus)
                        selectTimeType(null);
                }
            }
        });

        final EditText commentEdit = (EditText) findViewById(R.id.comment_edit);

        // A null savedInstanceState means a fresh start that reads the intent; otherwise the saved
        // bundle is reused.
        if (savedInstanceState == null) {
            intent = getIntent();
            dataBundle.putLong("id", intent.getLongExtra("id", 0));

            // A nonzero id means an existing record is being edited, while 0, or a missing extra,
            // means a new one.
            if (intent.getLongExtra("id", 0) != 0) {  // editing record
                Utils.setActivityTitleAndSubtitle(this, getString(R.string.timesheet_record), getString(R.string.editing_item));

                dataBundle.putLong("timeTypeId", intent.getLongExtra("timeTypeId", 0));
                timeTypeEdit.setText(intent.getStringExtra("timeTypeName"));
                // The edited record's timestamp is taken as it is; a missing extra gives 0.
                dataBundle.putLong("docDate", intent.getLongExtra("docDate", 0));

                // The comment is set 150 ms later by a Handler on the current thread's looper, not
                // directly inside onCreate.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        commentEdit.setText(intent.getStringExtra("comment"));
                    }
                }, 150);
            } else {  // inserting record
                // For a new record the timestamp is now, with seconds dropped, when today falls
                // within startDate to endDate inclusive, both ends compared after Utils.toDate.
                // Otherwise it is startDate, including its time of day. For example, with a range
                // from day 1 to day 7, opening on day 9 gives startDate, while opening on day 3
                // gives now.
                long now = Utils.truncateSeconds(GregorianCalendar.getInstance().getTimeInMillis());
                long startComparison = Utils.toDate(now).compareTo(Utils.toDate(intent.getLongExtra("startDate", 0)));
                long endComparison = Utils.toDate(now).compareTo(Utils.toDate(intent.getLongExtra("endDate", 0)));

                // This is startComparison >= 0 and endComparison <= 0, written out in four parts.
                if ((startComparison > 0 || startComparison == 0) && (endComparison < 0 || endComparison == 0))
                    dataBundle.putLong("docDate", now);
                else
                    dataBundle.putLong("docDate", intent.getLongExtra("startDate", 0));
            }

            // The employer is prefilled in both the edit and insert modes.
            dataBundle.putLong("employerId", intent.getLongExtra("employerId", 0));
            employerEdit.setText(intent.getStringExtra("employerName"));
        } else {
            // If the key is absent, dataBundle stays the empty bundle made above, and docDate then
            // reads as 0.
            if (savedInstanceState.containsKey("activityData")) {
                dataBundle = savedInstanceState.getBundle("activityData");
            }
        }

        EditText docDateEdit = (EditText) findViewById(R.id.doc_date_edit);
        docDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment mDatePicker = new DatePickerFragment();
                mDatePicker.setOnDateSetListener(TrDocActivity.this);
                mDatePicker.setContext(TrDocActivity.this);

                Bundle args = new Bundle();
                // The picker starts at the current docDate, passed under mDate, or at 0 if no
                // bundle exists.
                if (dataBundle != null)
                    args.putLong("mDate", dataBundle.getLong("docDate", 0));
                mDatePicker.setArguments(args);

                mDatePicker.show(getSupportFragmentManager(), "doc date picker");
            }
        });

        EditText docTimeEdit = (EditText) findViewById(R.id.doc_time_edit);
        docTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment mTimePicker = new TimePickerFragment();
                mTimePicker.setListener(TrDocActivity.this);
                mTimePicker.setContext(TrDocActivity.this);

                Bundle args = new Bundle();
                if (dataBundle != null)
                    args.putLong("mDate", dataBundle.getLong("docDate", 0));
                mTimePicker.setArguments(args);

                mTimePicker.show(getSupportFragmentManager(), "doc time picker");
            }
        });

        // Both fields are drawn from dataBundle after either branch, so a fresh start and a
        // restore display in the same way.
        docTimeEdit.setText(DateFormat.getTimeFormat(this).format(dataBundle.getLong("docDate")));
        docDateEdit.setText(formatDocDate(dataBundle.getLong("docDate")));

        // set background color
        ScrollView scrollView = (ScrollView) findViewById(R.id.sv);
        scrollView.setBackgroundColor(Utils.getCardBackgroundColor(this));

        // set drawables color
        Utils.tintIcon(this, (ImageView) findViewById(R.id.employer_arrow));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.time_type_arrow));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The date is replaced while the hour and minute of docDate are kept, and seconds and
        // milliseconds are zeroed. The DatePicker month is zero-based like Calendar.MONTH, so no
        // offset is needed.
        Calendar gc = GregorianCalendar.getInstance();
        gc.setTimeInMillis(dataBundle.getLong("docDate"));
        gc.set(Calendar.YEAR, year);
        gc.set(Calendar.MONTH, monthOfYear);
        gc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);

        dataBundle.putLong("docDate", gc.getTimeInMillis());

        EditText docDateEdit = (EditText) findViewById(R.id.doc_date_edit);
        docDateEdit.setText(formatDocDate(dataBundle.getLong("docDate")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button closes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            EditText employerEdit = (EditText) findViewById(R.id.employer_edit);
            // Validation looks only at the visible text, not at the stored ids. The employer is
            // checked before the time type, and the first empty one is reported while the activity
            // stays open.
            if (employerEdit.getText().toString().isEmpty()) {
                Toast toast = Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.employer), Toast.LENGTH_SHORT);
                toast.show();
                return true;
            } else {
                EditText timeTypeEdit = (EditText) findViewById(R.id.time_type_edit);
                if (timeTypeEdit.getText().toString().isEmpty()) {
                    Toast toast = Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.time_type), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                } else {
                    EditText commentEdit = (EditText) findViewById(R.id.comment_edit);

                    // The id passes back unchanged, so 0 tells the caller to insert and nonzero to
                    // update. The comment is read from the field at save time.
                    Intent intent = new Intent();
                    intent.putExtra("id", dataBundle.getLong("id"));
                    intent.putExtra("employerId", dataBundle.getLong("employerId"));
                    intent.putExtra("timeTypeId", dataBundle.getLong("timeTypeId"));
                    intent.putExtra("docDate", dataBundle.getLong("docDate"));
                    intent.putExtra("comment", commentEdit.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bundle is stored before super so that it is part of the state being saved.
        outState.putBundle("activityData", dataBundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Mirrors onDateSet: the calendar day of docDate is kept and only the hour and minute
        // change, with seconds and milliseconds zeroed.
        Calendar gc = GregorianCalendar.getInstance();
        gc.setTimeInMillis(dataBundle.getLong("docDate"));
        gc.set(Calendar.HOUR_OF_DAY, hourOfDay);
        gc.set(Calendar.MINUTE, minute);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);

        dataBundle.putLong("docDate", gc.getTimeInMillis());

        EditText docTimeEdit = (EditText) findViewById(R.id.doc_time_edit);
        docTimeEdit.setText(DateFormat.getTimeFormat(this).format(dataBundle.getLong("docDate")));
    }

    /**
     * Opens PickActivity with fragment_type 0 and request code 1. If no activity resolves, nothing
     * happens; exceptions are logged and not rethrown.
     */
    public void selectEmployer(View view) {
        Intent intent = new Intent(this, PickActivity.class);

        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 0);
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            Utils.logError("TrDocActivity.selectEmployer", e);
        }
    }

    /**
     * Same flow as selectEmployer but with fragment_type 1 and request code 3, which
     * onActivityResult routes to the time type field and timeTypeId.
     */
    public void selectTimeType(View view) {
        Intent intent = new Intent(this, PickActivity.class);

        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 1);
                startActivityForResult(intent, 3);
            }
        } catch (Exception e) {
            Utils.logError("TrDocActivity.selectTimeType", e);
        }
    }
}
