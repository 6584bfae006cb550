/*
 * Shows the jobs and time-record documents of one selected employer as a single sorted list,
 * narrowed by a period chosen in an action-bar spinner. onActivityCreated fills the shared args
 * Bundle from preferences or saved state. loadEmployer then runs EmployerLoadTask, whose result
 * drives refreshEmployerView, which toggles the empty states and calls loadJobs to restart loader
 * 0. JobsLoader queries both tables in the background, and onLoadFinished hands the list to
 * JobsAdapter. Buttons, taps and swipes open editor activities or delete rows, and
 * onActivityResult turns editor results into table writes that receive loader 0.
 */
package com.nortaria.worklog.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.nortaria.worklog.R;
import com.nortaria.worklog.billing.FeatureGate;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.database.JobTable;
import com.nortaria.worklog.database.TrDocTable;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.employers.EmployerActivity;
import com.nortaria.worklog.job_templates.StDurationActivity;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.pick_item.PickDialog;
import com.nortaria.worklog.nortaria.FragmentSelectListener;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.PriorityItem;
import com.nortaria.worklog.nortaria.RoundImageView;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.worklog.nortaria.spinner.SpinnerPlus;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;
import com.nortaria.worklog.purchase.PurchaseActivity;
import com.nortaria.worklog.purchase.PurchaseChecker;
import com.nortaria.worklog.tr_doc.DocRecord;
import com.nortaria.worklog.tr_doc.TrActivity;
import com.nortaria.worklog.tr_doc.TrDocActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The fragment is its own loader callback, swipe-removal listener, custom-period dialog callback
 * and item-pick listener, so the adapter and the dialog call back into this one object and share
 * its args and period fields.
 */
public class JobsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<PriorityItem>>, ItemChangeListener, FragmentSelectListener, ItemPickListener {

    /**
     * Request codes tell onActivityResult which flow a result belongs to, so the values must stay
     * distinct. The template flow chains REQ_ST_CREATE into REQ_ST_EDIT and then into
     * REQ_JOB_CREATE.
     */
    private static final int REQ_JOB_CREATE = 1;
    private static final int REQ_EMPLOYER = 2;
    private static final int REQ_JOB_EDIT = 3;
    private static final int REQ_DOC_CREATE = 4;
    private static final int REQ_DOC_EDIT = 5;
    private static final int REQ_ST_CREATE = 6;
    private static final int REQ_ST_EDIT = 7;
    private static final int REQ_EMPLOYER_CREATE = 8;

    /**
     * Assigned at the end of onActivityCreated, after refreshEmployerView may already have started
     * a load. This is why onLoadFinished and onLoaderReset check it for null.
     */
    private JobsAdapter jobsAdapter;
    /**
     * Index into Utils.getPeriodNames and persisted as the worklogPeriod preference. Position 9
     * opens the custom-period dialog, and with 8 the add buttons use the current time instead of
     * period bounds.
     */
    private int periodFilter;
    /**
     * Bounds of the custom period in milliseconds. They are saved to the worklogPeriodStart and
     * worklogPeriodEnd preferences and copied into args before loads.
     */
    private long periodStart;
    private long periodEnd;
    /**
     * Shared state for the whole fragment: employerId, employerName, employerImageUri, the three
     * employerTrack flags, filter, startDate and endDate. It is null until onActivityCreated and
     * is saved whole under activityData across recreation.
     */
    Bundle args;
    /**
     * Action view of the employer menu item. It stays null until onCreateOptionsMenu, so image
     * updates before then are dropped.
     */
    private RoundImageView employerImage;
    /**
     * Set before the spinner is reselected in code. While it is set, the selection listener keeps
     * the stored periodFilter instead of taking the reported position and never opens the custom
     * dialog. The listener clears it after one event.
     */
    private boolean restoringSpinner;
    /**
     * Kept so updateMenuItems can hide or show items when the employer count changes. It is null
     * before the menu exists.
     */
    private Menu optionsMenu;

    /**
     * Copies the employerIdPager preference into args. A positive id is resolved in the background
     * by EmployerLoadTask, which then calls refreshEmployerView; zero or a negative id refreshes
     * at once. Does nothing while args is null.
     */
    private void loadEmployer(){

        if (args != null) {
            args.putLong("employerId", Utils.getPrefLong("employerIdPager"));
            if (args.getLong("employerId") > 0) {
                new EmployerLoadTask().execute();
            }
            else {
                refreshEmployerView();
            }
        }
    }

    /**
     * Sets the title, the menu image and the visibility of the list and its empty states from args
     * and the employer count. For a selected employer it also starts a job load through loadJobs.
     */
    private void refreshEmployerView(){

        // With no args or no activity there are no views to update, but the menu items are still
        // synced.
        if ((args == null) || (getActivity() == null)) {
            updateMenuItems();
            return;
        }
        // Id 0 means no employer: the title asks the user to choose one, and the image falls back
        // to the default icon. setImageURI(null) drops any earlier image before the resource is
        // set.
        if (args.getLong("employerId") == 0) {
            Utils.setActivityTitle(getActivity(), getString(R.string.choose_employer));
            if (employerImage != null) {
                employerImage.setImageURI(null);
                employerImage.setImageResource(R.drawable.ic_work_white_24px);
            }
        } else {
            Utils.setActivityTitle(getActivity(), args.getString("employerName"));
            // The photo is decoded off the main thread by ImageLoadTask. If the stored string does
            // not parse to a URI, the current image stays as it is.
            Uri uri = Utils.parseUri(args.getString("employerImageUri"));
            if (uri != null) {
                new ImageLoadTask().execute(uri.getPath());
            }
        }
        ScrollView emptyState = (ScrollView) getActivity().findViewById(R.id.empty_state);
        LinearLayout emptyEmployer = (LinearLayout) getActivity().findViewById(R.id.empty_employer);
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
        FloatingActionsMenu actionsMenu = (FloatingActionsMenu) getActivity().findViewById(R.id.multiple_actions);

        // has employers ?
        EmployerTable et = new EmployerTable();
        // Three states follow. With no employers the welcome screen shows. With employers but none
        // selected the choose-employer hint shows. With a selected employer the list and add
        // buttons show and jobs are loaded.
        if (et.getCount() > 0) {
            // employer selected ?
            if (args.getLong("employerId") > 0) {
                emptyState.setVisibility(View.GONE);
                emptyEmployer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                actionsMenu.setVisibility(View.VISIBLE);
                loadJobs();
            } else {
                emptyState.setVisibility(View.GONE);
                emptyEmployer.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                actionsMenu.setVisibility(View.GONE);
            }
        }
        else {
            // Welcome state: the title becomes the app name and the subtitle is cleared. The start
            // button opens EmployerActivity, whose result comes back as REQ_EMPLOYER_CREATE.
            Utils.setActivityTitleAndSubtitle(getActivity(), getString(R.string.app_name),"");
            emptyState.setVisibility(View.VISIBLE);
            emptyEmployer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            actionsMenu.setVisibility(View.GONE);
            TextView welcomeText = (TextView) getActivity().findViewById(R.id.welcome);
            welcomeText.setText(getString(R.string.welcome) + " " + getString(R.string.app_name) + "!");

            Button button = (Button) getActivity().findViewById(R.id.start_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), EmployerActivity.class);
                    startActivityForResult(intent, REQ_EMPLOYER_CREATE);
                }
            });
        }

        // Runs after every branch, so the filter and employer menu items follow the employer
        // count.
        updateMenuItems();
    }

    /**
     * Restarts the loader with the current employer and period filter
     */
    private void loadJobs(){

        // Builds a fresh Bundle holding only the query keys, so later changes to args do not reach
        // a load already started.
        Bundle data = new Bundle();
        data.putLong("startDate", args.getLong("startDate"));
        data.putLong("endDate", args.getLong("endDate"));
        data.putLong("employerId", args.getLong("employerId"));
        data.putInt("filter", args.getInt("filter"));

        // restartLoader drops any current loader with id 0 and builds a new JobsLoader through
        // onCreateLoader, so each call re-queries with the current filter. The table write calls
        // elsewhere receive this same loader through getLoader(0).
        getLoaderManager().restartLoader(0, data, this);
    }

    /**
     * Hides the period filter and the employer chooser when the employer table is empty, and shows
     * both otherwise. The table is counted on each call, and nothing happens until the menu and
     * both items exist.
     */
    private void updateMenuItems() {
        if (optionsMenu != null) {
            MenuItem spinnerItem = optionsMenu.findItem(R.id.nortaria_filter);
            MenuItem employerItem = optionsMenu.findItem(R.id.action_employer);
            if ((spinnerItem != null) && (employerItem != null)) {
                EmployerTable et = new EmployerTable();
                if (et.getCount() == 0){
                    spinnerItem.setVisible(false);
                    employerItem.setVisible(false);
                } else {
                    spinnerItem.setVisible(true);
                    employerItem.setVisible(true);
                }
            }
        }
    }

    @Override
    public Loader<List<PriorityItem>> onCreateLoader(int id, Bundle args) {
        return new JobsLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jobs, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Employer chosen in PickDialog. Its id and name go into args, and EmployerLoadTask
            // fills in the photo and track flags, then refreshes the view. The id is also saved as
            // employerIdPager so loadEmployer restores it later. The result is ignored while args
            // is null.
            if (requestCode == REQ_EMPLOYER) {
                if (args != null) {
                    args.putLong("employerId", data.getLongExtra("id", 0));
                    args.putString("employerName", data.getStringExtra("name"));
                    new EmployerLoadTask().execute();

                    Utils.saveLongPref("employerIdPager", data.getLongExtra("id", 0));
                }
            } else if (requestCode == REQ_JOB_CREATE) {
                // create job
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                long startDate = data.getLongExtra("startDate", 0);
                long endDate = data.getLongExtra("endDate", 0);
                long duration = data.getLongExtra("duration", 0);
                long breaks = data.getLongExtra("breaks", 0);
                long otHours = data.getLongExtra("otHours", 0);
                long amount = data.getLongExtra("amount", 0);
                String comment = data.getStringExtra("comment");
                long overUnder = data.getLongExtra("overUnder", 0);

                // JobRecord takes overUnder before comment and the id last, which differs from the
                // order the extras are read in.
                JobRecord jh = new JobRecord(employerId, shiftTypeId, projectId, startDate, endDate, duration, breaks, otHours, amount, overUnder, comment, id);
                FeatureGate fg = new FeatureGate();
                if (fg.isRestricted()) {
                    JobTable jobTable = new JobTable();
                    jobTable.addAsync(jh, getLoaderManager().getLoader(0));
                }
            } else if (requestCode == REQ_JOB_EDIT) {
                // edit jobs
                long id = data.getLongExtra("id", 0);
                // Reads the same extras as the create branch. The returned id identifies the row
                // that updateAsync rewrites.
                long employerId = data.getLongExtra("employerId", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                long startDate = data.getLongExtra("startDate", 0);
                long endDate = data.getLongExtra("endDate", 0);
                long duration = data.getLongExtra("duration", 0);
                long breaks = data.getLongExtra("breaks", 0);
                long otHours = data.getLongExtra("otHours", 0);
                long amount = data.getLongExtra("amount", 0);
                String comment = data.getStringExtra("comment");
                long overUnder = data.getLongExtra("overUnder", 0);

                JobRecord jh = new JobRecord(employerId, shiftTypeId, projectId, startDate, endDate, duration, breaks, otHours, amount, overUnder, comment, id);
                new JobTable().updateAsync(jh, getLoaderManager().getLoader(0));
            }
            else if (requestCode == REQ_DOC_CREATE) {
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId",0);
                // Both ends are truncated with Utils.startOfDay. The DocRecord is dated at the
                // range start, and the full range is passed to createRecordsForRange separately.
                long startDate = Utils.startOfDay(data.getLongExtra("startDate", 0));
                long endDate = Utils.startOfDay(data.getLongExtra("endDate", 0));
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                String description = data.getStringExtra("comment");

                FeatureGate fg = new FeatureGate();
                if (fg.isRestricted()) {
                    TrDocTable dt = new TrDocTable();
                    DocRecord doc = new DocRecord(startDate,employerId,timeTypeId,description,id);
                    dt.createRecordsForRange(doc, startDate, endDate, getLoaderManager().getLoader(0));
                }
            }
            else if (requestCode == REQ_DOC_EDIT) {

                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId",0);
                // An edit returns a single docDate rather than a range, so it changes one dated
                // document.
                long docDate = data.getLongExtra("docDate", 0);
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                String description = data.getStringExtra("comment");

                TrDocTable dt = new TrDocTable();
                DocRecord doc = new DocRecord(docDate,employerId,timeTypeId,description,id);
                dt.updateAsync(doc, getLoaderManager().getLoader(0));
            }

            else if  (requestCode == REQ_ST_CREATE){

                // First step of creating from a template: the template picked in PickActivity is
                // forwarded to StDurationActivity, whose result returns here as REQ_ST_EDIT.
                Intent i = new Intent(getActivity(), StDurationActivity.class);
                i.putExtra("employerId", data.getLongExtra("employerId", 0));
                i.putExtra("employerName", data.getStringExtra("employerName"));
                i.putExtra("shiftTypeId", data.getLongExtra("shiftTypeId", 0));
                i.putExtra("shiftTypeName", data.getStringExtra("shiftTypeName"));
                i.putExtra("startTime", data.getLongExtra("startTime", 0));
                i.putExtra("shiftTypeDuration", data.getLongExtra("shiftTypeDuration", 0));
                i.putExtra("projectName", data.getStringExtra("projectName"));
                i.putExtra("projectId", data.getLongExtra("projectId",0));
                i.putExtra("comment",data.getStringExtra("comment"));
                i.putExtra("id",data.getLongExtra("id", 0));

                FeatureGate fg = new FeatureGate();
                if (fg.isRestricted()) {
                    startActivityForResult(i, REQ_ST_EDIT);
                }
            }
            else if  (requestCode == REQ_ST_EDIT){

                // Second step: the template's times come back as stStartDate, stEndDate and
                // stDuration, while employer details and track flags come from args. JobActivity
                // then returns as REQ_JOB_CREATE, so the job is stored by the create branch above.
                Intent i = new Intent(getActivity(), JobActivity.class);

                i.putExtra("employerId", args.getLong("employerId",0));
                i.putExtra("employerName", args.getString("employerName"));
                i.putExtra("stId", data.getLongExtra("id", 0));

                i.putExtra("shiftTypeId", data.getLongExtra("shiftTypeId", 0));
                i.putExtra("shiftTypeName", data.getStringExtra("shiftTypeName"));
                i.putExtra("projectId", data.getLongExtra("projectId", 0));
                i.putExtra("projectName", data.getStringExtra("projectName"));
                i.putExtra("shiftTypeDuration", data.getLongExtra("shiftTypeDuration", 0));
                i.putExtra("comment", data.getStringExtra("comment"));

                i.putExtra("stStartDate",data.getLongExtra("startDate",0));
                i.putExtra("stEndDate",data.getLongExtra("endDate",0));
                i.putExtra("stDuration",data.getLongExtra("duration",0));

                i.putExtra("employerTrackBreaks", args.getBoolean("employerTrackBreaks"));
                i.putExtra("employerTrackOTHours", args.getBoolean("employerTrackOTHours"));
                i.putExtra("employerTrackAmount", args.getBoolean("employerTrackAmount"));

                startActivityForResult(i, REQ_JOB_CREATE);
            }
            else if (requestCode == REQ_EMPLOYER_CREATE) {
                // A first employer from the welcome screen is added with id 0. If a track flag is
                // missing, breaks and overtime default to on and amount to off. loadEmployer then
                // reruns the employer lookup and the view refresh.
                String imageUri = data.getStringExtra("photoUri");
                Uri uri = Utils.parseUri(imageUri);
                long employerId = 0;
                String employerName = data.getStringExtra("name");
                boolean trackBreaks = data.getBooleanExtra("trackBreaks", true);
                boolean trackOTHours = data.getBooleanExtra("trackOTHours", true);
                boolean trackAmount = data.getBooleanExtra("trackAmount", false);
                EmployerTable et = new EmployerTable();
                Employer employer = new Employer(employerName, uri, trackBreaks, trackOTHours, trackAmount, employerId);
                et.add(employer);
                loadEmployer();
            }
        } else {
            if (requestCode == REQ_JOB_CREATE) {
                // remove the placeholder job record and its item records
                JobTable jt = new JobTable();
                long shiftTypeId = 0;
                long id = jt.add(new JobRecord(0, shiftTypeId, 0,0,0,0,0,0,0,0,"",0));
                jt.delete(new JobRecord(0, shiftTypeId, 0,0,0,0,0,0,0,0,"",id));
                new ItemRecordTable().deleteForJobAsync(id, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // necessary to call onCreateOptionsMenu
    }

    @Override
    public void onFragmentSelected(DialogFragment dialog) {
        Utils.CustomPeriodDialog customPeriod = (Utils.CustomPeriodDialog) dialog;
        if (customPeriod != null) {
            long startDate, endDate;
            startDate = customPeriod.getStartMillis();
            endDate = customPeriod.getEndMillis();
            if ((startDate != 0) && (endDate != 0)) { // not cancelled
                if (args != null){
                    periodStart = startDate;
                    periodEnd = endDate;
                    Utils.saveLongPref("worklogPeriodStart", periodStart);
                    Utils.saveLongPref("worklogPeriodEnd", periodEnd);

                    args.putLong("startDate", periodStart);
                    args.putLong("endDate", periodEnd);

                    // save spinner state here
                    SpinnerPlus spinner = customPeriod.getSpinner();
                    if (spinner != null) {
                        SpinAdapterPlus adapter = (SpinAdapterPlus) spinner.getAdapter();
                        // The adapter is set again and periodFilter reselected while
                        // restoringSpinner is set. If the selection listener fires, it keeps the
                        // custom filter rather than reopening this dialog.
                        restoringSpinner = true;
                        spinner.setAdapter(adapter);
                        spinner.setSelection(periodFilter);
                    }

                    loadJobs();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<PriorityItem>> loader) {
        if (jobsAdapter != null) {
            jobsAdapter.setJobs(new ArrayList<PriorityItem>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<PriorityItem>> loader, List<PriorityItem> data) {

        // The hint view is shown only when the result is empty, the welcome screen is hidden, and
        // Utils.incrementCounter for worklogEmptyState returns 1. Any non-empty result hides it.
        LinearLayout emptyView = (LinearLayout) getActivity().findViewById(R.id.empty_state_common);
        ScrollView emptyFragment = (ScrollView) getActivity().findViewById(R.id.empty_state);

        // On an empty result where the counter is past 1, the hint keeps whatever visibility it
        // already had.
        if (((data == null) || (data.size() == 0)) && emptyFragment.getVisibility() == View.GONE) {
            int counter = Utils.incrementCounter("worklogEmptyState");
            if (counter == 1) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        else {
            emptyView.setVisibility(View.GONE);
        }

        // Copies the loader's list into a new ArrayList for the adapter, keeping the order
        // JobsLoader sorted it into. A null result becomes an empty list.
        ArrayList<PriorityItem> sorted = new ArrayList<>();
        if (data != null) {
            for (PriorityItem item : data) {
                sorted.add(item);
            }
        }
        if (jobsAdapter != null) {
            jobsAdapter.setJobs(sorted);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.shifts_menu,menu);

        optionsMenu = menu;

        final MenuItem employerItem = menu.findItem(R.id.action_employer);
        View itemView = employerItem.getActionView();
        // The image setup, the spinner setup and the menu sync below all run only when the
        // employer item's action view is a RoundImageView.
        if (itemView instanceof RoundImageView){
            employerImage = (RoundImageView) itemView;
            employerImage.setImageResource(R.drawable.ic_work_white_24px);

            employerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on a custom action view do not reach onOptionsItemSelected by
                    // themselves, so they are routed there explicitly.
                    onOptionsItemSelected(employerItem);
                }
            });

            // The menu can be built after EmployerLoadTask has finished, so the saved photo is
            // loaded here as well as in refreshEmployerView.
            if ((args != null) && (args.getLong("employerId") != 0)) {
                Uri uri = Utils.parseUri(args.getString("employerImageUri"));
                if (uri != null) {
                    new ImageLoadTask().execute(uri.getPath());
                }
            }


            // Set before the adapter is attached, so the first selection event (from attaching or
            // from setSelection below) keeps the stored periodFilter instead of overwriting it
            // with position 0.
            restoringSpinner = true;
            MenuItem spinnerItem = menu.findItem(R.id.nortaria_filter);
            View view  = spinnerItem.getActionView();
            if (view instanceof SpinnerPlus) {
                final SpinnerPlus spinner = (SpinnerPlus) view;

                ArrayList<String> periodNames = Utils.getPeriodNames();
                // Uses the action bar's themed context so the spinner items match the toolbar
                // styling.
                SpinAdapterPlus adapter = new SpinAdapterPlus(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, periodNames);
                spinner.setAdapter(adapter);

                spinner.setOnItemSelectedEvenIfUnchangedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                // During a restore the reported position is ignored and args
                                // receives the stored filter. Otherwise the position becomes the
                                // new filter.
                                if (restoringSpinner) {
                                    args.putInt("filter", periodFilter);
                                }
                                else {
                                    args.putInt("filter", position);
                                    periodFilter = position;
                                }

                                Utils.saveIntPref("worklogPeriod", periodFilter);

                                // The custom bounds are copied into args on every selection,
                                // whichever filter is chosen.
                                args.putLong("startDate", periodStart);
                                args.putLong("endDate", periodEnd);

                                // Example: choosing position 9 by hand shows the dialog and leaves
                                // the load to onFragmentSelected. Any other position, or 9 during
                                // a restore, reloads immediately.
                                if ((periodFilter == 9) && (!restoringSpinner)) { //custom period
                                    Utils.CustomPeriodDialog customDlg = new Utils.CustomPeriodDialog();
                                    customDlg.setCallback(JobsFragment.this);
                                    customDlg.setOwnerIsFragment(true);
                                    customDlg.setExtras(args);
                                    customDlg.setStartMillis(periodStart);
                                    customDlg.setEndMillis(periodEnd);
                                    customDlg.setSpinner(spinner);
                                    customDlg.show(getFragmentManager(),"CustomPeriod");
                                }
                                else {
                                    loadJobs();
                                }

                                if (restoringSpinner){
                                    // Cleared after one event, so later selections count as user
                                    // choices.
                                    restoringSpinner = false;
                                }
                                // update spinner range here
                                SpinAdapterPlus adapterPlus = (SpinAdapterPlus) spinner.getAdapter();
                                if (adapterPlus != null) {
                                    // Passes the current custom bounds to the adapter. While the
                                    // dialog is open these are still the previous values, until
                                    // onFragmentSelected stores new ones.
                                    adapterPlus.setRange(periodStart, periodEnd);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });

                // Reselects the stored filter. The listener sees restoringSpinner and keeps
                // periodFilter instead of the position.
                if (restoringSpinner) {
                    spinner.setSelection(periodFilter);
                }

                updateMenuItems();
            }
        }

    }

    @Override
    public void onItemRemoved(Object item, long id) {
        if (item instanceof JobRecord){
            final JobRecord jh = (JobRecord) item;
            if (jh != null) {
                new ItemRecordTable().deleteForJobAsync(jh.getId(), getLoaderManager().getLoader(0));
                new JobTable().deleteAsync(jh, getLoaderManager().getLoader(0));
            }
        }
        else if (item instanceof DocRecord){
            final DocRecord doc = (DocRecord) item;
            if (doc != null) {
                new TrDocTable().deleteAsync(doc, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.action_employer:
                Intent intent = new Intent(getActivity(), PickDialog.class);
                try {
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        intent.putExtra("fragment_type", 0); // 0 - employer
                        startActivityForResult(intent, REQ_EMPLOYER);
                    }
                } catch (Exception e){
                    Utils.logError("JobsFragment.selectEmployer",e);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();

        if (activity != null) {

            final FloatingActionsMenu actionsMenu = (FloatingActionsMenu) activity.findViewById(R.id.multiple_actions);

            if (actionsMenu != null) {

                FloatingActionButton createJob = (FloatingActionButton) activity.findViewById(R.id.action_add_job);
                createJob.setOnClickListener (new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // The menu collapses before anything else, so it closes even when building
                        // or starting the editor throws.
                        actionsMenu.collapse();
                        try {
                            // set dates
                            long startDate, endDate;
                            // Both ends default to the current moment. With any filter other than
                            // 8, the range comes from Utils.getPeriodStart and Utils.getPeriodEnd
                            // for periodFilter, with periodStart and periodEnd passed as the
                            // custom bounds.
                            startDate = endDate = GregorianCalendar.getInstance().getTimeInMillis();
                            if (periodFilter != 8) {
                                Bundle data = new Bundle();
                                data.putLong("startDate", periodStart);
                                data.putLong("endDate", periodEnd);
                                startDate = Utils.getPeriodStart(periodFilter, data);
                                endDate = Utils.getPeriodEnd(periodFilter, data);
                            }
                            Intent i = new Intent(getActivity(), JobActivity.class);
                            i.putExtra("employerId", args.getLong("employerId"));
                            i.putExtra("employerName", args.getString("employerName"));
                            i.putExtra("startDate", startDate);
                            i.putExtra("endDate", endDate);

                            i.putExtra("employerTrackBreaks", args.getBoolean("employerTrackBreaks"));
                            i.putExtra("employerTrackOTHours", args.getBoolean("employerTrackOTHours"));
                            i.putExtra("employerTrackAmount", args.getBoolean("employerTrackAmount"));

                            // Without access from PurchaseChecker, PurchaseActivity is started
                            // instead and no result is awaited.
                            PurchaseChecker pc = new PurchaseChecker();
                            if (pc.hasAccess()) {
                                startActivityForResult(i, REQ_JOB_CREATE);
                            }
                            else {
                                i = new Intent(getActivity(), PurchaseActivity.class);
                                startActivity(i);
                            }
                        }
                        catch(Exception e){
                            Utils.logError("JobsFragment.onActivityCreated",e);
                        }
                    }
                });

                FloatingActionButton createByTemplate = (FloatingActionButton) activity.findViewById(R.id.action_add_by_template);
                createByTemplate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        actionsMenu.collapse();
                        Intent intent = new Intent(getActivity(), PickActivity.class);
                        try {
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                intent.putExtra("fragment_type", 5); // 5 - shift template
                                // Template flow entry: PickActivity in template mode receives the
                                // employer and the current args range, with seconds truncated. Its
                                // result starts the REQ_ST_CREATE chain.
                                intent.putExtra("employerId",args.getLong("employerId"));
                                intent.putExtra("employerName", args.getString("employerName"));
                                intent.putExtra("startDate", Utils.truncateSeconds(args.getLong("startDate")));
                                intent.putExtra("endDate", Utils.truncateSeconds(args.getLong("endDate")));

                                PurchaseChecker pc = new PurchaseChecker();
                                if (pc.hasAccess()) {
                                    startActivityForResult(intent, REQ_ST_CREATE);
                                }
                                else {
                                    Intent i = new Intent(getActivity(), PurchaseActivity.class);
                                    startActivity(i);
                                }
                            }
                        } catch (Exception e){
                            Utils.logError("JobsFragment",e);
                        }
                    }
                });

                FloatingActionButton createTr = (FloatingActionButton) activity.findViewById(R.id.action_add_tr);
                createTr.setOnClickListener (new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        actionsMenu.collapse();
                        try {
                            // set dates
                            long startDate, endDate;
                            // Same range rule as the job button. The result returns as
                            // REQ_DOC_CREATE, where both dates are cut to the start of the day.
                            startDate = endDate = GregorianCalendar.getInstance().getTimeInMillis();
                            if (periodFilter != 8) {
                                Bundle data = new Bundle();
                                data.putLong("startDate", periodStart);
                                data.putLong("endDate", periodEnd);
                                startDate = Utils.getPeriodStart(periodFilter, data);
                                endDate = Utils.getPeriodEnd(periodFilter, data);
                            }
                            Intent i = new Intent(getActivity(), TrActivity.class);
                            i.putExtra("employerId",args.getLong("employerId"));
                            i.putExtra("employerName", args.getString("employerName"));
                            i.putExtra("startDate", startDate);
                            i.putExtra("endDate", endDate);

                            PurchaseChecker pc = new PurchaseChecker();
                            if (pc.hasAccess()) {
                                startActivityForResult(i, REQ_DOC_CREATE);
                            }
                            else {
                                i = new Intent(getActivity(), PurchaseActivity.class);
                                startActivity(i);
                            }
                        }
                        catch(Exception e){
                            Utils.logError("JobsFragment.onActivityCreated",e);
                        }
                    }
                });

                // The button listeners above read args only when clicked, so creating it here is
                // early enough.
                args = new Bundle();

                // Preferences supply the defaults. When saved state exists it overrides them,
                // missing keys read as 0, and its activityData Bundle replaces args entirely.
                periodFilter = Utils.getPrefInt("worklogPeriod");
                periodStart = Utils.getPrefLong("worklogPeriodStart");
                periodEnd = Utils.getPrefLong("worklogPeriodEnd");

                if (savedInstanceState != null){

                    periodFilter = savedInstanceState.getInt("filterPeriod", 0);
                    periodStart = savedInstanceState.getLong("filterPeriodStart", 0);
                    periodEnd = savedInstanceState.getLong("filterPeriodEnd", 0);
                    if (savedInstanceState.containsKey("activityData")){
                        args = savedInstanceState.getBundle("activityData");
                    }

                    // After recreation args already holds the employer details, so the view is
                    // refreshed directly, without EmployerLoadTask. A fresh start reads the
                    // employer from preferences instead.
                    refreshEmployerView();
                }
                else {
                    loadEmployer();
                }

                RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.rv);
                // Large layouts get a two-column staggered grid; all others get a single vertical
                // list.
                if (getResources().getBoolean(R.bool.large_layout)) {
                    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
                }
                jobsAdapter = new JobsAdapter(this, getActivity(),this);
                recyclerView.setAdapter(jobsAdapter);

                // Only swipes toward the start edge, ItemTouchHelper.START, are enabled on the
                // list.
                SwipeCallback callback = new SwipeCallback(jobsAdapter, false, true, ItemTouchHelper.START);
                new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle("activityData", args);
        outState.putInt("filterPeriod", periodFilter);
        outState.putLong("filterPeriodStart", periodStart);
        outState.putLong("filterPeriodEnd", periodEnd);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemPicked(int position, long id, NamedEntity item) {

        if (item instanceof JobRecord){
            final JobRecord jh = (JobRecord) item;
            if (jh != null) {
                Intent i = new Intent(getActivity(), JobActivity.class);
                if (jh.getEmployer() != null) {
                    i.putExtra("employerName", jh.getEmployer().getName());
                }
                i.putExtra("employerId", jh.getEmployerId());
                if (jh.getShiftType() != null) {
                    i.putExtra("shiftTypeName", jh.getShiftType().getName());
                    i.putExtra("shiftTypeDuration", jh.getShiftType().getDuration());
                    i.putExtra("shiftTypeBreaks", jh.getShiftType().getBreaks());
                }
                i.putExtra("shiftTypeId", jh.getShiftTypeId());
                if (jh.getProject() != null) {
                    i.putExtra("projectName", jh.getProject().getName());
                }
                i.putExtra("projectId", jh.getProjectId());
                i.putExtra("startDate", jh.getStartTime());
                i.putExtra("endDate", jh.getEndTime());
                i.putExtra("breaks", jh.getBreaks());
                i.putExtra("duration", jh.getDuration());
                i.putExtra("amount", jh.getAmount());
                i.putExtra("overUnder", jh.getOverUnder());
                i.putExtra("comment", jh.getComment());
                i.putExtra("otHours", jh.getOtHours());
                i.putExtra("id", jh.getId());

                i.putExtra("employerTrackBreaks", args.getBoolean("employerTrackBreaks"));
                i.putExtra("employerTrackOTHours", args.getBoolean("employerTrackOTHours"));
                i.putExtra("employerTrackAmount", args.getBoolean("employerTrackAmount"));

                startActivityForResult(i, REQ_JOB_EDIT);
            }

        } else if (item instanceof DocRecord){
            final DocRecord doc = (DocRecord) item;
            Intent i = new Intent(getActivity(), TrDocActivity.class);
            i.putExtra("id", doc.getId());
            i.putExtra("employerId", doc.getEmployerId());
            i.putExtra("timeTypeId", doc.getTimeTypeId());
            i.putExtra("timeTypeName", doc.getTimeType().getName());
            i.putExtra("docDate", doc.getDate());
            i.putExtra("comment", doc.getComment());
            i.putExtra("employerName", doc.getEmployerName());
            startActivityForResult(i, REQ_DOC_EDIT);

        }
    }


    /**
     * Background loader run through ListLoader's fetchData. The query Bundle from loadJobs is
     * passed unchanged to both table queries.
     */
    static public class JobsLoader extends ListLoader<List<PriorityItem>>{

        Bundle args;

        public JobsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<PriorityItem> fetchData(){
            // Each job is wrapped with its start time and each document with its date.
            // Collections.sort then orders the combined list by PriorityItem's natural ordering,
            // so both kinds interleave in one list. A null list from either table adds nothing.
            List<PriorityItem> result = new ArrayList<>();

            JobTable jobTable = new JobTable();
            List<JobRecord> jobRecordList = jobTable.getAllRecords(args);
            if (jobRecordList != null) {
                for (JobRecord jh : jobRecordList) {
                    result.add(new PriorityItem(jh, jh.getStartTime()));
                }
            }

            TrDocTable docTable = new TrDocTable();
            List<DocRecord> docRecordList = docTable.getAll(args);
            if (docRecordList != null) {
                for (DocRecord doc : docRecordList) {
                    result.add(new PriorityItem(doc, doc.getDate()));
                }
            }
            Collections.sort(result);
            return result;
        }
    }

    /**
     * Decodes the employer photo off the main thread and shows it in employerImage. Any decoding
     * exception yields null, which shows the default icon.
     */
    class ImageLoadTask extends AsyncTask<String, Void, Bitmap>{

        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showImage(result);
        }

        protected Bitmap decodeImage(String... params) {

            Bitmap bitmap = null;
            try {
                Uri uri = Uri.parse(params[0]);
                // 50 is both the target width and the target height passed to
                // Utils.loadScaledBitmap.
                int imageSize = 50;
                bitmap = Utils.loadScaledBitmap(uri, imageSize, imageSize);
            } catch (Exception e){
            }
            return bitmap;
        }

        protected void showImage(Bitmap bitmap)
        {
            // If the menu image does not exist yet, the bitmap is dropped; onCreateOptionsMenu
            // starts its own load.
            if (employerImage != null){
                if (bitmap != null) {
                    try {
                        employerImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        employerImage.setImageURI(null);
                        employerImage.setImageResource(R.drawable.ic_work_white_24px);
                    }
                }
                else {
                    employerImage.setImageURI(null);
                    employerImage.setImageResource(R.drawable.ic_work_white_24px);
                }
                super.onPostExecute(bitmap);
            }
        }
    }

    /**
     * Fetches the employer for args' employerId in the background. On the main thread it copies
     * the name, photo path and track flags into args, then refreshes. An unknown id resets args to
     * employer 0 with an empty name, so refreshEmployerView shows the choose-employer state.
     */
    private class EmployerLoadTask extends AsyncTask<Void, Void, Employer> {

        @Override
        protected Employer doInBackground(Void... voids) {
            EmployerTable et = new EmployerTable();
            // Runs on a worker thread, so employerId must already be in args before execute is
            // called, as every caller here ensures.
            return et.getRecord(args.getLong("employerId"));
        }

        @Override
        protected void onPostExecute(Employer employer){
            if (employer != null){
                if (args != null) {
                    args.putString("employerName", employer.getName());
                    args.putString("employerImageUri", employer.getPhotoUri().getPath());
                    args.putBoolean("employerTrackBreaks", employer.getTrackBreaks());
                    args.putBoolean("employerTrackOTHours", employer.getTrackOTHours());
                    args.putBoolean("employerTrackAmount", employer.getTrackAmount());
                }
            }
            else {
                if (args != null) {
                    args.putLong("employerId", 0);
                    args.putString("employerName", "");
                }
            }
            refreshEmployerView();
            super.onPostExecute(employer);
        }
    }
}
