/*
 * Drives the Reports tab of MainActivity end to end on one fixed data set that setUp writes
 * straight into the tables, all dated today: an employer, two time types, a shift type, a project,
 * two jobs with paint item records, and a sick-day document. Each test first calls open to pick a
 * report by its spinner position. It may then change options with tune, which runs TuningActivity
 * and hands its result back. Finally it reads either the shown rows as pipe-joined visible texts
 * or the PDF the report writes. The PDF checks rely on ShadowPdfDocument writing one line per
 * drawn string, and waitFor is polled throughout because reports fill in after the calls that
 * trigger them.
 */
package com.nortaria.worklog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.database.ItemTable;
import com.nortaria.worklog.database.JobTable;
import com.nortaria.worklog.database.MUnitTable;
import com.nortaria.worklog.database.ProjectTable;
import com.nortaria.worklog.database.ShiftTypeTable;
import com.nortaria.worklog.database.TimeTypeTable;
import com.nortaria.worklog.database.TrDocTable;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.fragments.ReportsFragment;
import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.munits.MUnit;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.spinner.SpinnerPlus;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;
import com.nortaria.worklog.time_types.TimeType;
import com.nortaria.worklog.tr_doc.DocRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reports (issue 8): the Reports tab of MainActivity on jobs, item records and documents made through the tables. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class ReportsTest {
    /**
     * One hour in milliseconds, used as an offset from day to place records at fixed clock times.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private MainActivity main;
    private ReportsFragment reports;
    /**
     * Ids of the rows made in setUp, read by the tests and by pickEmployer; day is the start of
     * today.
     */
    private long day, employer, project, shiftType;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted here so that sharing and Preview take the permitted path;
        // refusedStoragePermissionShowsTheMessage takes this back.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots of the first test's files dir in a static cache
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Every record sits at an hour offset from this midnight, so all of them share one date
        // and the strings built with date(day) match the report rows.
        day = Utils.startOfDay(System.currentTimeMillis());
        new EmployerTable().add(new Employer("Acme", null, true, true, true, 0));
        employer = new EmployerTable().getAllRecords(null).get(0).getId();
        long workType = new TimeTypeTable().add(new TimeType("Work", "W", 0xFF00AA00, 0));
        long sickType = new TimeTypeTable().add(new TimeType("Sick", "S", 0xFFAA0000, 0));
        shiftType = new ShiftTypeTable().add(new ShiftType("Morning", 480, workType, 0, 0, 0));
        new ProjectTable().addAsync(new Project("Roof", 0xFF0000FF, 0), new Loader<Object>(app));
        // addAsync returns before the project can be read back, so this polls until getAllRecords
        // gives a list before get(0) is taken from it.
        waitFor(20, () -> new ProjectTable().getAllRecords(null) != null);
        project = new ProjectTable().getAllRecords(null).get(0).getId();
        // Job 1 runs 8:00 to 12:00 (4:00, 5000 cents) and job 2 runs 13:00 to 15:00 (2:00, 2500
        // cents), so the list reports total 6:00 and 7500; the worklog PDF shows job 1 with
        // overtime 1:00, breaks 0:30 and balance -0:15.
        long job1 = new JobTable().add(new JobRecord(employer, shiftType, project, day + 8 * HOUR, day + 12 * HOUR, 240, 30, 60, 5000, -15, "Kitchen", 0));
        long job2 = new JobTable().add(new JobRecord(employer, shiftType, project, day + 13 * HOUR, day + 15 * HOUR, 120, 0, 0, 2500, 0, "Bath", 0));
        long unit = new MUnitTable().add(new MUnit("Kilogram", "kg", 0));
        long paint = new ItemTable().add(new Item("Paint", true, true, unit, 0));
        // Paint records: 30 minutes and 2.5 kg under job 1 with comment wall, and 15 minutes and 1
        // kg under job 2 with comment floor, giving an item total of 0:45.
        new ItemRecordTable().add(new ItemRecord(job1, paint, 30, 2.5f, "wall", 0));
        new ItemRecordTable().add(new ItemRecord(job2, paint, 15, 1f, "floor", 0));
        // The sick document at 1:00 AM is the earliest record, so it comes last in the
        // newest-first worklog and counts as the single Sick day in the timesheet.
        new TrDocTable().add(new DocRecord(day + HOUR, employer, sickType, "flu", 0));
    }

    /** MainActivity's Reports tab with report position pos */
    private ReportsFragment open(int pos) throws Exception {
        // A new activity is built on every call, so calling open again rebuilds the report from
        // the tables and shows rows added since the last call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_reports);
        // The report spinner belongs to the Reports fragment and exists only after the tab switch
        // has taken effect.
        waitFor(20, () -> main.findViewById(R.id.report) != null);
        ((Spinner) main.findViewById(R.id.report)).setSelection(pos);
        waitFor(20, () -> true);
        // Stored for view, reportPdf and sharedPdf, so open must run before any of them.
        reports = (ReportsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return reports;
    }

    /** a view of the report shown now */
    private View view(int id) throws Exception {
        waitFor(20, () -> true);
        // Each report is a child fragment of the Reports fragment; this finds whichever one was
        // placed last in report_fragment_container.
        Fragment report = reports.getChildFragmentManager().findFragmentById(R.id.report_fragment_container);
        return report.getView().findViewById(id);
    }

    /** The rows of the list reports: "name|duration|amount", visible texts only */
    private List<String> rows() throws Exception {
        RecyclerView rv = (RecyclerView) view(R.id.rv);
        // Waits for more than two items and for every item to have a laid-out child, because only
        // children are read; a list with fewer than three items never satisfies this.
        waitFor(20, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 2 && rv.getChildCount() == rv.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        // A row with no visible text reads as an empty string, which is why most expected lists
        // begin with an empty entry.
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(texts(rv.getChildAt(i)));
        return rows;
    }

    /**
     * Walks the view tree depth first and joins the non-empty texts of visible TextViews with a
     * pipe, so a row of name, duration and amount reads as "name|duration|amount".
     */
    private String texts(View view) {
        if (view instanceof ViewGroup) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) parts.add(t);
            }
            return String.join("|", parts);
        }
        // Hidden TextViews and other leaf views give an empty string, which the caller drops, so a
        // missing column never leaves a doubled pipe.
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private String money(long cents) {
        // Expected amounts are formatted through Money, the same formatter the app uses, so the
        // test follows the currency setting instead of one fixed format.
        return new com.nortaria.worklog.nortaria.Money(cents).formatCurrency();
    }

    /** action_tune opens TuningActivity; edit runs on it before save, whose result goes back to the Reports tab */
    private void tune(java.util.function.Consumer<TuningActivity> edit) {
        shadowOf(main).clickMenuItem(R.id.action_tune);
        // The menu click only records the intent; the test itself checks the target and builds
        // TuningActivity from that same intent.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(TuningActivity.class.getName(), request.getComponent().getClassName());
        TuningActivity tuning = Robolectric.buildActivity(TuningActivity.class, request).setup().get();
        edit.accept(tuning);
        // Save must run before getResultIntent is read, because saving is what sets the result.
        shadowOf(tuning).clickMenuItem(R.id.action_save);
        // The result goes to MainActivity under the original request, as the system would deliver
        // it, and the Reports tab then redraws with the new options.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(tuning).getResultIntent());
    }

    /** picks the employer in TuningActivity through PickActivity */
    private void pickEmployer(TuningActivity tuning) {
        // Called with a null view; this only starts PickActivity, and the next line reads that
        // start.
        tuning.selectEmployer(null);
        Intent request = shadowOf(tuning).getNextStartedActivity();
        PickActivity pick = Robolectric.buildActivity(PickActivity.class, request).setup().get();
        // Acts as if the setUp employer were tapped at position 0, which sets PickActivity's
        // result intent.
        pick.onItemPicked(0, employer, new EmployerTable().getRecord(employer));
        shadowOf(tuning).receiveResult(request, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
    }

    @Test
    public void byProjectsWithComments() throws Exception {
        open(0);
        // With show_comments checked, each job adds a "date - comment" row under its project.
        tune(t -> ((CheckBox) t.findViewById(R.id.show_comments)).setChecked(true));
        String date = android.text.format.DateFormat.getMediumDateFormat(app).format(day);
        // Worked totals: Kitchen 4:00 and 5000 plus Bath 2:00 and 2500 give 6:00 and 7500 in each
        // of the Total, employer and project rows.
        assertEquals("[, Total|6:00|" + money(7500) + ", Acme|6:00|" + money(7500) + ", Roof|6:00|" + money(7500)
                + ", " + date + " - Kitchen|4:00|" + money(5000) + ", " + date + " - Bath|2:00|" + money(2500) + "]", rows().toString());
    }

    @Test
    public void byShiftTypes() throws Exception {
        open(1);
        // Both jobs use the Morning shift type, so it carries the whole 6:00 and 7500.
        assertEquals("[, Total|6:00|" + money(7500) + ", Acme|6:00|" + money(7500) + ", Morning|6:00|" + money(7500) + "]", rows().toString());
        // Child 3 is the Morning row, after the blank, Total and employer rows; its bar has the
        // colour of the Work time type given in setUp, not the project's colour.
        View bar = ((RecyclerView) view(R.id.rv)).getChildAt(3).findViewById(R.id.job_color);
        assertEquals(0xFF00AA00, ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void byItemsOneRowPerItemAndComment() throws Exception {
        open(2);
        // Rows are grouped per item and per item-record comment, with summed minutes and
        // quantities in the unit's short name; floor sorts before wall.
        assertEquals("[, Total|0:45, Acme|0:45, Paint, floor|0:15|1.0 kg, Paint, wall|0:30|2.5 kg]", rows().toString());
        // "floor" again, under the job comment of "wall"
        long paint = ((Item) new ItemTable().getAllRecords(null).get(0)).getId();
        // Job 3 repeats job 1's comment, but its record carries floor, so it joins the floor row:
        // 15 + 20 minutes = 0:35 and 1 + 0.5 = 1.5 kg, making a total of 1:05.
        long job3 = new JobTable().add(new JobRecord(employer, shiftType, project, day + 16 * HOUR, day + 17 * HOUR, 60, 0, 0, 0, 0, "Kitchen", 0));
        new ItemRecordTable().add(new ItemRecord(job3, paint, 20, 0.5f, "floor", 0));
        // Reopened so the report is rebuilt and reads job 3 from the tables.
        open(2);
        assertEquals("[, Total|1:05, Acme|1:05, Paint, floor|0:35|1.5 kg, Paint, wall|0:30|2.5 kg]", rows().toString());
    }

    @Test
    public void tuningPicksAndClearsTheEmployer() throws Exception {
        open(0);
        tune(this::pickEmployer);
        // With an employer picked, the top row names it and the separate employer row is no longer
        // shown.
        assertEquals("[ • Acme, Total|6:00|" + money(7500) + ", Roof|6:00|" + money(7500) + "]", rows().toString());
        // employer_delete clears the pick, so the unfiltered rows come back.
        tune(t -> t.findViewById(R.id.employer_delete).performClick());
        assertEquals("[, Total|6:00|" + money(7500) + ", Acme|6:00|" + money(7500) + ", Roof|6:00|" + money(7500) + "]", rows().toString());
    }

    /**
     * Reads each direct child of a table container as one pipe-joined row, unlike rows, which
     * expects a RecyclerView.
     */
    private List<String> tableRows(int id) throws Exception {
        ViewGroup table = (ViewGroup) view(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++)
            rows.add(texts(table.getChildAt(i)));
        return rows;
    }

    private String date(long millis) {
        // The short date format the worklog table and PDF use, unlike the medium format of the
        // comment rows.
        return android.text.format.DateFormat.getDateFormat(app).format(millis);
    }

    private Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda, which cannot assign a local;
        // this polls until MainActivity has started something.
        waitFor(20, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The PDF of the report that Preview and the FAB act on (ReportsFragment's latest worklogFragment or
     * timesheetFragment), once that report has written it. Under Robolectric setSelection shows the report
     * twice, and the replaced one may write the same file first.
     */
    private File reportPdf(String field) throws Exception {
        File[] pdf = new File[1];
        waitFor(20, () -> {
            Object report = ReflectionHelpers.getField(reports, field);
            // The report field is read again on every poll, because it may point to a replaced
            // report, and it counts only once that report has set pdfFile.
            return report != null && (pdf[0] = ReflectionHelpers.getField(report, "pdfFile")) != null;
        });
        return pdf[0];
    }

    /** the FAB shares the PDF: an ACTION_SEND chooser carrying it through the FileProvider; returns the PDF's text */
    private String sharedPdf(String field, String name) throws Exception {
        // The PDF is written to the app's files directory under the report's name before the FAB
        // is tapped.
        assertEquals(new File(app.getFilesDir(), name), reportPdf(field));
        view(R.id.fab).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The name is URI-encoded into the path of the FileProvider's files root.
        assertEquals(Uri.parse("content://com.nortaria.worklog.fileprovider/files/" + Uri.encode(name)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Decoded as ISO-8859-1, the same charset ShadowPdfDocument writes, so each byte maps to
        // one character.
        String pdf = new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-"));
        return pdf;
    }

    @Test
    public void worklogListsJobsItemsAndDocumentsNewestFirst() throws Exception {
        open(3);
        tune(t -> ((CheckBox) t.findViewById(R.id.show_items)).setChecked(true));
        String d = date(day);
        // A header row, then jobs newest first with date, from, to, hours and a second time
        // column, each followed by its item rows with the unit's full name; the document row shows
        // only its date, time and type name.
        String expected = "[Date|From|To|Hours, " + d + "|1:00 PM|3:00 PM|2:00|0:00, Paint|0:15|1.0 Kilogram, "
                + d + "|8:00 AM|12:00 PM|4:00|0:30, Paint|0:30|2.5 Kilogram, " + d + "|1:00 AM|Sick]";
        // Polls until the table matches, because it redraws after the tuning result, then asserts
        // so that a mismatch reports the actual rows.
        waitFor(20, () -> tableRows(R.id.tl).toString().equals(expected));
        assertEquals(expected, tableRows(R.id.tl).toString());
    }

    @Test
    public void worklogPdfIsShared() throws Exception {
        open(3);
        String pdf = sharedPdf("worklogFragment", "Worklog.pdf");
        String d = date(day);
        // Each "(text) '" line is one drawn string: the header cells, the two jobs newest first,
        // the document row without an end time, and a Total row of 2:00 + 4:00 = 6:00 with
        // overtime 1:00, breaks 0:30 and balance -0:15.
        assertTrue(pdf, pdf.contains("(Worklog of " + d + ") '\n(From) '\n(To) '\n(Shift type) '\n(Project) '\n(Hours) '\n(Overtime) '\n(Breaks) '\n(Balance) '\n(Comment) '\n"
                + "(" + d + " 1:00 PM) '\n(" + d + " 3:00 PM) '\n(Morning) '\n(Roof) '\n(2:00) '\n(0:00) '\n(0:00) '\n(0:00) '\n(Bath) '\n"
                + "(" + d + " 8:00 AM) '\n(" + d + " 12:00 PM) '\n(Morning) '\n(Roof) '\n(4:00) '\n(1:00) '\n(0:30) '\n(-0:15) '\n(Kitchen) '\n"
                + "(" + d + " 1:00 AM) '\n(Sick) '\n(flu) '\n(Total) '\n(6:00) '\n(1:00) '\n(0:30) '\n(-0:15) '\n"));
    }

    @Test
    public void timesheetWithoutEmployerShowsTheHint() throws Exception {
        open(4);
        // Without an employer the timesheet shows only the hint and hides its table.
        assertEquals(app.getString(R.string.choose_employer_view), ((TextView) view(R.id.period_hint)).getText().toString());
        assertEquals(View.GONE, view(R.id.tl_timesheet).getVisibility());
    }

    @Test
    public void timesheetOfTheEmployer() throws Exception {
        open(4);
        tune(this::pickEmployer);
        // Used here only to wait until the timesheet has written its PDF before its tables are
        // read.
        reportPdf("timesheetFragment");
        // Taken from the current clock, so it is the day of month of day.
        int dayOfMonth = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        List<String> grid = tableRows(R.id.dow_title);
        assertEquals(2, grid.size());
        // Two children of the grid container; the second must hold today's day number followed by
        // 2:00, Roof and Bath.
        assertTrue(grid.toString(), grid.get(1).contains(dayOfMonth + "|2:00|Roof|Bath"));
        // Work totals 6:00 with "2 d" from the two Morning jobs, and Sick shows "1 d" from the
        // document.
        assertEquals("[Work|6:00   2 d, Sick|1 d]", tableRows(R.id.tl_time_types_timesheet).toString());
        // The two tables' row lists are joined as strings back to back.
        assertEquals("[Job|6:00   2 d, Breaks|0:30][Balance|-0:15]", tableRows(R.id.tl_timesheet_breaks).toString() + tableRows(R.id.tl_other));
        // The balance of -0:15 is negative and is shown in red.
        assertEquals(Color.RED, ((TextView) view(R.id.worktime_balance)).getCurrentTextColor());
        String pdf = sharedPdf("timesheetFragment", "Timesheet.pdf");
        assertTrue(pdf, pdf.contains("(Timesheet of " + date(day) + ") '\n"));
        assertTrue(pdf, pdf.contains("(W 2:00) '\n(Roof) '\n(Bath) '\n( " + dayOfMonth + ") '\n"));
        // The drawn text "(W) Work" appears as \(W\) Work, because writeTo escapes parentheses
        // inside PDF strings.
        assertTrue(pdf, pdf.contains("(Job) '\n(6:00) '\n(2d) '\n(\\(W\\) Work) '\n(6:00) '\n(2d) '\n(\\(S\\) Sick) '\n(1d) '\n"));
    }

    @Test
    public void periodChoiceIsKeptInPrefs() throws Exception {
        open(0);
        SpinnerPlus period = (SpinnerPlus) actionView(main, R.id.nortaria_filter);
        // A plain period choice is stored in the preferences at once.
        period.setSelection(8);
        assertEquals(8, Utils.getPrefInt("reportsPeriod"));
        // Position 9 opens the CustomPeriod dialog, and its bounds are stored only once it is
        // confirmed.
        period.setSelection(9);
        waitFor(20, () -> main.getSupportFragmentManager().findFragmentByTag("CustomPeriod") != null);
        DialogFragment custom = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CustomPeriod");
        ((android.support.v7.app.AlertDialog) custom.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for the start preference, which stays 0 until OK has been handled.
        waitFor(20, () -> Utils.getPrefLong("reportsPeriodStart") != 0);
        assertEquals(9, Utils.getPrefInt("reportsPeriod"));
        // Confirming without edits stores today's start as both the start and the end.
        assertEquals(day, Utils.getPrefLong("reportsPeriodStart"));
        assertEquals(day, Utils.getPrefLong("reportsPeriodEnd"));
        open(3);
        // A fresh activity reads the stored choice back into the period spinner.
        assertEquals(9, ((Spinner) actionView(main, R.id.nortaria_filter)).getSelectedItemPosition());
        reportPdf("worklogFragment");
        // Four rows: the header, two jobs and the document; there are no item rows because
        // show_items stays unchecked here.
        assertEquals(4, tableRows(R.id.tl).size());
    }

    @Test
    public void previewCopiesTheWorklogAndOpensTheTimesheet() throws Exception {
        open(0);
        android.view.Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Preview stays hidden while report 0 is shown.
        assertFalse(menu.findItem(R.id.action_preview).isVisible());
        tune(this::pickEmployer);
        ((Spinner) main.findViewById(R.id.report)).setSelection(3);
        // Waits for the worklog PDF so that Preview has a file to act on.
        reportPdf("worklogFragment");
        assertTrue(menu.findItem(R.id.action_preview).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_preview);
        // Preview of the worklog copies its PDF into a Worklog folder on external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "Worklog/Worklog.pdf");
        waitFor(20, copy::exists);
        assertTrue(new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1").startsWith("%PDF-"));
        ((Spinner) main.findViewById(R.id.report)).setSelection(4);
        reportPdf("timesheetFragment");
        shadowOf(main).clickMenuItem(R.id.action_preview);
        // Preview of the timesheet instead starts a viewer on the FileProvider URI of its PDF.
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://com.nortaria.worklog.fileprovider/files/Timesheet.pdf"), view.getData());
    }

    @Test
    public void refusedStoragePermissionShowsTheMessage() throws Exception {
        // Overrides the grant from setUp, so tapping the FAB asks for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(3);
        reportPdf("worklogFragment");
        view(R.id.fab).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Delivers a refusal for the recorded request, as if the person had declined the prompt.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.message_permissionExternal), dialogMessage());
    }
}
