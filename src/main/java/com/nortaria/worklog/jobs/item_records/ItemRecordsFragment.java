/*
 * Shows the item records of one job in a list and lets the user add, edit and swipe away records.
 * Data flows from ItemRecordTable through ItemRecordsLoader (loader 0, filtered by the job id
 * under "jobId") into ItemRecordAdapter. Adding takes two steps: the fab starts PickActivity with
 * request 3, and that result opens ItemRecordActivity with request 1, whose result is inserted.
 * Tapping a row opens ItemRecordActivity with request 2, and its result updates that record. Each
 * write is handed loader 0, and the job id comes from the "id" entry of the fragment's arguments.
 */
package com.nortaria.worklog.jobs.item_records;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.database.JobTable;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

public class ItemRecordsFragment extends Fragment implements  ItemPickListener,
        LoaderManager.LoaderCallbacks<List<ItemRecord>>, ItemChangeListener {

    /**
     * Created in onActivityCreated and null until then, which is why the loader callbacks check
     * it.
     */
    private ItemRecordAdapter adapter;
    /**
     * The fragment's arguments, kept from onActivityCreated on; its "id" is the job whose records
     * are shown, and it is replaced by a fresh id when it was 0.
     */
    Bundle arguments = null;

    public ItemRecordsFragment() {

    }

    /**
     * Loads one job's records off the main thread; args carries the job id under "jobId", as built
     * in onActivityCreated.
     */
    public static class ItemRecordsLoader extends ListLoader<List<ItemRecord>> {

        private Bundle args;

        public ItemRecordsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ItemRecord> fetchData() {
            return new ItemRecordTable().getAllRecords(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_records, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no activity nothing is set up; a missing fab likewise skips all the setup below, so
        // no list or loader is made.
        if (getActivity() == null) return;
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PickActivity.class);
                    try {
                        // Starts the picker only when some activity can take the intent; any
                        // exception is logged rather than thrown.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            intent.putExtra("fragment_type", 4);
                            startActivityForResult(intent, 3);
                        }
                    } catch (Exception ex) {
                        Utils.logError("ItemRecordsFragment.selectItem", ex);
                    }
                }
            });

            arguments = getArguments();
            // A job id of 0 marks a job that has no row yet. A blank job row is inserted and
            // deleted straight away, keeping only the id the insert returned, so records added now
            // can refer to that job id.
            if (arguments != null && arguments.getLong("id") == 0) {
                long job_id = new JobTable().add(new JobRecord(0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, "", 0)); //добавляем записиь работы
                new JobTable().delete(new JobRecord(0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, "", job_id)); //удаляем запись работы - нужно только id
                arguments.putLong("id", job_id);
            }

            // The list and fab are looked up in the host activity's layout, not in the view
            // inflated by onCreateView.
            RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
            rv.setLayoutManager(llm);
            adapter = new ItemRecordAdapter(this, getActivity(), this);
            rv.setAdapter(adapter);

            // Swipe handling toward the start edge is wired to the adapter, which was given this
            // fragment as both its change listener and its click listener.
            SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
            ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
            touchHelper.attachToRecyclerView(rv);

            // Loader 0 is the one every later write is handed; its args carry the job id, which
            // for a new job is the one set just above.
            Bundle args = new Bundle();
            args.putLong("jobId", arguments.getLong("id"));
            getLoaderManager().initLoader(0, args, this);
        }
    }

    @Override
    public Loader<List<ItemRecord>> onCreateLoader(int id, Bundle args) {
        return new ItemRecordsLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<ItemRecord>> loader, List<ItemRecord> data) {
        // The adapter gets its own copy of the rows; a null result shows as an empty list.
        ArrayList<ItemRecord> adapterData = new ArrayList<>();
        if (data != null) {
            for (ItemRecord row : data) {
                adapterData.add(row);
            }
        }
        if (adapter != null) adapter.setItems(adapterData);
    }

    @Override
    public void onLoaderReset(Loader<List<ItemRecord>> loader) {
        // Clears the rows when the loader's data goes away.
        if (adapter != null) adapter.setItems(new ArrayList<ItemRecord>());
    }

    @Override
    public void onItemPicked(int position, long id, NamedEntity namedEntity) {
        // Each row stands for an ItemRecord; a null entity is ignored.
        ItemRecord item = (ItemRecord) namedEntity;
        if (item == null) return;

        try {
            Intent intent = new Intent(getActivity(), ItemRecordActivity.class);
            // Sends the record id and its current values. Item name, unit id and the sDuration and
            // sPcwork flags are added only when the record has an item, and the unit code only
            // when that item also has a unit.
            intent.putExtra("_id", item.getId());
            intent.putExtra("itemId", item.getItemId());
            if (item.getItem() != null) {
                intent.putExtra("itemName", item.getItem().getName());
            }
            if (item.getItem() != null) {
                intent.putExtra("mUnitId", item.getItem().getUnitId());
                if (item.getItem().getUnit() != null) {
                    intent.putExtra("mUnitCode", item.getItem().getUnit().getCode());
                }
                intent.putExtra("sDuration", item.getItem().getDuration());
                intent.putExtra("sPcwork", item.getItem().getPcWork());
            }

            intent.putExtra("duration", item.getDuration());
            intent.putExtra("qty", item.getQty());
            intent.putExtra("comment", item.getComment());
            startActivityForResult(intent, 2);
        } catch (Exception ex) {
            Utils.logError("ItemRecordsFragment.OnClick", ex);
        }
    }

    @Override
    public void onItemRemoved(Object removedItem, long id) {
        // Deletes by id alone; the other values are placeholders. The Snackbar then offers undo,
        // which adds the removed record back through the same loader.
        new ItemRecordTable().deleteAsync(new ItemRecord(0, 0, 0, 0,
                        "", id),
                getLoaderManager().getLoader(0));
        final Object item = removedItem;
        Snackbar.make(getActivity().findViewById(R.id.fab),
                getString(R.string.item) + " " + getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ItemRecord record = (ItemRecord)item;
                        new ItemRecordTable().addAsync(record,
                                getLoaderManager().getLoader(0));
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;

        // Request 3 is the picker result: its item id, name, unit and flags are passed on to
        // ItemRecordActivity as a new record (request 1). Missing flags default to sDuration true
        // and sPcwork false.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            intent = new Intent(getActivity(), ItemRecordActivity.class);
            intent.putExtra("itemId", data.getLongExtra("id", 0));
            intent.putExtra("itemName", data.getStringExtra("name"));
            intent.putExtra("mUnitId", data.getLongExtra("mUnitId", 0));
            intent.putExtra("mUnitCode", data.getStringExtra("mUnitCode"));
            intent.putExtra("sDuration", data.getBooleanExtra("sDuration", true));
            intent.putExtra("sPcwork", data.getBooleanExtra("sPcwork", false));
            startActivityForResult(intent, 1);
        }
        // Request 1 adds a record to the current job; the record id is passed last as 0, and
        // missing number extras read as 0.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            long itemId = data.getLongExtra("itemId", 0);
            long duration = data.getLongExtra("duration", 0);
            float qty = data.getFloatExtra("qty", 0);
            String comment = data.getStringExtra("comment");
            // Without arguments there is no job id, so the result is dropped.
            if (arguments != null) {
                new ItemRecordTable().addAsync(new ItemRecord(arguments.getLong("id", 0),
                        itemId, duration, qty, comment, 0), getLoaderManager().getLoader(0));
            }
        }
        // Request 2 updates the record whose id came back in "_id", keeping it tied to the current
        // job id.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            long recordId = data.getLongExtra("_id", 0);
            long itemId = data.getLongExtra("itemId", 0);
            long duration = data.getLongExtra("duration", 0);
            float qty = data.getFloatExtra("qty", 0);
            String comment = data.getStringExtra("comment");
            if (arguments != null) {
                new ItemRecordTable().updateAsync(new ItemRecord(arguments.getLong("id", 0),
                                itemId, duration, qty, comment, recordId),
                        getLoaderManager().getLoader(0));
            }
        }
    }
}
