/*
 * Exercises the worklog screen of MainActivity and the editors it opens. The tests cover choosing
 * the current employer and the period filter, logging and editing jobs with their item records,
 * creating jobs from templates, and day-off documents written one row per day. Most tests seed
 * rows directly through the table classes or insert, store the period in preferences and start the
 * activity. They then drive the editors through TestSupport's start, pick and saveInto. Expected
 * database state is compared as query text, with fields joined by commas and each row ending in a
 * semicolon, and list checks sit in waitFor because lists fill asynchronously.
 */
package com.nortaria.worklog;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;

import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.JobTable;
import com.nortaria.worklog.database.TrDocTable;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.employers.EmployerActivity;
import com.nortaria.worklog.job_templates.StDurationActivity;
import com.nortaria.worklog.jobs.JobActivity;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.jobs.item_records.ItemRecordActivity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.spinner.SpinnerPlus;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.pick_item.PickDialog;
import com.nortaria.worklog.tr_doc.DocRecord;
import com.nortaria.worklog.tr_doc.TrActivity;
import com.nortaria.worklog.tr_doc.TrDocActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Worklog tab: first run, employer and period choice, jobs with item records, templates and
 * day-off documents, driven from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * One day in milliseconds (24 × 3,600,000 = 86,400,000), used as a fixed offset; day() steps
     * by calendar days instead.
     */
    private static final long DAY = 24 * 3600000L;

    // The first employer added becomes the current one.
    private static long employer(String name) {
        // The employer is added with all three tracking flags on. Its id is taken as the highest
        // _id after query's trailing semicolon is removed, which assumes no other insert comes in
        // between.
        new EmployerTable().add(new Employer(name, null, true, true, true, 0));
        return Long.parseLong(query("select max(_id) from employers").replace(";", ""));
    }

    private static MainActivity worklog(int period) throws Exception {
        // The period is stored before MainActivity starts, so the list opens already filtered. 8
        // is the all-time entry of the filter spinner, and 0 showed only today's job in the period
        // test.
        Utils.saveIntPref("worklogPeriod", period);
        return startMain();
    }

    private static String title(Activity a) {
        // A missing toolbar title reads as an empty string, so comparisons with an employer name
        // fail until the title is set rather than throwing.
        CharSequence t = ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getTitle();
        return t == null ? "" : t.toString();
    }

    private static RecyclerView list(Activity a) {
        // The list is passed through layOut before its children are read, so the rows reflect the
        // adapter's current contents.
        return layOut(a.findViewById(R.id.rv));
    }

    // The main line of each row: project of a job, time type of a document, item of a record.
    private static List<String> rows(Activity a) {
        RecyclerView rv = list(a);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Each row yields the text of whichever of these three views it holds. row() pairs
            // index i of rows() with child i, which holds only while every child yields exactly
            // one text.
            for (int id : new int[]{R.id.projectName, R.id.extra_pay_name, R.id.name}) {
                if (v.findViewById(id) != null) texts.add(text(v, id));
            }
        }
        return texts;
    }

    private static View row(Activity a, String text) {
        RecyclerView rv = list(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // rows() is rebuilt on every pass and matched by prefix. The first child whose text
            // begins with the given text is returned, or null when none does.
            if (rows(a).get(i).startsWith(text)) return rv.getChildAt(i);
        }
        return null;
    }

    // A completed swipe toward the start, handed to the list's ItemTouchHelper callback.
    private static void swipe(Activity a, String text) {
        // Hides TestSupport.swipe within this class and adds an idle, so the swipe's follow-up
        // work, such as a confirmation dialog, has run before the next step.
        TestSupport.swipe(list(a), row(a, text));
        idle();
    }

    private static void confirmDelete() {
        // Assumes the delete confirmation is the latest dialog and presses its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pickDate(Activity a, int field, long millis) {
        a.findViewById(field).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Only the year, month and day are taken from millis. The dialog is confirmed with its
        // positive button and idled so the field shows the new date.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String fillField(int field) {
        // Rebuilds the editor's refusal toast: the fill_field text, a space, then the field's own
        // label.
        return App.getInstance().getString(R.string.fill_field) + " " + App.getInstance().getString(field);
    }

    // 00:00 of today plus days, by the calendar.
    private static long day(int days) {
        Calendar c = Calendar.getInstance();
        // Starting from midnight and adding calendar days keeps the result at 00:00 even across a
        // daylight saving change, where adding DAY would drift by an hour.
        c.setTimeInMillis(Utils.startOfDay(System.currentTimeMillis()));
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    private static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day(0));
        // Only the hour is set on a midnight value, so minutes and seconds stay zero; for example,
        // today(8) is 08:00 today.
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }

    private static long job(long employer, long project, long start, String comment) {
        // Each seeded job uses shift type 1 and ends nine hours after it starts, with 540 minutes
        // and 60 of them breaks. These are the same values the Day shift pick fills into the
        // editor below.
        return new JobTable().add(new JobRecord(employer, 1, project, start, start + 9 * 3600000L, 540, 60, 0, 0, 0, comment, 0));
    }

    @Test
    public void firstRunStartButtonCreatesTheCurrentEmployer() throws Exception {
        // With no employer yet, the screen shows the welcome empty state instead of the list.
        MainActivity main = worklog(8);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals("Welcome to Worklog!", text(main, R.id.welcome));

        main.findViewById(R.id.start_button).performClick();
        EmployerActivity editor = start(main, EmployerActivity.class);
        setText(editor, R.id.name_edit, "Acme");
        saveInto(main, editor);

        // The new employer's _id must become the employerIdPager preference, the title must show
        // its name, and the list must replace the empty state.
        final long id = Long.parseLong(query("select _id from employers where name = 'Acme'").replace(";", ""));
        waitFor(() -> "Acme".equals(title(main)) && main.findViewById(R.id.rv).getVisibility() == View.VISIBLE);
        assertEquals(id, Utils.getPrefLong("employerIdPager"));
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void employerIsChosenThroughTheToolbarPicker() throws Exception {
        long acme = employer("Acme");
        long beta = employer("Beta");
        // Beta's job is the only job, so an empty list proves that Acme, the first employer added,
        // is the current one.
        job(beta, 0, today(8), "beta job");
        final MainActivity main = worklog(8);
        waitFor(() -> "Acme".equals(title(main)));
        assertEquals(0, rows(main).size());

        actionView(main, R.id.action_employer).performClick();
        // The toolbar's employer action opens a picker with fragment_type 0, the value the
        // document editor's employer arrow uses as well.
        assertEquals(0, shadowOf(main).peekNextStartedActivityForResult().intent.getIntExtra("fragment_type", -1));
        pick(main, PickDialog.class, "Beta");

        // Choosing Beta changes the title, shows Beta's job and stores Beta's id in
        // employerIdPager.
        waitFor(() -> "Beta".equals(title(main)) && rows(main).size() == 1);
        assertEquals(beta, Utils.getPrefLong("employerIdPager"));
    }

    @Test
    public void periodFilterShowsItsJobsAndDocumentsNewestFirstIncludingCustom() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        job(acme, project, today(8), "today");
        // Seeds jobs today, ten days back and four hundred days back, plus a document five days
        // back with time type 4, which the list shows as Sick leave.
        job(acme, project, today(8) - 10 * DAY, "ten days ago");
        job(acme, project, today(8) - 400 * DAY, "last year");
        insert("tr_doc", "doc_date", today(0) - 5 * DAY, "employer_id", acme, "time_type_id", 4, "comment", "");
        final MainActivity main = worklog(0);
        waitFor(() -> rows(main).size() == 1);
        // Period 0 keeps only today's job; its row text joins shift type, project and comment.
        assertEquals("Day shift, Site, today", rows(main).get(0));

        SpinnerPlus spinner = (SpinnerPlus) actionView(main, R.id.nortaria_filter);
        assertEquals("all time", spinner.getAdapter().getItem(8));
        spinner.setSelection(8);
        waitFor(() -> rows(main).size() == 4);
        // All time lists everything newest first, so the document from five days back sits between
        // today's job and the job from ten days back.
        assertEquals("[Day shift, Site, today, Sick leave, Day shift, Site, ten days ago, Day shift, Site, last year]",
                rows(main).toString());
        assertEquals(8, Utils.getPrefInt("worklogPeriod"));

        // Position 9 is the custom period, which opens a dialog with start and end date pickers.
        spinner.setSelection(9);
        idle();
        Dialog custom = ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(day(-12));
        ((DatePicker) custom.findViewById(R.id.period_start_picker)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        from.setTimeInMillis(day(-6));
        ((DatePicker) custom.findViewById(R.id.period_end_picker)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) custom).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A range from twelve to six days back holds only the job from ten days back; the document
        // from five days back falls outside it.
        waitFor(() -> rows(main).size() == 1);
        assertEquals("Day shift, Site, ten days ago", rows(main).get(0));
        // The stored start is the midnight of the chosen start day, and the custom position is
        // saved as the period.
        assertEquals(day(-12), Utils.getPrefLong("worklogPeriodStart"));
        assertEquals(9, Utils.getPrefInt("worklogPeriod"));
    }

    @Test
    public void logJobAfterTheRefusedSaves() throws Exception {
        final long acme = employer("Acme");
        final long project = insert("projects_a", "name", "Site", "color", 0);
        final MainActivity main = worklog(8);
        waitFor(() -> "Acme".equals(title(main)));

        main.findViewById(R.id.action_add_job).performClick();
        JobActivity editor = start(main, JobActivity.class);
        assertEquals("Acme", text(editor, R.id.employer_edit));
        // Save is refused while the shift type is empty: a toast names the field and the editor
        // stays open.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_save));
        assertEquals(fillField(R.string.shift_type), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.shift_type_arrow).performClick();
        pick(editor, PickActivity.class, "Day shift");
        // Picking Day shift fills in nine hours and 60 minutes of breaks.
        assertEquals("9", text(editor, R.id.hour_edit));
        assertEquals("60", text(editor, R.id.breaks_edit));
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_save));
        // With a shift type set, the next missing field reported is the project.
        assertEquals(fillField(R.string.project), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.project_arrow).performClick();
        pick(editor, PickActivity.class, "Site");
        // Overtime of 1 h 30 is stored as 90 minutes, and 12.50 is stored as 1250, so the amount
        // is kept in hundredths.
        setText(editor, R.id.ot_hour_edit, "1");
        setText(editor, R.id.ot_min_edit, "30");
        setText(editor, R.id.amount_edit, "12.50");
        setText(editor, R.id.comment_edit, "roof");
        saveInto(main, editor);

        waitFor(() -> rows(main).size() == 1);
        assertEquals("Day shift, Site, roof", rows(main).get(0));
        // The stored job runs from 08:00 to 17:00 today, 540 minutes with 60 of breaks, for the
        // current employer and the picked project.
        assertEquals(acme + ",1," + project + "," + today(8) + "," + today(17) + ",540,60,90,1250,roof;",
                query("select employer_id, shifttype_id, project_id, start_date, end_date, duration, breaks, ot_hours,"
                        + " amount, comment from jobs"));
    }

    @Test
    public void itemRecordsAreAddedEditedAndDeletedWithUndo() throws Exception {
        employer("Acme");
        insert("projects_a", "name", "Site", "color", 0);
        insert("items", "name", "Paint", "s_duration", 1, "s_pcwork", 1, "m_unit_id", 3);
        final MainActivity main = worklog(8);
        waitFor(() -> "Acme".equals(title(main)));
        main.findViewById(R.id.action_add_job).performClick();
        final JobActivity editor = start(main, JobActivity.class);

        editor.findViewById(R.id.fab).performClick();
        // The job editor's add button opens a picker with fragment_type 4 that lists items, and
        // the picked item leads into the item record editor.
        assertEquals(4, shadowOf(editor).peekNextStartedActivityForResult().intent.getIntExtra("fragment_type", -1));
        pick(editor, PickActivity.class, "Paint");
        ItemRecordActivity record = start(editor, ItemRecordActivity.class);
        // Paint's measure unit 3 shows as pc.
        assertEquals("pc", text(record, R.id.m_unit));
        setText(record, R.id.hour_edit, "2");
        setText(record, R.id.min_edit, "15");
        setText(record, R.id.qty_edit, "3.5");
        setText(record, R.id.comment_edit, "walls");
        saveInto(editor, record);
        waitFor(() -> rows(editor).size() == 1);
        // 2 h 15 is saved as 135 minutes, and the record is already in item_records before the job
        // itself is saved.
        assertEquals("135,3.5,walls;", query("select duration, qty, comment from item_records"));

        row(editor, "Paint").findViewById(R.id.swipable_content).performClick();
        record = start(editor, ItemRecordActivity.class);
        assertEquals("2", text(record, R.id.hour_edit));
        setText(record, R.id.min_edit, "45");
        saveInto(editor, record);
        // Changing the minutes to 45 gives 165 minutes, and the job editor's duration label must
        // show that total as formatted by Utils.formatDuration.
        waitFor(() -> rows(editor).size() == 1 && text(editor, R.id.duration).equals(Utils.formatDuration(165)));

        swipe(editor, "Paint");
        // A swiped record is removed from the table at once, and undo puts it back.
        waitFor(() -> query("select * from item_records").isEmpty() && rows(editor).isEmpty());
        undo(editor);
        waitFor(() -> rows(editor).size() == 1);

        editor.findViewById(R.id.shift_type_arrow).performClick();
        pick(editor, PickActivity.class, "Day shift");
        editor.findViewById(R.id.project_arrow).performClick();
        pick(editor, PickActivity.class, "Site");
        saveInto(main, editor);
        waitFor(() -> !query("select _id from jobs").isEmpty());
        // The job is saved only after its shift type and project are picked. The expected text
        // turns the job's _id row into a row of job_id, duration and qty, so the record must end
        // up tied to that job with 165 minutes and 3.5.
        assertEquals(query("select _id from jobs").replace(";", ",165,3.5;"), query("select job_id, duration, qty from item_records"));
    }

    @Test
    public void tappedJobOpensWithItsValuesAndSaveUpdatesIt() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        final long id = job(acme, project, today(8), "old");
        final MainActivity main = worklog(8);
        waitFor(() -> rows(main).size() == 1);

        row(main, "Day shift").findViewById(R.id.swipable_content).performClick();
        JobActivity editor = start(main, JobActivity.class);
        assertEquals("Day shift", text(editor, R.id.shift_type_edit));
        assertEquals("Site", text(editor, R.id.project_edit));
        assertEquals("old", text(editor, R.id.comment_edit));
        setText(editor, R.id.comment_edit, "new");
        setText(editor, R.id.hour_edit, "10");
        // Ten hours become duration 600, and the row keeps its _id, so saving updates the tapped
        // job instead of adding a new one.
        saveInto(main, editor);

        waitFor(() -> rows(main).get(0).endsWith("new"));
        assertEquals(id + "," + acme + ",1," + project + ",600,new;",
                query("select _id, employer_id, shifttype_id, project_id, duration, comment from jobs"));
    }

    @Test
    public void swipedJobIsDeletedWithItsItemRecords() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        long id = job(acme, project, today(8), "gone");
        job(acme, project, today(8) - DAY, "kept");
        insert("item_records", "job_id", id, "item_id", 1, "duration", 30);
        // The second record belongs to id + 1, the job added right after, so it must survive the
        // delete.
        insert("item_records", "job_id", id + 1, "item_id", 1, "duration", 30);
        final MainActivity main = worklog(8);
        waitFor(() -> rows(main).size() == 2);

        swipe(main, "Day shift, Site, gone");
        // Swiping a job asks for confirmation; the job and its item records are deleted only after
        // the positive button is pressed.
        confirmDelete();
        waitFor(() -> rows(main).size() == 1 && query("select _id from jobs").equals((id + 1) + ";"));
        assertEquals((id + 1) + ";", query("select job_id from item_records"));
    }

    @Test
    public void jobFromTemplateTakesItsShiftProjectCommentAndItems() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        long paint = insert("items", "name", "Paint", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
        // The template names shift type 2 and the project, and st_item lists Paint as its item.
        long st = insert("job_template", "name", "Roofing", "employer_id", acme, "comment", "roof", "shift_type_id", 2,
                "project_id", project);
        insert("st_item", "st_id", st, "item_id", paint);
        final MainActivity main = worklog(8);
        waitFor(() -> "Acme".equals(title(main)));

        main.findViewById(R.id.action_add_by_template).performClick();
        // The template is picked by the shift type name its row shows, here Night shift.
        pick(main, PickActivity.class, "Night shift");
        StDurationActivity duration = start(main, StDurationActivity.class);
        setText(duration, R.id.hour_edit, "7");
        setText(duration, R.id.min_edit, "0");
        // Seven hours and zero minutes become the job's duration of 420.
        saveInto(main, duration);

        final JobActivity editor = start(main, JobActivity.class);
        assertEquals("Night shift", text(editor, R.id.shift_type_edit));
        assertEquals("Site", text(editor, R.id.project_edit));
        assertEquals("roof", text(editor, R.id.comment_edit));
        // The job editor opens prefilled with the template's shift type, project and comment, and
        // with Paint as its one item record.
        waitFor(() -> rows(editor).equals(java.util.Collections.singletonList("Paint")));
        saveInto(main, editor);

        waitFor(() -> rows(main).size() == 1);
        String job = query("select _id from jobs").replace(";", "");
        assertEquals(acme + ",2," + project + ",420,roof;", query("select employer_id, shifttype_id, project_id, duration, comment from jobs"));
        // Saving writes one item record for Paint, tied to the new job.
        assertEquals(job + "," + paint + ";", query("select job_id, item_id from item_records"));
    }

    @Test
    public void dayOffDocumentWritesOneRowPerDayInclusive() throws Exception {
        final long acme = employer("Acme");
        final MainActivity main = worklog(8);
        waitFor(() -> "Acme".equals(title(main)));

        main.findViewById(R.id.action_add_tr).performClick();
        TrActivity editor = start(main, TrActivity.class);
        assertEquals("Acme", text(editor, R.id.employer_edit));
        editor.findViewById(R.id.time_type_arrow).performClick();
        // The time type arrow opens a picker with fragment_type 1, and Vacation is stored as time
        // type 5.
        assertEquals(1, shadowOf(editor).peekNextStartedActivityForResult().intent.getIntExtra("fragment_type", -1));
        pick(editor, PickActivity.class, "Vacation");
        // Only the end date is set, two days ahead; the start stays today and the range is
        // inclusive, which gives three documents.
        pickDate(editor, R.id.end_date_edit, day(2));
        setText(editor, R.id.comment_edit, "trip");
        saveInto(main, editor);

        waitFor(() -> rows(main).size() == 3);
        assertEquals("[Vacation, Vacation, Vacation]", rows(main).toString());
        // Each row is dated at the midnight of its day: day(0), day(1) and day(2).
        assertEquals(day(0) + "," + acme + ",5,trip;" + day(1) + "," + acme + ",5,trip;" + day(2) + "," + acme + ",5,trip;",
                query("select doc_date, employer_id, time_type_id, comment from tr_doc order by doc_date"));
    }

    @Test
    public void documentIsEditedThroughTrDocActivityAndDeletedBySwipe() throws Exception {
        final long acme = employer("Acme");
        long doc = insert("tr_doc", "doc_date", today(0), "employer_id", acme, "time_type_id", 4, "comment", "flu");
        // A second document, a day earlier with type 8, shows as Day off and must outlive the
        // delete.
        insert("tr_doc", "doc_date", today(0) - DAY, "employer_id", acme, "time_type_id", 8, "comment", "");
        final MainActivity main = worklog(8);
        waitFor(() -> rows(main).size() == 2);

        row(main, "Sick leave").findViewById(R.id.swipable_content).performClick();
        TrDocActivity editor = start(main, TrDocActivity.class);
        assertEquals("Sick leave", text(editor, R.id.time_type_edit));
        editor.findViewById(R.id.employer_arrow).performClick();
        // The employer arrow opens a picker with fragment_type 0; the intent is only taken and
        // checked, never answered.
        assertEquals(0, shadowOf(editor).getNextStartedActivityForResult().intent.getIntExtra("fragment_type", -1));
        editor.findViewById(R.id.time_type_arrow).performClick();
        pick(editor, PickActivity.class, "Holiday");
        // Holiday is stored as type 7. The 09:30 time is applied to the document's day, giving
        // today(9) plus 30 minutes.
        pickTime(editor, R.id.doc_time_edit, 9, 30);
        saveInto(main, editor);

        waitFor(() -> rows(main).contains("Holiday"));
        assertEquals(doc + "," + (today(9) + 30 * 60000L) + "," + acme + ",7,flu;",
                query("select _id, doc_date, employer_id, time_type_id, comment from tr_doc where _id = ?", doc));

        swipe(main, "Holiday");
        confirmDelete();
        waitFor(() -> rows(main).equals(java.util.Collections.singletonList("Day off")));
        // After confirmation the document's row is gone, so the query returns an empty string.
        assertEquals("", query("select * from tr_doc where _id = ?", doc));
    }

    @Test
    public void jobFromTemplateTakesItsShiftTypeBreaks() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        // Late shift lasts 420 minutes, with 30 of them breaks, and starts at 14:00.
        long late = insert("shift_types", "name", "Late shift", "duration", 420, "timetype_id", 1, "breaks", 30,
                "starttime", today(14));
        insert("job_template", "name", "Evening", "employer_id", acme, "comment", "", "shift_type_id", late,
                "project_id", project);
        final MainActivity main = worklog(8);
        waitFor(() -> "Acme".equals(title(main)));

        main.findViewById(R.id.action_add_by_template).performClick();
        pick(main, PickActivity.class, "Late shift");
        // The duration screen is saved as it opens, so the job keeps the shift type's 420 minutes.
        saveInto(main, start(main, StDurationActivity.class));
        JobActivity editor = start(main, JobActivity.class);
        assertEquals("30", text(editor, R.id.breaks_edit));
        pickTime(editor, R.id.start_time_edit, 15, 0);
        // Moving the start to 15:00 must not reset the breaks, and both values reach the stored
        // job.
        assertEquals("30", text(editor, R.id.breaks_edit));
        saveInto(main, editor);

        waitFor(() -> !query("select _id from jobs").isEmpty());
        assertEquals("420,30;", query("select duration, breaks from jobs"));
    }

    @Test
    public void recycledRowsDropTheValuesOfTheRowBefore() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        long id = job(acme, project, today(8), "roof");
        job(acme, 0, today(8) - DAY, "none");
        // Record A has a quantity and a comment, which make its qty view visible; record B points
        // at item 999, which does not exist.
        insert("item_records", "job_id", id, "item_id", insert("items", "name", "Paint", "s_pcwork", 1, "m_unit_id", 3),
                "qty", 2, "comment", "walls", "name", "A");
        insert("item_records", "job_id", id, "item_id", 999, "name", "B"); // its item is gone
        final MainActivity main = worklog(8);
        waitFor(() -> rows(main).size() == 2);

        row(main, "Day shift, Site, roof").findViewById(R.id.swipable_content).performClick();
        final JobActivity editor = start(main, JobActivity.class);
        waitFor(() -> rows(editor).size() == 2);
        RecyclerView records = list(editor);
        RecyclerView.ViewHolder holder = records.getChildViewHolder(row(editor, "Paint"));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.qty).getVisibility());
        // Rebinding Paint's holder to position 1, record B, must blank the name and hide comment
        // and qty instead of leaving A's values in place.
        records.getAdapter().onBindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.name));
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.comment).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.qty).getVisibility());

        RecyclerView jobs = list(main);
        holder = jobs.getChildViewHolder(row(main, "Day shift, Site, roof"));
        // Position 1 of the job list is yesterday's job, which has no project, so the rebound
        // holder must show an empty project name.
        jobs.getAdapter().onBindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.projectName));
    }

    @Test
    public void rowsTappedWhileTheirListRefreshesOpenNothing() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        long id = job(acme, project, today(8), "roof");
        insert("item_records", "job_id", id, "item_id", insert("items", "name", "Paint"), "duration", 30);
        final MainActivity main = worklog(8);
        waitFor(() -> rows(main).size() == 1);

        View jobRow = row(main, "Day shift");
        // After notifyDataSetChanged the held row has no adapter position until the next layout,
        // and tapping it must start nothing.
        list(main).getAdapter().notifyDataSetChanged();
        jobRow.findViewById(R.id.swipable_content).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // A row fetched again after layout opens JobActivity as usual.
        row(main, "Day shift").findViewById(R.id.swipable_content).performClick();
        final JobActivity editor = start(main, JobActivity.class);
        assertEquals(JobActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> rows(editor).size() == 1);
        View recordRow = row(editor, "Paint");
        // The same rule holds for the item record list inside the job editor.
        list(editor).getAdapter().notifyDataSetChanged();
        recordRow.findViewById(R.id.swipable_content).performClick();
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void itemRecordsSwipedOneAfterAnotherAreTheOnesDeleted() throws Exception {
        long acme = employer("Acme");
        long project = insert("projects_a", "name", "Site", "color", 0);
        long id = job(acme, project, today(8), "roof");
        for (String name : new String[]{"Alpha", "Beta", "Gamma"}) {
            insert("item_records", "job_id", id, "item_id", insert("items", "name", name), "duration", 30, "name", name);
        }
        final MainActivity main = worklog(8);
        waitFor(() -> rows(main).size() == 1);
        row(main, "Day shift").findViewById(R.id.swipable_content).performClick();
        final JobActivity editor = start(main, JobActivity.class);
        waitFor(() -> rows(editor).size() == 3);

        View alpha = row(editor, "Alpha");
        View beta = row(editor, "Beta");
        // Both rows are taken before either swipe and are swiped with no idle in between. Only
        // Gamma may remain, both in the list and in item_records.
        TestSupport.swipe(list(editor), alpha);
        TestSupport.swipe(list(editor), beta);
        waitFor(() -> rows(editor).equals(Collections.singletonList("Gamma"))
                && query("select name from item_records").equals("Gamma;"));
    }

    @Test
    public void itemRecordEditorKeepsItsEditsThroughRotation() throws Exception {
        long tile = insert("items", "name", "Tile", "s_duration", 0, "s_pcwork", 1, "m_unit_id", 2);
        // The extras describe an existing record: Paint, in pc, 90 minutes, quantity 2 and comment
        // walls.
        Intent edit = new Intent(App.getInstance(), ItemRecordActivity.class).putExtra("_id", 5L)
                .putExtra("itemId", 1L).putExtra("itemName", "Paint").putExtra("mUnitCode", "pc")
                .putExtra("sPcwork", true).putExtra("duration", 90L).putExtra("qty", 2f).putExtra("comment", "walls");
        ActivityController<ItemRecordActivity> controller = Robolectric.buildActivity(ItemRecordActivity.class, edit).setup();
        idleFor(200);
        setText(controller.get(), R.id.comment_edit, "roof");
        // selectItem opens the item picker, and Tile replaces Paint before the rotation.
        controller.get().selectItem(null);
        pick(controller.get(), PickActivity.class, "Tile");

        // After recreate, the new instance keeps the edited comment and Tile's state: unit 2 shows
        // as km, and the duration block is hidden because Tile has s_duration 0.
        controller.recreate();
        idleFor(200);
        ItemRecordActivity record = controller.get();
        assertEquals("roof", text(record, R.id.comment_edit));
        assertEquals("km", text(record, R.id.m_unit));
        assertEquals(View.GONE, record.findViewById(R.id.rl_duration).getVisibility());
        setText(record, R.id.qty_edit, "4");
        // The saved result carries Tile's id, the quantity of 4 and the edited comment.
        assertTrue(shadowOf(record).clickMenuItem(R.id.action_save));
        Intent result = shadowOf(record).getResultIntent();
        assertEquals(tile, result.getLongExtra("itemId", 0));
        assertEquals(4f, result.getFloatExtra("qty", 0), 0);
        assertEquals("roof", result.getStringExtra("comment"));
    }

    @Test
    public void dayOffRangeEndsWhateverItsTimesOfDay() throws Exception {
        final long acme = employer("Acme");
        final int[] done = {0};
        // The Loader counts its onContentChanged calls, which is how the test learns that
        // createRecordsForRange has finished.
        Loader<Object> loader = new Loader<Object>(App.getInstance()) {
            @Override
            public void onContentChanged() {
                done[0]++;
            }
        };
        // 09:00 today to 01:00 the day after tomorrow covers three days.
        new TrDocTable().createRecordsForRange(new DocRecord(0, acme, 5, "", 0), today(9), day(2) + 3600000L, loader);
        waitFor(() -> done[0] == 1);
        assertEquals(3, count("select count(*) from tr_doc"));
        // An end before the start ends the task too.
        new TrDocTable().createRecordsForRange(new DocRecord(0, acme, 5, "", 0), day(1), day(0), loader);
        waitFor(() -> done[0] == 2);
    }
}
