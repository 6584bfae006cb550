package com.nortaria.worklog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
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
import com.nortaria.worklog.nortaria.NamedEntity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reports (issue 8): the Reports tab of MainActivity on jobs, item records and documents made through the tables. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final long HOUR = 3600000L;
    private Application app;
    private MainActivity main;
    private ReportsFragment reports;
    private long day, employer, project, shiftType;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        day = Utils.startOfDay(System.currentTimeMillis());
        new EmployerTable().add(new Employer("Acme", null, true, true, true, 0));
        employer = new EmployerTable().getAllRecords(null).get(0).getId();
        long workType = new TimeTypeTable().add(new TimeType("Work", "W", 0xFF00AA00, 0));
        long sickType = new TimeTypeTable().add(new TimeType("Sick", "S", 0xFFAA0000, 0));
        shiftType = new ShiftTypeTable().add(new ShiftType("Morning", 480, workType, 0, 0, 0));
        new ProjectTable().addAsync(new Project("Roof", 0xFF0000FF, 0), new Loader<Object>(app));
        waitUntil(() -> new ProjectTable().getAllRecords(null) != null);
        project = new ProjectTable().getAllRecords(null).get(0).getId();
        long job1 = new JobTable().add(new JobRecord(employer, shiftType, project, day + 8 * HOUR, day + 12 * HOUR, 240, 30, 60, 5000, -15, "Kitchen", 0));
        long job2 = new JobTable().add(new JobRecord(employer, shiftType, project, day + 13 * HOUR, day + 15 * HOUR, 120, 0, 0, 2500, 0, "Bath", 0));
        long unit = new MUnitTable().add(new MUnit("Kilogram", "kg", 0));
        long paint = new ItemTable().add(new Item("Paint", true, true, unit, 0));
        new ItemRecordTable().add(new ItemRecord(job1, paint, 30, 2.5f, "wall", 0));
        new ItemRecordTable().add(new ItemRecord(job2, paint, 15, 1f, "wall", 0));
        new TrDocTable().add(new DocRecord(day + HOUR, employer, sickType, "flu", 0));
    }

    private void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity's Reports tab with report position pos */
    private ReportsFragment open(int pos) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_reports);
        waitUntil(() -> main.findViewById(R.id.report) != null);
        ((Spinner) main.findViewById(R.id.report)).setSelection(pos);
        waitUntil(() -> true);
        reports = (ReportsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return reports;
    }

    /** a view of the report shown now */
    private View view(int id) throws Exception {
        waitUntil(() -> true);
        Fragment report = reports.getChildFragmentManager().findFragmentById(R.id.report_fragment_container);
        System.out.println("DEBUG " + report + " " + report.getArguments());
        return report.getView().findViewById(id);
    }

    /** The rows of the list reports: "name|duration|amount", visible texts only */
    private List<String> rows() throws Exception {
        RecyclerView rv = (RecyclerView) view(R.id.rv);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 2 && rv.getChildCount() == rv.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(texts(rv.getChildAt(i)));
        return rows;
    }

    private String texts(View view) {
        if (view instanceof ViewGroup) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) parts.add(t);
            }
            return String.join("|", parts);
        }
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private String money(long cents) {
        return new com.nortaria.worklog.nortaria.Money(cents).formatCurrency();
    }

    /** action_tune opens TuningActivity; edit runs on it before save, whose result goes back to the Reports tab */
    private void tune(java.util.function.Consumer<TuningActivity> edit) {
        shadowOf(main).clickMenuItem(R.id.action_tune);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(TuningActivity.class.getName(), request.getComponent().getClassName());
        TuningActivity tuning = Robolectric.buildActivity(TuningActivity.class, request).setup().get();
        edit.accept(tuning);
        shadowOf(tuning).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(tuning).getResultIntent());
    }

    /** picks the employer in TuningActivity through PickActivity */
    private void pickEmployer(TuningActivity tuning) {
        tuning.selectEmployer(null);
        Intent request = shadowOf(tuning).getNextStartedActivity();
        PickActivity pick = Robolectric.buildActivity(PickActivity.class, request).setup().get();
        pick.onItemPicked(0, employer, new EmployerTable().getRecord(employer));
        shadowOf(tuning).receiveResult(request, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
    }

    @Test
    public void byProjectsWithComments() throws Exception {
        open(0);
        tune(t -> ((CheckBox) t.findViewById(R.id.show_comments)).setChecked(true));
        String date = android.text.format.DateFormat.getMediumDateFormat(app).format(day);
        assertEquals("[, Total|6:00|" + money(7500) + ", Acme|6:00|" + money(7500) + ", Roof|6:00|" + money(7500)
                + ", " + date + " - Kitchen|4:00|" + money(5000) + ", " + date + " - Bath|2:00|" + money(2500) + "]", rows().toString());
    }
}
