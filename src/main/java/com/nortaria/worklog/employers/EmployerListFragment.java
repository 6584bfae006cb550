/*
 * Shows employers in a RecyclerView fed by the loader with id 0 and turns list events into
 * EmployerTable writes, each handed that loader. onActivityCreated wires the add button, reads the
 * pick flags from the arguments, builds the adapter and swipe helper, and only then starts the
 * loader; onLoadFinished copies its results into the adapter. Adds and edits come back through
 * onActivityResult under request codes 1 and 2. A swiped row is deleted at once, with an undo that
 * re-adds it, and its photo file is removed only when the snackbar closes without the undo action.
 */
package com.nortaria.worklog.employers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.worklog.R;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;
import com.nortaria.worklog.purchase.PurchaseActivity;
import com.nortaria.worklog.purchase.PurchaseChecker;

import java.util.ArrayList;
import java.util.List;

public class EmployerListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Employer>>, ItemChangeListener, ItemPickListener {
    private EmployerAdapter adapter;
    /**
     * Set only from the "pick" argument and never cleared; taps then go to the host activity,
     * which must implement ItemPickListener or the cast fails and is logged.
     */
    boolean pickMode = false;
    /**
     * From the "pick_dialog" argument; hides the add button and leaves the swipe helper
     * unattached.
     */
    boolean pickDialogMode = false;

    @Override
    public Loader<List<Employer>> onCreateLoader(int id, Bundle args) {
        // Each creation builds a fresh EmployerLoader whose fetchData reads every record through
        // EmployerTable.getAllRecords(null).
        return new EmployerLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_employers, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Process results
        if (resultCode == Activity.RESULT_OK) {
            // Code 1 comes from the add button and code 2 from tapping a row; other codes and any
            // result other than RESULT_OK are ignored.
            if (requestCode == 1) {
                // add new employer
                Uri photoUri = Utils.parseUri(data.getStringExtra("photoUri"));
                String name = data.getStringExtra("name");
                Boolean trackBreaks = data.getBooleanExtra("trackBreaks", true);
                Boolean trackHours = data.getBooleanExtra("trackOTHours", true);
                Boolean trackAmount = data.getBooleanExtra("trackAmount", false);
                // A new employer gets id 0, while the edit branch takes the id from the result.
                Employer employer = new Employer(name, photoUri,
                        trackBreaks, trackHours, trackAmount, 0L);
                EmployerTable et = new EmployerTable();
                et.addAsync(employer, getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                // edit old employer
                Uri photoUri = Utils.parseUri(data.getStringExtra("photoUri"));
                String name = data.getStringExtra("name");
                // Defaults to 0 when the editor returned no id.
                long id = data.getLongExtra("id", 0);
                Boolean trackBreaks = data.getBooleanExtra("trackBreaks", true);
                Boolean trackHours = data.getBooleanExtra("trackOTHours", true);
                Boolean trackAmount = data.getBooleanExtra("trackAmount", false);
                Employer employer = new Employer(name, photoUri,
                        trackBreaks, trackHours, trackAmount, id);
                EmployerTable et = new EmployerTable();
                et.updateAsync(employer, getLoaderManager().getLoader(0));
            }
        }

    }

    @Override
    public void onItemPicked(int position, long id, NamedEntity item) {
        Employer tmp = (Employer) item;
        if (tmp != null) {
            // Any exception below, from the activity cast or the photo uri, is logged and the tap
            // does nothing more.
            try {
                if (pickMode) {
                    // send data with ItemPickListener
                    ItemPickListener listener = (ItemPickListener) getActivity();
                    // Forwards the employer's own id, not the id argument received here.
                    listener.onItemPicked(position, tmp.getId(), tmp);
                } else {
                    Intent detailIntent = new Intent(getActivity(), EmployerActivity.class);
                    detailIntent.putExtra("id", tmp.getId());
                    detailIntent.putExtra("name", tmp.getName());
                    // The photo travels as a path string; onActivityResult turns it back into a
                    // Uri with Utils.parseUri.
                    detailIntent.putExtra("photoUri", tmp.getPhotoUri().getPath());
                    detailIntent.putExtra("trackBreaks", tmp.getTrackBreaks());
                    detailIntent.putExtra("trackOTHours", tmp.getTrackOTHours());
                    detailIntent.putExtra("trackAmount", tmp.getTrackAmount());
                    startActivityForResult(detailIntent, 2);
                }
            } catch (Exception e) {
                Utils.logError("EmployerFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Employer>> loader) {
        // Clear adapter data.
        if (adapter != null) {
            // An empty list rather than null, so the adapter keeps a list to count.
            adapter.setItems(new ArrayList<Employer>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Employer>> loader, List<Employer> data) {
        // Update Adapter data.
        List<Employer> d = new ArrayList<>();
        if (data != null) {
            for (Employer tmp : data) {
                d.add(tmp);
            }
        }
        if (adapter != null) {
            adapter.setItems(d);
        }
    }

    /**
     * Runs Utils.deleteFile off the main thread on the first path argument only.
     */
    class PhotoDeleteTask extends AsyncTask<String,Void,Void> {

        protected Void deletePhoto(String... path){
            Utils.deleteFile(path[0]);
            return null;
        }

        @Override
        protected Void doInBackground(String... path){
            return deletePhoto(path);
        }
    }

    @Override
    public void onItemRemoved(Object item, long id) {
        EmployerTable et = new EmployerTable();
        // The row is deleted before the snackbar shows, so undo re-adds the saved item object
        // instead of cancelling anything.
        et.deleteAsync(new Employer("", Uri.EMPTY,
                false, false, false, id), getLoaderManager().getLoader(0));
        Snackbar.make(getActivity().findViewById(R.id.fab), (
                getString(R.string.employer) + " " + getString(R.string.deleted_fm)),
                Snackbar.LENGTH_LONG).setAction(getString(R.string.undo),
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Employer employer = (Employer) item;
                EmployerTable et = new EmployerTable();
                et.addAsync(employer, getLoaderManager().getLoader(0));
            }
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Any dismissal other than pressing undo, such as a timeout or a swipe, deletes
                // the photo; after undo the re-added employer still points at that file.
                if (event != DISMISS_EVENT_ACTION) {
                    Employer employer = (Employer) item;
                    if (employer.getPhotoUri() != null &&
                            (employer.getPhotoUri() != Uri.EMPTY)) {
                        PhotoDeleteTask deleteTask = new PhotoDeleteTask();
                        deleteTask.execute(employer.getPhotoUri().getPath());
                    }
                }
            }
        }).show();
    }

    /**
     * Static, so the loader holds no reference to the fragment.
     */
    public static class EmployerLoader extends ListLoader<List<Employer>> {
        public EmployerLoader(Context context) {
            super(context);
        }
        @Override
        protected List<Employer> fetchData() {
            EmployerTable et = new EmployerTable();
            return et.getAllRecords(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            FloatingActionButton fabAdd = getActivity().
                    findViewById(R.id.fab);
            if (fabAdd != null) {
                fabAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent detailIntent;
                        // Under the standard limit the editor opens for result code 1; otherwise
                        // the purchase screen opens and no result is awaited.
                        PurchaseChecker pck = new PurchaseChecker();
                        if (pck.isUnderStandardLimit()) {
                            detailIntent = new Intent(getActivity(), EmployerActivity.class);
                            startActivityForResult(detailIntent, 1);
                        } else {
                            detailIntent = new Intent(getActivity(), PurchaseActivity.class);
                            startActivity(detailIntent);
                        }
                    }
                });
                Bundle args = getArguments();
                if (args != null) {
                    // Arguments can only switch the modes on; both start false.
                    if (args.getBoolean("pick")) pickMode=true;
                    if (args.getBoolean("pick_dialog")) pickDialogMode=true;
                }
                // support pick mode
                if (pickMode) {
                    Utils.setActivityTitleAndSubtitle(getActivity(), getString(R.string.employers),
                            getString(R.string.choose));
                }
                if (pickDialogMode) {
                    fabAdd.setVisibility(View.GONE);
                    // Besides hiding the button, its CoordinatorLayout behavior is cleared, and
                    // requestLayout makes the layout apply the change.
                    CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams)
                            fabAdd.getLayoutParams();
                    p.setBehavior(null);
                    fabAdd.requestLayout();
                }
                // set the adapter
                RecyclerView rv = getActivity().
                        findViewById(R.id.clients_rv);
                rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
                // The fragment is passed in two places because it implements both
                // ItemChangeListener and ItemPickListener.
                adapter = new EmployerAdapter(this, getActivity(),this);
                rv.setAdapter(adapter);
                SwipeCallback helper = new SwipeCallback(adapter,
                        false,true, ItemTouchHelper.START);
                ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(helper);
                // In dialog pick mode the helper is never attached, so rows cannot be swiped away.
                if (!pickDialogMode) mItemTouchHelper.attachToRecyclerView(rv);
                // Started last so the adapter exists when onLoadFinished runs; id 0 is the loader
                // that getLoader(0) hands to every table write above.
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }
}
