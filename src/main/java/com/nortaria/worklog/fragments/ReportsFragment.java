/*
 * Shows one report at a time in report_fragment_container, chosen from the report spinner in the
 * activity's layout and limited by a period filter spinner placed in the options menu. Both
 * spinners and the tuning screen write into one shared BundleFilter, settings. Its "pos" value
 * picks the report, and its bundle becomes the new report fragment's arguments. The period index
 * and its start and end are saved to preferences and to instance state. Choosing the custom period
 * opens a dialog whose callback, onFragmentSelected, stores the range and redraws the report;
 * restoringSelection keeps selections made by code from reopening that dialog.
 */
package com.nortaria.worklog.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nortaria.worklog.BundleFilter;
import com.nortaria.worklog.R;
import com.nortaria.worklog.TuningActivity;
import com.nortaria.worklog.billing.ReportWorklogFragment;
import com.nortaria.worklog.nortaria.FragmentSelectListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.worklog.nortaria.spinner.SpinnerPlus;
import com.nortaria.worklog.timesheet.TimesheetFragment;

import java.util.ArrayList;

public class ReportsFragment extends Fragment implements FragmentSelectListener {

    /**
     * Holds every report parameter (pos, kind, title, filter, dates, name filters). Its bundle
     * goes to the report fragments, the tuning screen and saved state. It is created in
     * onActivityCreated, and the filter listener uses it without a null check.
     */
    private BundleFilter settings;
    /**
     * Kept so the preview action can call export on the instance currently shown. It is replaced
     * each time the worklog or timesheet report is rebuilt.
     */
    private ReportWorklogFragment worklogFragment;
    private TimesheetFragment timesheetFragment;
    /**
     * True while a spinner selection is made by code rather than by the user. The filter listener
     * then keeps filterPeriod, skips the custom dialog and clears the flag.
     */
    private boolean restoringSelection;
    private long periodStart;
    private long periodEnd;
    /**
     * Index into Utils.getPeriodNames(). The start and end above only take effect through the
     * custom entry.
     */
    private int filterPeriod;
    /**
     * Null until onCreateOptionsMenu runs; showSelectedReport skips the preview toggle while it is
     * null.
     */
    private Menu menu;

    /**
     * Any exception from the transaction is swallowed, and the previous report then stays visible.
     */
    private void showFragment(Fragment f) {
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // open transition
            ft.replace(R.id.report_fragment_container, f);
            ft.commit();
        } catch (Exception e) {
        }
    }

    private void showSelectedReport() {
        if (settings == null)
            return;

        // The preview item is shown only for worklog (3) and timesheet (4), the two reports that
        // the preview action can export.
        if (menu != null) {
            MenuItem mi = menu.findItem(R.id.action_preview);
            if (mi != null) {
                if (settings.getInt("pos") == 3 || settings.getInt("pos") == 4)
                    mi.setVisible(true);
                else
                   mi.setVisible(false);
            }
        }
        // Each case writes "kind" (equal to pos) and a title into settings, then passes the bundle
        // as the new fragment's arguments. Cases 0 to 2 all use ReportJobsFragment and differ only
        // by kind; for example, pos 1 gives ReportJobsFragment with kind 1 and the shift-types
        // title. Any other pos shows nothing new.
        switch (settings.getInt("pos")) {
            case 0: {
                Fragment f = new com.nortaria.worklog.report.ReportJobsFragment();
                settings.putInt("kind", 0);
                settings.putString("title", getString(R.string.report_by_projects));
                f.setArguments(settings.getBundle());
                showFragment(f);
                break;
            }
            case 1: {
                Fragment f = new com.nortaria.worklog.report.ReportJobsFragment();
                settings.putInt("kind", 1);
                settings.putString("title", getString(R.string.report_by_shift_types));
                f.setArguments(settings.getBundle());
                showFragment(f);
                break;
            }
            case 2: {
                Fragment f = new com.nortaria.worklog.report.ReportJobsFragment();
                settings.putInt("kind", 2);
                settings.putString("title", getString(R.string.report_by_items));
                f.setArguments(settings.getBundle());
                showFragment(f);
                break;
            }
            case 3: {
                worklogFragment =  new ReportWorklogFragment();
                settings.putInt("kind", 3);
                settings.putString("title", getString(R.string.worklog));
                worklogFragment.setArguments(settings.getBundle());
                showFragment(worklogFragment);
                break;
            }
            case 4: {
                timesheetFragment = new TimesheetFragment();
                settings.putInt("kind", 4);
                settings.putString("title", getString(R.string.timesheet));
                timesheetFragment.setArguments(settings.getBundle());
                showFragment(timesheetFragment);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle;

        // Request code 3 matches the startActivityForResult call for the tuning screen. The
        // returned bundle replaces settings as a whole, and the current report is rebuilt from it.
        // Any result other than RESULT_OK changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3: // tuning screen
                    bundle = data.getBundleExtra("tuning");
                    settings.setBundle(bundle);
                    showSelectedReport();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu never runs, and neither the filter spinner nor the
        // preview item exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onFragmentSelected(DialogFragment fragment) {
        Utils.CustomPeriodDialog dialog = (Utils.CustomPeriodDialog) fragment;
        if (dialog == null)
            return;
        long start = dialog.getStartMillis();
        long end = dialog.getEndMillis();
        Bundle extras = dialog.getExtras();
        // A zero start, a zero end or missing extras aborts, so the previous range stays in place.
        if (start == 0 || end == 0 || extras == null)
            return;
        periodStart = start;
        periodEnd = end;
        // Saved so that onActivityCreated without saved state reloads this range next time.
        Utils.saveLongPref("reportsPeriodStart", periodStart);
        Utils.saveLongPref("reportsPeriodEnd", periodEnd);
        extras.putLong("startDate", periodStart);
        extras.putLong("endDate", periodEnd);
        SpinnerPlus filter = dialog.getSpinner();
        if (filter != null) {
            SpinAdapterPlus sa = (SpinAdapterPlus) filter.getAdapter();
            // Setting the adapter again and selecting filterPeriod while the flag is set makes the
            // listener copy the new range into settings and into the adapter via setRange, without
            // opening the dialog again.
            restoringSelection = true;
            filter.setAdapter(sa);
            filter.setSelection(filterPeriod);
        }
        showSelectedReport();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.report_menu, menu);
        this.menu = menu;

        // The setSelection at the end of this method restores the saved period, so the flag stops
        // the listener from treating it as a user choice.
        restoringSelection = true;
        MenuItem item = menu.findItem(R.id.nortaria_filter);
        View view = item.getActionView();
        if (view instanceof SpinnerPlus) {
            final SpinnerPlus spinner = (SpinnerPlus) view;
            ArrayList<String> combo = Utils.getPeriodNames();
            spinner.setAdapter(new SpinAdapterPlus(
              ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item,
              combo
            ));
            spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // While restoring, the spinner position is ignored and the stored filterPeriod
                    // is written. Otherwise the user's position becomes filterPeriod. Either way,
                    // the index is saved and the current range is copied into settings.
                    if (restoringSelection) {
                        settings.putInt("filter", filterPeriod);
                    } else {
                        settings.putInt("filter", position);
                        filterPeriod = position;
                    }
                    Utils.saveIntPref("reportsPeriod", filterPeriod);
                    settings.putLong("startDate", periodStart);
                    settings.putLong("endDate", periodEnd);
                    // 9 is the custom period entry
                    if (filterPeriod == 9 && !restoringSelection) {
                        // The dialog receives the settings bundle, the current range and this
                        // spinner, so that onFragmentSelected can read the chosen range and
                        // reselect the entry.
                        Utils.CustomPeriodDialog f = new Utils.CustomPeriodDialog();
                        f.setCallback(ReportsFragment.this);
                        f.setOwnerIsFragment(true);
                        f.setExtras(settings.getBundle());
                        f.setStartMillis(periodStart);
                        f.setEndMillis(periodEnd);
                        f.setSpinner(spinner);
                        f.show(getFragmentManager(), "CustomPeriod");
                    } else
                        showSelectedReport();
                    // Cleared after the first callback, so only one selection per restore counts
                    // as restoring.
                    if (restoringSelection)
                        restoringSelection = false;
                    // update the spinner correctly
                    SpinAdapterPlus sa = (SpinAdapterPlus) spinner.getAdapter();
                    if (sa != null)
                        sa.setRange(periodStart, periodEnd);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Another interface callback
                }
            });
            // The first selection at menu creation therefore takes the restoring path and shows
            // the report without opening the custom dialog.
            if (restoringSelection)
                spinner.setSelection(filterPeriod);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context c = getActivity();
        switch (item.getItemId()) {
            // showComments and showItems are set to 1 each time before the tuning screen opens.
            case R.id.action_tune: {
                Intent intent = new Intent(c, TuningActivity.class);
                settings.putInt("showComments", 1);
                settings.putInt("showItems", 1);
                intent.putExtra("tuning", settings.getBundle());
                try {
                    // Starts the activity only when something resolves the intent; any exception
                    // is logged instead of thrown.
                    if (intent.resolveActivity(c.getPackageManager()) != null)
                        startActivityForResult(intent, 3);
                } catch (Exception e) {
                    Utils.logError("ReportJobsActivity.onOptionsItemSelected", e);
                }
                break;
            }
            case R.id.action_preview: {
                // Only pos 3 goes to the worklog PDF export; every other pos goes to the timesheet
                // export, since the item is visible only for 3 and 4. Each export is skipped if
                // its fragment has not been created yet.
                if (settings.getInt("pos") == 3) {
                    if (worklogFragment != null)
                        worklogFragment.exportPdf();
                } else {
                    if (timesheetFragment != null)
                        timesheetFragment.startExport();
                }
            }
            default: {
                break;
            }
        }

        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Settings are rebuilt each time: preferences give the period first, then saved state,
        // when present, overrides the period and replaces the whole settings bundle.
        settings = new BundleFilter();
        filterPeriod = Utils.getPrefInt("reportsPeriod");
        periodStart = Utils.getPrefLong("reportsPeriodStart");
        periodEnd = Utils.getPrefLong("reportsPeriodEnd");
        if (savedInstanceState != null) {
            filterPeriod = savedInstanceState.getInt("filterPeriod", 0);
            periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
            settings.setBundle(savedInstanceState.getBundle("tuning"));
        } else {
            // Fresh defaults are the first report (pos 0), empty employer, project and shift-type
            // filters, and showCommentsValue 10.
            settings.putInt("showCommentsValue", 10);
            settings.putInt("pos", 0);
            settings.putString("employerName", "");
            settings.putString("projectName", "");
            settings.putString("shiftTypeName", "");
        }

        final Spinner spinner = (Spinner) getActivity().findViewById(R.id.report);
        // The order of these entries equals the pos values handled in showSelectedReport; a
        // selection stores its position as pos and redraws the report.
        ArrayList<String> combo = new ArrayList<>();
        combo.add(getString(R.string.report_by_projects));
        combo.add(getString(R.string.report_by_shift_types));
        combo.add(getString(R.string.report_by_items));
        combo.add(getString(R.string.worklog));
        combo.add(getString(R.string.timesheet));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
          ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal,
          combo
        );
        if (Utils.isNightMode(getActivity()))
            adapter = new ArrayAdapter<>(
              ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white,
              combo
            );
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a selection arriving while settings is still null.
                if (settings != null) {
                    settings.putInt("pos", position);
                    showSelectedReport();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Another interface callback
            }
        });
        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.ll);
        if (Utils.isNightMode(getActivity()))
            ll.setBackgroundColor(Utils.getCardForegroundColor(getActivity()));

        Utils.setActivityTitle(getActivity(), getString(R.string.reports));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onActivityCreated.
        outState.putBundle("tuning", settings.getBundle());
        outState.putInt("filterPeriod", filterPeriod);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);

        super.onSaveInstanceState(outState);
    }
}
