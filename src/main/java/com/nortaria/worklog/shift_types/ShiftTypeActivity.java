/*
 * Edits one shift type and hands it back to the caller as result extras. State that is not shown
 * in a view (record id, start time, time type id) lives in the activityData bundle, which is saved
 * with the instance state and replaced on restore; the text fields hold the rest. A record id of 0
 * in the launching intent means a new item; any other id prefills the fields from the intent
 * extras. The time type is chosen in PickActivity under request code 1, and the start time in a
 * TimePickerFragment that calls back onTimeSet.
 */
package com.nortaria.worklog.shift_types;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.worklog.R;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.TimePickerFragment;
import com.nortaria.worklog.nortaria.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ShiftTypeActivity extends AppCompatActivity
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Keys used: "_id", "employerId", "startTime" in milliseconds and "timeTypeId".
     */
    Bundle activityData;


    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void focusAndShowKeyboard(View view) {
        if(view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    private boolean validateName() {
        EditText name_edit = findViewById(R.id.name_edit);
        TextInputLayout name_layout = findViewById(R.id.input_layout_name);
        boolean result;
        // Whitespace-only names fail too; the error stays on the layout until a later passing
        // check turns it off.
        if (name_edit.getText().toString().trim().isEmpty()) {
            name_layout.setError(getString(R.string.err_msg_name));
            focusAndShowKeyboard(name_edit);
            result = false;

        } else {
            name_layout.setErrorEnabled(false);
            result = true;
        }
        return result;
    }

    private boolean validateMinutes() {
        EditText min_edit = findViewById(R.id.min_edit);
        // Text that does not parse, including an empty field, counts as 0 and passes; only values
        // above 59 are rejected, so 60 fails and 45 passes.
        int min = 0;
        try {
            min = Integer.parseInt(min_edit.getText().toString().trim());
        } catch (Exception e) {
        }

        boolean result;
        if (min > 59) {
            Toast.makeText(this, getString(R.string.err_msg_min59), Toast.LENGTH_SHORT).show();
            focusAndShowKeyboard(min_edit);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Request code 1 is the picker started by selectTimeType; the returned id and name
            // fill the stored id and the visible field together, with a missing id stored as 0.
            if (requestCode == 1) {
                if (activityData != null) activityData.putLong("timeTypeId",
                        intent.getLongExtra("id", 0));
                EditText time_type_edit = findViewById(R.id.time_type_edit);
                time_type_edit.setText(intent.getStringExtra("name"));
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_type);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        activityData = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Kept as employerId inside activityData, so it survives recreation with the rest of
            // the bundle.
            activityData.putLong("employerId", extras.getLong("id"));
        }

        EditText start_time_edit = findViewById(R.id.start_time_edit);
        start_time_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TimePickerFragment timePicker = new TimePickerFragment(); // start_time_edit only
                timePicker.setListener(ShiftTypeActivity.this);
                timePicker.setContext(ShiftTypeActivity.this);
                Bundle args = new Bundle();
                // The picker opens on the currently stored start time, or on 0 if none is stored.
                if (activityData != null) args.putLong("mDate",
                        activityData.getLong("startTime", 0));
                timePicker.setArguments(args);
                timePicker.show(getSupportFragmentManager(),
                        "start time picker");
            }
        });

        final EditText time_type_edit = findViewById(R.id.time_type_edit);
        // Gaining focus opens the picker, so the time type is chosen rather than typed.
        time_type_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == time_type_edit) {
                    if (hasFocus) selectTimeType(null);
                }
            }
        });

        Intent intent = getIntent();
        // Stored in both branches so a new item is saved back with id 0.
        activityData.putLong("_id", intent.getLongExtra("_id", 0));
        if (intent.getLongExtra("_id", 0) != 0) {

            // Only on a fresh start: after recreation the name keeps its restored text.
            if (savedInstanceState == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditText nameEdit = findViewById(R.id.name_edit);
                        nameEdit.setText(intent.getStringExtra("shiftTypeName"));
                    }
                }, 100);
            }

            EditText hour_edit = findViewById(R.id.hour_edit);
            EditText min_edit = findViewById(R.id.min_edit);
            // Duration is in minutes: 150 shows as 2 hours and 30 minutes, and a zero part leaves
            // its field empty.
            long total = intent.getLongExtra("duration", 0);
            long hour = total / 60;
            long min = total % 60;
            if (hour > 0) hour_edit.setText(Long.toString(hour));
            if (min > 0) min_edit.setText(Long.toString(min));

            EditText brEdit = findViewById(R.id.breaks_edit);
            // Breaks are always written, even when 0.
            brEdit.setText(Long.toString((intent.getLongExtra("breaks", 0))));

            activityData.putLong("startTime", intent.getLongExtra("startTime", 0));
            activityData.putLong("timeTypeId", intent.getLongExtra("timeTypeId", 0));
            time_type_edit.setText(intent.getStringExtra("timeTypeName"));

            Utils.setActivityTitleAndSubtitle(this, getString(R.string.shift_type),
                    getString(R.string.editing_item));

        } else {
            // A new item starts at the start of today, as Utils.startOfDay computes it.
            activityData.putLong("startTime", Utils.startOfDay(GregorianCalendar.getInstance().getTimeInMillis()));
            Utils.setActivityTitleAndSubtitle(this, getString(R.string.shift_type),
                    getString(R.string.new_item_fm));
        }
        // Only the time of day is displayed, although the stored value carries a full date.
        start_time_edit.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startTime")));

        // Background
        NestedScrollView nsv = findViewById(R.id.nsv);
        nsv.setBackgroundColor(Utils.getCardBackgroundColor(this));

        ImageView imageView = findViewById(R.id.time_type_arrow);
        Utils.tintIcon(this, imageView);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            // Checks run in order and stop at the first failure, returning true and keeping the
            // screen open.
            case R.id.action_save:

                if (!validateName()) {
                    result = true;
                    break;
                }

                if (!validateMinutes()) {
                    result = true;
                    break;
                }

                EditText time_type_edit = findViewById(R.id.time_type_edit);
                if (time_type_edit.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.fill_field) + " " +
                            getResources().getString(R.string.time_type), Toast.LENGTH_SHORT).show();
                    result = true;
                    break;
                }

                EditText name_edit = findViewById(R.id.name_edit);
                EditText hour_edit = findViewById(R.id.hour_edit);
                EditText min_edit = findViewById(R.id.min_edit);
                EditText breaks_edit = findViewById(R.id.breaks_edit);


                // Parse failures are swallowed, and the field that fails and every field after it
                // stay 0; an hour of "x" leaves hour, min and breaks all 0.
                long hour = 0, min = 0, breaks = 0;
                try {
                    if (!hour_edit.getText().toString().trim().isEmpty()) {
                        hour = Long.parseLong(hour_edit.getText().toString().trim());
                    }
                    if (!min_edit.getText().toString().trim().isEmpty()) {
                        min = Long.parseLong(min_edit.getText().toString().trim());
                    }

                    breaks = 0;
                    if (!breaks_edit.getText().toString().trim().isEmpty()) {
                        breaks = Long.parseLong(breaks_edit.getText().toString().trim());
                    }

                } catch (Exception e) {
                }

                Intent intent = new Intent();
                intent.putExtra("_id", activityData.getLong("_id"));
                intent.putExtra("name", name_edit.getText().toString());
                // Hours and minutes are joined back into minutes: 2 and 30 give 150.
                intent.putExtra("duration", min + hour * 60);
                intent.putExtra("startTime", activityData.getLong("startTime"));
                intent.putExtra("timeTypeId", activityData.getLong("timeTypeId"));
                intent.putExtra("breaks", breaks);
                // An _id of 0 tells the caller this is a new item.
                setResult(RESULT_OK, intent);
                finish();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("activityData")) {
            // This runs after onCreate, so the saved bundle overrides the intent values onCreate
            // stored, keeping a start time or time type chosen before recreation.
            activityData = savedInstanceState.getBundle("activityData");
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
        // The date is today's; only the hour and minute come from the picker, with seconds and
        // milliseconds cleared, so 14:30 gives today at 14:30:00.000.
        Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        activityData.putLong("startTime", c.getTimeInMillis());

        EditText start_time_edit = findViewById(R.id.start_time_edit);
        start_time_edit.setText(DateFormat.getTimeFormat(this).format(activityData.getLong("startTime")));
    }


    public void selectTimeType(View v) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            // Request code 1 matches the branch in onActivityResult that reads the chosen id and
            // name; on an exception it is logged and the field is left unchanged.
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 1);
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            Utils.logError("ShiftTypeActivity.selectEmployee", e);
        }
    }


}
