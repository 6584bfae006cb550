/*
 * Edits a single job entry (employer, shift type, project, start and end date-times, worked
 * duration, breaks, overtime, amount and comment) and either returns it to the caller or, for a
 * notification copy, writes it straight to JobTable. All form state lives in the `data` Bundle.
 * Picker activities, date and time dialogs and the hour and minute boxes write into it.
 * recalculateDuration derives duration and over/under from it, and refreshFields shows the result
 * and toggles the employer-dependent rows. onCreate fills `data` from saved state, from an
 * existing job, or from defaults or a shift template; a template also loads its item records on a
 * background task. On save, the values in `data` and a few text boxes become the result extras or
 * a new JobRecord.
 */
package com.nortaria.worklog.jobs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.worklog.MainActivity;
import com.nortaria.worklog.R;
import com.nortaria.worklog.billing.BillingManager;
import com.nortaria.worklog.billing.FeatureGate;
import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.database.JobTable;
import com.nortaria.worklog.database.ShiftTypeTable;
import com.nortaria.worklog.database.StItemTable;
import com.nortaria.worklog.job_templates.items.TemplateItem;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.jobs.item_records.ItemRecordsFragment;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.CurrencyInfo;
import com.nortaria.worklog.nortaria.DatePickerFragment;
import com.nortaria.worklog.nortaria.PositionListener;
import com.nortaria.worklog.nortaria.TimePickerFragment;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.purchase.PurchaseChecker;
import com.nortaria.worklog.shift_types.ShiftType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class JobActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, PositionListener {

    /**
     * Tells onDateSet and onTimeSet whether the chosen value goes to startDate (true) or endDate
     * (false). It is a Boolean object and stays null until one of the four picker click listeners
     * in onCreate sets it just before showing its dialog; those listeners are the only place the
     * shown code opens the pickers.
     */
    private Boolean editingStart;

    /**
     * Holds the whole form state: startDate and endDate in milliseconds; duration, overUnder and
     * shiftTypeDuration in minutes; the employer, shift type, project and template ids; and the
     * employer track flags. It is written to the saved-state bundle under "activityData" and
     * restored from there in onCreate.
     */
    Bundle data;
    /**
     * While true, onFieldChanged leaves the overtime fields alone. onCreate holds it true while
     * it loads values from the intent or saved state, so those values are not overwritten, and
     * clears it at the end.
     */
    private boolean suppressOtFill;

    /**
     * Combines the device's long date format with the abbreviated weekday in the locale from
     * CurrencyInfo, joined by one space, so the weekday name follows that locale rather than the
     * system date format.
     */
    private String formatDate(long date) {
        // long date followed by the abbreviated day of week
        CurrencyInfo ci = new CurrencyInfo();
        Locale loc = ci.getLocale();
        SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE", loc);
        return DateFormat.getLongDateFormat(this).format(date) + " " + dayOfWeekFormat.format(date);
    }

    /**
     * Every optional row is hidden first and shown again only when its flag in data is true, so a
     * change of employer can both show and hide rows. With refreshDuration false the hour and
     * minute boxes are left as typed. updateEndFromDuration passes false because it runs while the
     * user is editing those boxes.
     */
    private void refreshFields(boolean refreshDuration){

        EditText hourEdit = (EditText)findViewById(R.id.hour_edit);
        EditText minuteEdit = (EditText)findViewById(R.id.min_edit);
        TextView overUnderTitleTextView = (TextView)findViewById(R.id.over_under_label);
        TextView overUnderTextView = (TextView)findViewById(R.id.over_under_time);
        overUnderTitleTextView.setVisibility(View.GONE);
        overUnderTextView.setVisibility(View.GONE);
        if (refreshDuration) {
            // Duration is split into whole hours and remaining minutes, e.g. 510 minutes gives 8
            // and 30.
            long duration = data.getLong("duration", 0);
            long hours = duration/60;
            long mins = duration%60;
            hourEdit.setText(Long.toString(hours));
            minuteEdit.setText(Long.toString(mins));
        }
        // A zero over/under leaves both views hidden. A positive value, e.g. 540 worked against a
        // 480 shift type gives 60, is shown with a leading "+" in the theme text color. A negative
        // value is shown as formatted, with its own sign, in red.
        long oru = data.getLong("overUnder");
        if (oru!=0){
            overUnderTextView.setVisibility(View.VISIBLE);
            overUnderTitleTextView.setVisibility(View.VISIBLE);
            if (oru>0){
                overUnderTextView.setText("+"+ Utils.formatDuration(oru));
                overUnderTextView.setTextColor(Utils.getThemeTextColor(this));
            } else {
                overUnderTextView.setText(Utils.formatDuration(oru));
                overUnderTextView.setTextColor(Color.RED);
            }
        }

        TextView breaksTitleTextView = (TextView)findViewById(R.id.breaks_label);
        EditText breaksUnitTextEdit = (EditText)findViewById(R.id.breaks_edit);
        TextView breaksMinutesLabelTextView = (TextView)findViewById(R.id.minute_label);
        breaksTitleTextView.setVisibility(View.GONE);
        breaksUnitTextEdit.setVisibility(View.GONE);
        breaksMinutesLabelTextView.setVisibility(View.GONE);
        // The breaks label, box and minute label follow the employer's trackBreaks flag.
        if (data.getBoolean("employerTrackBreaks")){
            breaksTitleTextView.setVisibility(View.VISIBLE);
            breaksUnitTextEdit.setVisibility(View.VISIBLE);
            breaksMinutesLabelTextView.setVisibility(View.VISIBLE);
        }

        TextView otTitleTextView = (TextView)findViewById(R.id.ot_label);
        EditText otHoursEditText = (EditText)findViewById(R.id.ot_hour_edit);
        TextView otHoursLabelTextView = (TextView)findViewById(R.id.ot_hour_label);
        EditText otMinutesEditText = (EditText)findViewById(R.id.ot_min_edit);
        TextView otMinutesLabelTextView = (TextView)findViewById(R.id.ot_min_label);
        otTitleTextView.setVisibility(View.GONE);
        otHoursEditText.setVisibility(View.GONE);
        otHoursLabelTextView.setVisibility(View.GONE);
        otMinutesEditText.setVisibility(View.GONE);
        otMinutesLabelTextView.setVisibility(View.GONE);
        // All five overtime views follow the employer's trackOTHours flag; the boxes keep their
        // text while hidden and are still read on save.
        if (data.getBoolean("employerTrackOTHours")){
            otTitleTextView.setVisibility(View.VISIBLE);
            otHoursEditText.setVisibility(View.VISIBLE);
            otHoursLabelTextView.setVisibility(View.VISIBLE);
            otMinutesEditText.setVisibility(View.VISIBLE);
            otMinutesLabelTextView.setVisibility(View.VISIBLE);
        }

        TextView amountTitleTextView = (TextView)findViewById(R.id.amount_label);
        EditText amountDurationEditText = (EditText)findViewById(R.id.amount_edit);
        amountTitleTextView.setVisibility(View.GONE);
        amountDurationEditText.setVisibility(View.GONE);
        // The amount row follows trackAmount, which defaults to false elsewhere in this activity,
        // unlike the other two flags.
        if (data.getBoolean("employerTrackAmount")){
            amountTitleTextView.setVisibility(View.VISIBLE);
            amountDurationEditText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Compares the two instants after Utils.toDate and fails only when start is strictly after
     * end, so equal values pass. On failure a dialog is shown and false is returned; every caller
     * then skips its update, so data and the fields keep their previous values.
     */
    private boolean validateDateRange(long startDate, long endDate){
        boolean res = true;
        Date d1 = Utils.toDate(startDate);
        Date d2 = Utils.toDate(endDate);
        if (d1.after(d2)){
            Utils.showSimpleDialog(this, "", getString(R.string.err_msg_date_range));
            res = false;
        }

        return res;
    }

    /**
     * Reads the items of a shift template off the main thread in doInBackground. onPostExecute
     * then creates item records and shows the item list on the main thread. Only the first Long
     * passed to execute is used, as the template id.
     */
    private class LoadTemplatesTask extends AsyncTask<Long, Void, List<TemplateItem>> {

        @Override
        protected List<TemplateItem> doInBackground(Long... params) {
            return loadTemplates(params);
        }

        @Override
        protected void onPostExecute(List<TemplateItem> res) {
            applyTemplates(res);
        }

        /**
         * The query bundle carries the template id and the employerId currently in data; both are
         * read on the background thread while the task runs.
         */
        protected List<TemplateItem> loadTemplates(Long... templateId) {
            long stId = templateId[0];
            Bundle curData = new Bundle();
            curData.putLong("stId", stId);
            curData.putLong("employerId", data.getLong("employerId"));
            StItemTable st = new StItemTable();
            return st.getAll(curData);
        }

        /**
         * Reached only from onPostExecute, so it runs on the main thread and may touch views and
         * fragments.
         */
        protected void applyTemplates(List<TemplateItem> templates) {
            super.onPostExecute(templates);

            // use st data to enter to the form
            if (templates != null) {
                // add a blank job to obtain a new id, then remove it again:
                JobTable jt = new JobTable();
                // A blank JobRecord is inserted only so the table hands out the next id; the
                // delete below removes that row again, and the item records are then attached to
                // the id it returned.
                JobRecord job = new JobRecord(0, 0,0, 0,0, 0,
                        0, 0,0, 0, "", 0);
                long id = jt.add(job);
                new JobTable().delete(new JobRecord(0, 0,0, 0,0, 0,
                        0, 0,0, 0, "", id));

                // Only templates that have an item produce an item record. A null list skips
                // all of this, while an empty list still reserves an id and shows the fragment.
                for (TemplateItem templateItem : templates) {
                    if (templateItem.getItem() != null) {
                        // Each record links the reserved id to the template item's item id; the
                        // remaining constructor values are zero or empty.
                        ItemRecord itemRecord = new ItemRecord(id, templateItem.getItemId(),
                                0,
                                0, "", 0);
                        ItemRecordTable itemRecordTable = new ItemRecordTable();
                        itemRecordTable.add(itemRecord);
                    }
                }

                // show the item records
                ItemRecordsFragment irf = new ItemRecordsFragment();
                Bundle curData = new Bundle();

                curData.putLong("id", data.getLong("id"));
                irf.setArguments(curData);
                showFragment(irf);
            }
        }
    }

    /**
     * Displays the fragment
     */
    private void showFragment(Fragment frag){

        // replace() removes whatever fragment is in fragment_container, so the call in onCreate
        // and the later call from applyTemplates leave only the latest list. Any exception from
        // the transaction, such as committing after the state was saved, is logged and not
        // rethrown.
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragment_container, frag);
            ft.commit();
        } catch (Exception e){
            Utils.logError("JobActivity.insertFragment", e);
        }
    }

    /**
     * Seconds are dropped from both ends before counting whole minutes, so 08:00:45 to 16:00:10
     * counts as 08:00 to 16:00, i.e. 480. Over/under is duration minus shiftTypeDuration only when
     * a shift type duration is set, e.g. 540 - 480 = 60; otherwise it is stored as 0. Only data
     * changes here, and callers follow with refreshFields to show it.
     */
    private void recalculateDuration() {

        // recalculate duration:
        long start = data.getLong("startDate");
        long end = data.getLong("endDate");
        start = Utils.truncateSeconds(start);
        end = Utils.truncateSeconds(end);
        long dur = Utils.minutesBetween(start, end);
        data.putLong("duration", dur);

        // calculate over under:
        long ot = 0;
        if (data.getLong("shiftTypeDuration", 0) > 0){
            ot = dur - data.getLong("shiftTypeDuration", 0);
        }
        data.putLong("overUnder", ot);
    }

    /**
     * Moves the end to start plus the shift type duration, e.g. 08:00 plus 480 gives 16:00
     * (crossing midnight when needed), and copies the shift type's breaks into the breaks box.
     * Duration is then recomputed and shown, overwriting the hour and minute boxes. Nothing
     * happens when data is null or no shift type duration is stored.
     */
    private void updateEndFromShiftType(){
        if (data != null && data.getLong("shiftTypeDuration") > 0){
            long start = data.getLong("startDate");
            long end = Utils.addMinutes(start, (int)data.getLong("shiftTypeDuration"));
            data.putLong("endDate", end);
            ((EditText)findViewById(R.id.end_date_edit)).setText(formatDate(end));
            ((EditText)findViewById(R.id.end_time_edit)).setText(DateFormat.getTimeFormat(this).format(end));
            ((EditText)findViewById(R.id.breaks_edit)).setText(Long.toString(data.getLong("shiftTypeBreaks")));
            recalculateDuration();
            refreshFields(true);
        }
    }

    /**
     * Moves the end to start plus the current duration, e.g. 08:00 plus 465 gives 15:45, then
     * recomputes. A duration of zero leaves the end where it was. refreshFields(false) keeps the
     * hour and minute boxes as the user typed them.
     */
    private void updateEndFromDuration(){
        if (data != null && data.getLong("duration") > 0){
            long start = data.getLong("startDate");
            long end = Utils.addMinutes(start, (int)data.getLong("duration"));
            data.putLong("endDate", end);
            ((EditText)findViewById(R.id.end_date_edit)).setText(formatDate(end));
            ((EditText)findViewById(R.id.end_time_edit)).setText(DateFormat.getTimeFormat(this).format(end));
            recalculateDuration();
            refreshFields(false);
        }
    }

    /**
     * PositionListener callback; the activity passes itself to Utils.bindHoursMinutesFields in
     * onCreate. Only the hour and minute boxes are handled here; any other id is ignored.
     */
    @Override
    public void onFieldChanged(int id) {
        if (id == R.id.hour_edit || id == R.id.min_edit) {
            EditText hourEdit = (EditText)findViewById(R.id.hour_edit);
            EditText minEdit = (EditText)findViewById(R.id.min_edit);
            EditText otHoursEditText = (EditText)findViewById(R.id.ot_hour_edit);
            EditText otMinutesEditText = (EditText)findViewById(R.id.ot_min_edit);

            long hours = 0;
            long mins = 0;

            // An empty box counts as 0. If a box fails to parse, the exception is swallowed: a bad
            // hour box leaves both values at 0, because the minute box is then never read, while a
            // bad minute box keeps the parsed hours.
            try {
                if (!hourEdit.getText().toString().trim().isEmpty()) {
                    hours = Long.parseLong(hourEdit.getText().toString().trim());

                }
                if (!minEdit.getText().toString().trim().isEmpty()) {
                    mins = Long.parseLong(minEdit.getText().toString().trim());
                }

            } catch (Exception ex) {}

            // E.g. 7 hours and 45 minutes give 465 minutes, stored as the new duration before the
            // end is moved.
            long minutesTotal = hours * 60 + mins;
            data.putLong("duration", minutesTotal);

            // update the ot hour fields:
            // calculate over under:
            long ot = 0;
            // Over/under is computed from the typed duration the same way recalculateDuration
            // does, but only to prefill the overtime boxes.
            if (data.getLong("shiftTypeDuration", 0) > 0){
                ot = data.getLong("duration", 0) - data.getLong("shiftTypeDuration", 0);
            }

            // Only positive overtime is written, split as 75 minutes into 1 and 15. A shorter
            // duration, or suppressOtFill during onCreate, leaves whatever the boxes already hold.
            if (ot > 0 && !suppressOtFill){
                long oth = ot/60;
                long otm = ot % 60;
                otHoursEditText.setText(Long.toString(oth));
                otMinutesEditText.setText(Long.toString(otm));
            }

            // update end time:
            updateEndFromDuration();
        }
    }

    /**
     * The Intent parameter shadows the field, so `this.data` is the form state and `data` is the
     * picker's reply. Only RESULT_OK is handled; the request codes match those sent by
     * selectEmployer (1), selectShiftType (2) and selectProject (3). The name text is set even
     * when the form state is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            EditText employerEdit = (EditText)findViewById(R.id.employer_edit);
            EditText shiftTypeEdit = (EditText)findViewById(R.id.shift_type_edit);
            EditText projectEdit = (EditText)findViewById(R.id.project_edit);
            if (requestCode == 1) {

                // save other params
                if (this.data!=null){
                    // Missing extras fall back to the same defaults onCreate uses: breaks and
                    // overtime shown, amount hidden.
                    this.data.putLong("employerId", data.getLongExtra("id", 0));
                    this.data.putBoolean("employerTrackBreaks", data.getBooleanExtra("trackBreaks", true));
                    this.data.putBoolean("employerTrackOTHours", data.getBooleanExtra("trackOTHours", true));
                    this.data.putBoolean("employerTrackAmount", data.getBooleanExtra("trackAmount", false));

                    // Recomputed and refreshed so that the rows hidden or shown by the new
                    // employer's flags take effect at once.
                    recalculateDuration();
                    refreshFields(true);
                }

                // update the employer names:
                String employerName = data.getStringExtra("name");
                employerEdit.setText(employerName);

            } else if (requestCode == 2) {

                // save other params
                if (this.data!=null) {
                    this.data.putLong("shiftTypeId", data.getLongExtra("id", 0));
                    this.data.putLong("shiftTypeBreaks", data.getLongExtra("breaks", 0));
                    // A shift type start time of 0 keeps the current start; otherwise its time is
                    // joined to the current start's day by Utils.combineDateAndTime.
                    long stStartTime = data.getLongExtra("startTime", 0);
                    long stDuration = data.getLongExtra("duration", 0);

                    // update start time:
                    if (stStartTime > 0) {
                        long startDateTime = this.data.getLong("startDate");
                        long startTime = Utils.combineDateAndTime(startDateTime, stStartTime);
                        this.data.putLong("startDate", startTime);
                        ((EditText) findViewById(R.id.start_date_edit)).setText(formatDate(startTime));
                        ((EditText) findViewById(R.id.start_time_edit)).setText(DateFormat.getTimeFormat(this).format(startTime));
                    }
                    // update end time:
                    if (stDuration>0) {
                        // With a positive shift type duration the end follows that duration and
                        // the breaks box gets the type's breaks; otherwise the end follows the
                        // duration already in data.
                        this.data.putLong("shiftTypeDuration", stDuration);
                        updateEndFromShiftType();
                    } else {
                        updateEndFromDuration();
                    }

                }

                // update the st names:
                String stName = data.getStringExtra("name");
                shiftTypeEdit.setText(stName);
            } else if (requestCode == 3) {

                // save other params
                if (this.data!=null){
                    // Only the project id is stored; projects change no derived values.
                    this.data.putLong("projectId", data.getLongExtra("id", 0));
                }

                // update the project names:
                String projectName = data.getStringExtra("name");
                projectEdit.setText(projectName);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: suppressOtFill is raised first, data is built from saved state,
        // an existing job, or defaults and a template, then the fields and listeners are bound,
        // and the flag is cleared just before the item list is shown.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_job);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        // Kept true while the code below fills the boxes, so onFieldChanged does not overwrite the
        // overtime boxes loaded from the intent.
        suppressOtFill = true;

        Utils.setActivityTitleAndSubtitle(this, getString(R.string.job), getString(R.string.new_item_fm));

        data = new Bundle();

        final EditText employerEdit = (EditText)findViewById(R.id.employer_edit);
        // Focusing any of the three name boxes opens the matching picker at once; a null view is
        // passed because the select methods do not use it.
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == employerEdit && hasFocus) {
                    selectEmployer(null);
                }
            }
        });

        final EditText shiftTypeEdit = (EditText)findViewById(R.id.shift_type_edit);
        shiftTypeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == shiftTypeEdit && hasFocus) {
                    selectShiftType(null);
                }
            }
        });

        final EditText projectEdit = (EditText)findViewById(R.id.project_edit);
        projectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == projectEdit && hasFocus) {
                    selectProject(null);
                }
            }
        });

        final EditText commentEdit = (EditText)findViewById(R.id.comment_edit);
        final EditText hourEdit = (EditText)findViewById(R.id.hour_edit);
        final EditText minEdit = (EditText)findViewById(R.id.min_edit);
        final EditText amountEdit = (EditText)findViewById(R.id.amount_edit);
        final EditText breaksEdit = (EditText)findViewById(R.id.breaks_edit);
        final EditText otHoursEdit = (EditText)findViewById(R.id.ot_hour_edit);
        final EditText otMinutesEdit = (EditText)findViewById(R.id.ot_min_edit);
        // After recreation the whole Bundle comes back and only the duration and amount bindings
        // are redone. The intent is not read again, so the employer flags and ids come from the
        // restored bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")){
                data = savedInstanceState.getBundle("activityData");

                Utils.bindHoursMinutesFields(hourEdit, minEdit,
                        data.getLong("duration"), data, "duration", this);
                Utils.bindAmountField(amountEdit, data.getLong("amount"), data, "amount",
                        null);
            }
        } else {
            // setup values not filled before
            // if editing, fill the rest of the fields
            final Intent intent = getIntent();
            // An id of 0 means a new job; any other id means an existing job is being edited.
            data.putLong("id", intent.getLongExtra("id", 0));
            if (intent.getLongExtra("id", 0) != 0) {

                Utils.setActivityTitleAndSubtitle(this, getString(R.string.job),
                        getString(R.string.editing_item));
                data.putLong("startDate", intent.getLongExtra("startDate", 0));
                data.putLong("endDate", intent.getLongExtra("endDate", 0));
                data.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
                data.putLong("shiftTypeDuration", intent.getLongExtra("shiftTypeDuration", 0));
                data.putLong("shiftTypeBreaks", intent.getLongExtra("shiftTypeBreaks", 0));
                shiftTypeEdit.setText(intent.getStringExtra("shiftTypeName"));
                data.putLong("projectId", intent.getLongExtra("projectId", 0));
                projectEdit.setText(intent.getStringExtra("projectName"));
                // The comment is set from a Runnable posted 100 ms later on the main thread's
                // looper, so it is applied after onCreate has returned.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        commentEdit.setText(intent.getStringExtra("comment"));
                    }
                }, 100);
                breaksEdit.setText(Long.toString(intent.getLongExtra("breaks", 0)));
                // The otHours extra holds total minutes, split for the two boxes: 90 gives 1 and
                // 30, the inverse of the sum built on save.
                long oth = intent.getLongExtra("otHours", 0);
                long oth_hours = oth / 60;
                long oth_minutes = oth % 60;
                otHoursEdit.setText(Long.toString(oth_hours));
                otMinutesEdit.setText(Long.toString(oth_minutes));
                data.putLong("duration", intent.getLongExtra("duration", 0));
                data.putLong("overUnder", intent.getLongExtra("overUnder", 0));
                data.putLong("amount", intent.getLongExtra("amount", 0));
            } else {

                // add stuff:
                Calendar gc = GregorianCalendar.getInstance();
                
                // The current time with seconds dropped is the default start for a new job.
                long today = Utils.truncateSeconds(gc.getTimeInMillis());

                long startComparison = Utils.toDate(today).compareTo(Utils.toDate(intent.getLongExtra("startDate", 0)));
                long endComparison = Utils.toDate(today).compareTo(Utils.toDate(intent.getLongExtra("endDate", 0)));

                // The current time is used only when toDate(start) <= toDate(now) <= toDate(end),
                // for example a week range that contains today. If now is before the passed start
                // or after the passed end, the passed startDate is used instead, with seconds
                // dropped.
                if (!(startComparison>0 || startComparison==0) || !(endComparison<0 || endComparison==0)) {
                    // other date passed, use that
                    data.putLong("startDate", Utils.truncateSeconds(intent.getLongExtra("startDate", 0)));
                } else {
                    data.putLong("startDate", Utils.truncateSeconds(today));
                }

                // default end time to + 8 hours
                gc.setTimeInMillis(Utils.truncateSeconds(data.getLong("startDate")));
                // A new job defaults to an eight hour span (08:00 becomes 16:00) and 60 minutes of
                // breaks.
                gc.add(Calendar.HOUR_OF_DAY, 8);
                data.putLong("endDate", gc.getTimeInMillis());
                breaksEdit.setText(Long.toString(60));
                data.putLong("overUnder", 0);
                data.putLong("stId", intent.getLongExtra("stId", 0));

                // A non-zero stId means the job is created from a shift template, whose values
                // replace the defaults just set.
                if (intent.getLongExtra("stId", 0) != 0) {
                    data.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
                    // The template's start replaces the one chosen above, without dropping
                    // seconds.
                    data.putLong("startDate", intent.getLongExtra("stStartDate", 0));
                    data.putLong("shiftTypeDuration", intent.getLongExtra("shiftTypeDuration", 0));
                    // The template's shift type gives the breaks, as a shift type picked here does.
                    ShiftType shiftType = new ShiftTypeTable().get(data.getLong("shiftTypeId"));
                    data.putLong("shiftTypeBreaks", shiftType != null ? shiftType.getBreaks() : 0);

                    // update start time:
                    ((EditText) findViewById(R.id.start_date_edit)).setText(formatDate(data.getLong("startDate")));
                    ((EditText) findViewById(R.id.start_time_edit)).setText(
                            DateFormat.getTimeFormat(this).format(
                                    data.getLong("startDate")
                            )
                    );

                    // Cleared here, so from now on onFieldChanged may prefill the overtime boxes
                    // for template jobs.
                    suppressOtFill = false;

                    long stDuration = intent.getLongExtra("stDuration", 0);
                    // The template's own duration takes precedence: with 480 and a start of 09:00
                    // the end becomes 17:00 and the breaks box gets the shift type's breaks. Only
                    // when it is not positive does the shift type duration decide, through
                    // updateEndFromShiftType.
                    if (stDuration>0) {
                        // update end time:
                        long end = Utils.addMinutes(data.getLong("startDate"),
                                (int)stDuration);
                        data.putLong("endDate", end);
                        ((EditText)findViewById(R.id.end_date_edit)).setText(formatDate(end));
                        ((EditText)findViewById(R.id.end_time_edit)).setText(
                                DateFormat.getTimeFormat(this).format(end));

                        // update breaks:
                        breaksEdit.setText(Long.toString(data.getLong("shiftTypeBreaks")));

                        // Only data is recomputed here; refreshFields(true) further down shows the
                        // result.
                        recalculateDuration();
                    } else {
                        if (data.getLong("shiftTypeDuration")>0){
                            updateEndFromShiftType();
                        }
                    }

                    shiftTypeEdit.setText(intent.getStringExtra("shiftTypeName"));
                    data.putLong("projectId", intent.getLongExtra("projectId", 0));
                    projectEdit.setText(intent.getStringExtra("projectName"));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            commentEdit.setText(intent.getStringExtra("comment"));
                        }
                    }, 100);

                    // add item records:
                    if (intent.getLongExtra("stId", 0) > 0) {

                        // add a blank job to obtain a new id, then remove it again:
                        JobTable jt = new JobTable();
                        JobRecord job = new JobRecord(0, 0,0, 0,0, 0,
                                0, 0,0, 0, "", 0);
                        long id = jt.add(job);
                        new JobTable().delete(new JobRecord(0, 0,0, 0,0, 0,
                                0, 0,0, 0, "", id));
                        // Any item records already stored under the reserved id are removed before
                        // the task adds the template's records under it.
                        ItemRecordTable it = new ItemRecordTable();
                        it.deleteForJob(id);

                        // create a task to load templates
                        LoadTemplatesTask ltt = new LoadTemplatesTask();
                        ltt.execute(intent.getLongExtra("stId", 0));

                    }
                } else {
                    // refresh more fields if no st
                    recalculateDuration();
                }
            }

            // common stuff:
            data.putLong("employerId", intent.getLongExtra("employerId", 0));
            employerEdit.setText(intent.getStringExtra("employerName"));
            // Shared by new and template jobs: the boxes are bound after duration and amount are
            // final, so they start from those values.
            Utils.bindHoursMinutesFields(hourEdit, minEdit,
                    data.getLong("duration"), data, "duration", this);
            Utils.bindAmountField(amountEdit, data.getLong("amount"), data, "amount", null);
            // Missing flags default to showing breaks and overtime and hiding amount, matching
            // onActivityResult.
            data.putBoolean("employerTrackBreaks",
                    intent.getBooleanExtra("employerTrackBreaks", true));
            data.putBoolean("employerTrackOTHours",
                    intent.getBooleanExtra("employerTrackOTHours", true));
            data.putBoolean("employerTrackAmount",
                    intent.getBooleanExtra("employerTrackAmount", false));
        }

        // Fills the hour and minute boxes from duration and sets row visibility for every branch
        // above, including restored state.
        refreshFields(true);

        final EditText startTimeEdit = (EditText)findViewById(R.id.start_time_edit);
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click listener marks which end it edits before the dialog opens, and passes
                // the current value as mDate so the dialog starts from it.
                editingStart = true;
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setListener(JobActivity.this);
                newFragment.setContext(JobActivity.this);
                Bundle curData = new Bundle();
                if (data != null){
                    curData.putLong("mDate", data.getLong("startDate", 0));
                }
                newFragment.setArguments(curData);

                newFragment.show(getSupportFragmentManager(), "start time picker");
            }
        });


        final EditText endTimeEdit = (EditText)findViewById(R.id.end_time_edit);
        endTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = false;
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setListener(JobActivity.this);
                newFragment.setContext(JobActivity.this);
                Bundle curData = new Bundle();
                if (data != null){
                    curData.putLong("mDate", data.getLong("endDate",
                            0));
                }
                newFragment.setArguments(curData);
                newFragment.show(getSupportFragmentManager(), "end time picker");
            }
        });

        final EditText startDateEdit = (EditText)findViewById(R.id.start_date_edit);
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = true;
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener(JobActivity.this);
                newFragment.setContext(JobActivity.this);
                Bundle curData = new Bundle();
                if (data != null){
                    curData.putLong("mDate", data.getLong("startDate",
                            0));
                }
                newFragment.setArguments(curData);
                newFragment.show(getSupportFragmentManager(), "start date picker");
            }
        });

        final EditText endDateEdit = (EditText)findViewById(R.id.end_date_edit);
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = false;
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener(JobActivity.this);
                newFragment.setContext(JobActivity.this);
                Bundle curData = new Bundle();
                if (data != null){
                    curData.putLong("mDate", data.getLong("endDate", 0));
                }
                newFragment.setArguments(curData);
                newFragment.show(getSupportFragmentManager(), "end date picker");
            }
        });


        // bind dates:
        startTimeEdit.setText(
                DateFormat.getTimeFormat(this).format(
                  data.getLong("startDate")
                )
        );
        endTimeEdit.setText(
                DateFormat.getTimeFormat(this).format(
                        data.getLong("endDate")
                )
        );
        // The four date and time boxes are always written from data here, whichever branch filled
        // it.
        startDateEdit.setText(formatDate(data.getLong("startDate")));
        endDateEdit.setText(formatDate(data.getLong("endDate")));

        // apply theme colors:
        NestedScrollView sv = (NestedScrollView)findViewById(R.id.sv);
        sv.setBackgroundColor(Utils.getCardBackgroundColor(this));
        Utils.tintIcon(this, (ImageView)findViewById(R.id.employer_arrow));
        Utils.tintIcon(this, (ImageView)findViewById(R.id.shift_type_arrow));
        Utils.tintIcon(this, (ImageView)findViewById(R.id.project_arrow));

        // From here on, typed durations may prefill the overtime boxes.
        suppressOtFill=false;

        // display item records
        ItemRecordsFragment irf = new ItemRecordsFragment();
        // The list is first shown for the id in data, which is 0 for a new job; a template task
        // started above replaces it when it finishes.
        Bundle curData = new Bundle();
        curData.putLong("id", data.getLong("id"));
        irf.setArguments(curData);
        showFragment(irf);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // check if we need to adjust start or end date, set value in ms, and force refresh
        Calendar gc = GregorianCalendar.getInstance();
        // The time of day of the edited value is kept and only the date is replaced, with seconds
        // and milliseconds zeroed; DatePicker months are 0-based, like Calendar.MONTH.
        if (editingStart) {
            gc.setTimeInMillis(data.getLong("startDate"));
            gc.set(Calendar.YEAR, year);
            gc.set(Calendar.MONTH, month);
            gc.set(Calendar.DAY_OF_MONTH, day);
            gc.set(Calendar.SECOND, 0);
            gc.set(Calendar.MILLISECOND, 0);
            // With a shift type duration the start moves without a range check and the end is
            // pushed to start plus that duration, so the range stays valid.
            if (data.getLong("shiftTypeDuration") > 0) {
                // update start time:
                data.putLong("startDate", gc.getTimeInMillis());
                ((EditText) findViewById(R.id.start_date_edit)).setText(formatDate(data.getLong("startDate")));
                updateEndFromShiftType();

            } else {
                // Without one, the new start must not be after the current end; otherwise the
                // dialog shows and nothing changes. Moving the start from the 3rd to the 5th while
                // the end is on the 4th is rejected.
                if (validateDateRange(gc.getTimeInMillis(), data.getLong("endDate"))) {
                    data.putLong("startDate", gc.getTimeInMillis());
                    ((EditText) findViewById(R.id.start_date_edit)).setText(formatDate(data.getLong("startDate")));
                    recalculateDuration();
                    refreshFields(true);
                }
            }
        } else {
            gc.setTimeInMillis(data.getLong("endDate"));
            gc.set(Calendar.YEAR, year);
            gc.set(Calendar.MONTH, month);
            gc.set(Calendar.DAY_OF_MONTH, day);
            gc.set(Calendar.SECOND, 0);
            gc.set(Calendar.MILLISECOND, 0);
            // The end date is always checked against the start, whether or not a shift type
            // duration is set.
            if (validateDateRange(data.getLong("startDate"), gc.getTimeInMillis())) {
                data.putLong("endDate", gc.getTimeInMillis());
                ((EditText) findViewById(R.id.end_date_edit)).setText(formatDate(data.getLong("endDate")));
                recalculateDuration();
                refreshFields(true);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        // respond to menu item selection
        switch (item.getItemId()) {
            // Up closes the form without calling setResult, so the caller gets the default
            // cancelled result.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                {

                // Required names are checked in the order employer, shift type, project; the first
                // empty one shows a toast and the form stays open.
                EditText employerEdit = (EditText)findViewById(R.id.employer_edit);
                if (employerEdit.getText().toString().isEmpty()){
                    Toast.makeText(this, getString(R.string.fill_field)+" "
                             + getResources().getString(R.string.employer), Toast.LENGTH_SHORT).show();
                    return true;
                }

                EditText shiftTypeEdit = (EditText)findViewById(R.id.shift_type_edit);
                if (shiftTypeEdit.getText().toString().isEmpty()){
                    Toast.makeText(this, getString(R.string.fill_field)+" "
                            + getResources().getString(R.string.shift_type), Toast.LENGTH_SHORT).show();
                    return true;
                }

                EditText projectEdit = (EditText)findViewById(R.id.project_edit);
                if (projectEdit.getText().toString().isEmpty()){
                    Toast.makeText(this, getString(R.string.fill_field)+" "
                            + getResources().getString(R.string.project), Toast.LENGTH_SHORT).show();
                    return true;
                }

                EditText commentEdit = (EditText)findViewById(R.id.comment_edit);
                EditText breaksEdit = (EditText)findViewById(R.id.breaks_edit);


                EditText otHoursEditText = (EditText)findViewById(R.id.ot_hour_edit);
                EditText otMinutesEditText = (EditText)findViewById(R.id.ot_min_edit);

                // Overtime boxes are parsed as in onFieldChanged, with empty or bad input giving
                // 0, and are stored as total minutes: 1 hour 30 gives 90.
                long ot_hours = 0;
                long ot_minutes = 0;

                try {
                    if (!otHoursEditText.getText().toString().trim().isEmpty()) {
                        ot_hours = Long.parseLong(otHoursEditText.getText().toString().trim());
                    }
                    if (!otMinutesEditText.getText().toString().trim().isEmpty()) {
                        ot_minutes = Long.parseLong(otMinutesEditText.getText().toString().trim());
                    }

                } catch (Exception ex) {}

                Intent curIntent = getIntent();
                // A notification copy is inserted into JobTable here, using the id held in data.
                // Every other save hands the values back through the result intent for the caller
                // to store.
                if (curIntent.getBooleanExtra("notificationCopy", false)) {
                    JobRecord job = new JobRecord(data.getLong("employerId"),data.getLong("shiftTypeId"),
                            data.getLong("projectId"),
                            data.getLong("startDate"), data.getLong("endDate"), data.getLong("duration"),
                            Utils.parseLongSafe(breaksEdit.getText().toString()),
                            ot_minutes + (ot_hours*60),
                            data.getLong("amount"),
                            data.getLong("overUnder"),
                            commentEdit.getText().toString(),
                            data.getLong("id"));
                    new JobTable().add(job);
                } else {
                    Intent result = new Intent();
                    result.putExtra("id", data.getLong("id"));
                    result.putExtra("employerId", data.getLong("employerId"));
                    result.putExtra("shiftTypeId", data.getLong("shiftTypeId"));
                    result.putExtra("projectId", data.getLong("projectId"));
                    result.putExtra("startDate", data.getLong("startDate"));
                    result.putExtra("endDate", data.getLong("endDate"));
                    result.putExtra("duration", data.getLong("duration"));
                    // Breaks come from the text box rather than data, through Utils.parseLongSafe.
                    result.putExtra("breaks", Utils.parseLongSafe(breaksEdit.getText().toString()));
                    result.putExtra("otHours", ot_minutes + (ot_hours*60));
                    result.putExtra("amount", data.getLong("amount"));
                    result.putExtra("comment", commentEdit.getText().toString());
                    result.putExtra("overUnder", data.getLong("overUnder"));

                    // decide whether the result is returned, based on purchase state
                    PurchaseChecker pc = new PurchaseChecker();
                    // Saving starts as allowed unless PurchaseChecker reports expiry. When the
                    // billing manager from MainActivity exists and has purchases, FeatureGate's
                    // quota check decides instead. If the result is not allowed, the activity
                    // still finishes, without RESULT_OK.
                    boolean canSave = !pc.isExpired();
                    BillingManager bm = MainActivity.getNotifier();
                    if (bm != null && bm.hasPurchases()) {
                        FeatureGate fg = new FeatureGate();
                        canSave = fg.isWithinFreeQuota();
                    }
                    if (canSave) {
                        setResult(RESULT_OK, result);
                    }
                }
                // Reached after both save paths, so a successful save always closes the form.
                finish();
                return true;}
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        // save current activity data
        savedInstanceState.putBundle("activityData", data);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {

        // check if we need to adjust start or end date, set value in ms, and force refresh
        Calendar gc = GregorianCalendar.getInstance();
        // Only hour and minute change; the date part of the edited value is kept and seconds are
        // zeroed.
        if (editingStart) {
            // without a shift type duration, only allow changing time if start is not after end
            gc.setTimeInMillis(data.getLong("startDate"));
            // update hour/min  in start date
            gc.set(Calendar.HOUR_OF_DAY, hour);
            gc.set(Calendar.MINUTE, minute);
            gc.set(Calendar.SECOND, 0);
            gc.set(Calendar.MILLISECOND, 0);
            // With a shift type duration the end follows the new start, e.g. a 480 minute type
            // with start moved to 17:00 gives an end of 01:00 on the next day.
            if (data.getLong("shiftTypeDuration") > 0) {

                // update start time:
                data.putLong("startDate", gc.getTimeInMillis());
                ((EditText) findViewById(R.id.start_time_edit)).setText(
                        DateFormat.getTimeFormat(this).format(data.getLong("startDate"))
                );
                updateEndFromShiftType();

            } else {
                // Moving the start of an 08:00 to 16:00 job to 17:00 on the same day fails here
                // and keeps 08:00.
                if (validateDateRange(gc.getTimeInMillis(), data.getLong("endDate"))) {

                    // update start time:
                    data.putLong("startDate", gc.getTimeInMillis());
                    ((EditText)findViewById(R.id.start_time_edit)).setText(
                            DateFormat.getTimeFormat(this).format(data.getLong("startDate"))
                    );
                    recalculateDuration();
                    refreshFields(true);
                }
            }

        } else {
            // only allow changing time if end is not before start
            gc.setTimeInMillis(data.getLong("endDate"));
            gc.set(Calendar.HOUR_OF_DAY, hour);
            gc.set(Calendar.MINUTE, minute);
            gc.set(Calendar.SECOND, 0);
            gc.set(Calendar.MILLISECOND, 0);
            // An end earlier than the start is rejected and the old end is kept.
            if (validateDateRange(data.getLong("startDate"), gc.getTimeInMillis())) {

                // update end time:
                data.putLong("endDate", gc.getTimeInMillis());
                ((EditText)findViewById(R.id.end_time_edit)).setText(
                        DateFormat.getTimeFormat(this).format(data.getLong("endDate"))
                );
                recalculateDuration();
                refreshFields(true);
            }
        }
    }

    /**
     * Select employer programatically
     * @param view
     */
    public void selectEmployer(View view) {
        // Opens PickActivity with fragment_type 0 and request code 1, which onActivityResult
        // treats as an employer choice. If no activity resolves, nothing happens; any exception is
        // logged.
        Intent intent = new Intent(JobActivity.this, PickActivity.class);
        try {
            // Ensure that there's an activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 0);
                startActivityForResult(intent, 1);
            }
        } catch (Exception ex){
            Utils.logError("JobActivity.selectEmployer", ex);
        }
    }

    /**
     * Select project programatically
     * @param view
     */
    public void selectProject(View view) {
        // Same flow with fragment_type 3 and request code 3, handled as a project choice in
        // onActivityResult.
        Intent intent = new Intent(JobActivity.this, PickActivity.class);
        try {
            // Ensure that there's an activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                    intent.putExtra("fragment_type", 3);
                    startActivityForResult(intent, 3);
            }
        } catch (Exception ex){
            Utils.logError("JobActivity.selectProject", ex);
        }
    }

    /**
     * Select shift type programatically
     * @param view
     */
    public void selectShiftType(View view) {
        // Same flow with fragment_type 2 and request code 2; the reply may also move the start and
        // end times through onActivityResult.
        Intent intent = new Intent(JobActivity.this, PickActivity.class);
        try {
            // Ensure that there's an activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 2);
                startActivityForResult(intent, 2);
            }
        } catch (Exception ex){
            Utils.logError("JobActivity.selectShiftType", ex);
        }
    }

}
