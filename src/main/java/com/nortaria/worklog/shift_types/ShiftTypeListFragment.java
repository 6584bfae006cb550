/*
 * Shows the shift types in a list filled by loader 0, and supports adding, editing, and deleting
 * with undo. In pick mode a tap instead returns the chosen type to the host activity.
 * onActivityCreated wires the host's fab, the RecyclerView, the adapter and the swipe helper, then
 * starts the loader, whose results onLoadFinished passes to the adapter. Add and edit open
 * ShiftTypeActivity with request codes 1 and 2. onActivityResult turns the returned extras into a
 * ShiftType and hands it, with loader 0, to ShiftTypeTable. The adapter calls back here for taps
 * and for confirmed deletes.
 */
package com.nortaria.worklog.shift_types;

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
import com.nortaria.worklog.database.ShiftTypeTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

public class ShiftTypeListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ShiftType>>,
        ItemChangeListener, ItemPickListener {

    /**
     * Null until onActivityCreated finds the fab, so the loader callbacks check it before use.
     */
    private ShiftTypeAdapter adapter;
    /**
     * Set from getArguments() in onActivityCreated; a true "pick" entry turns on pickMode.
     */
    Bundle arguments = null;
    /**
     * When true, taps return the shift type to the host activity, and the swipe helper is never
     * attached.
     */
    boolean pickMode = false;

    public ShiftTypeListFragment() {
    }

    @Override
    public Loader<List<ShiftType>>  onCreateLoader(int i, Bundle bundle) {
        // The loader keeps this bundle and passes it to ShiftTypeTable.getAll on each fetch.
        return new ShiftTypeListFragment.ShiftTypeLoader(getActivity(), bundle);
    }

    @Override
    public void onLoaderReset(Loader<List<ShiftType>> loader) {
        if (adapter != null) {
            // Hands over an empty mutable list, so the adapter keeps no rows from the reset
            // loader.
            adapter.setShiftTypes(new ArrayList<ShiftType>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ShiftType>> listCursorLoader, List<ShiftType> dataList) {
        // Copies into a fresh ArrayList because the adapter removes items from the list it is
        // given. A null result becomes an empty list.
        ArrayList<ShiftType> temp = new ArrayList<>();
        if (dataList != null) {
            for (ShiftType sht : dataList) {
                temp.add(sht);
            }
        }

        // The adapter is created in onActivityCreated() only when the activity has the fab view, so it can still
        // be null here.
        if (adapter!= null) {
            adapter.setShiftTypes(temp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shift_types, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        arguments = getArguments();

        if (getActivity() != null) {
            // The fab and the RecyclerView are looked up in the host activity's layout, not in
            // this fragment's view. Without a fab nothing below runs: no adapter, no swipe helper
            // and no loader.
            FloatingActionButton fabShiftType = (FloatingActionButton)getActivity().findViewById(R.id.fab);
            if (fabShiftType != null) {
                fabShiftType.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent shiftTypeIntent = new Intent(getActivity(), ShiftTypeActivity.class);
                        // Request code 1 marks a new shift type in onActivityResult.
                        startActivityForResult(shiftTypeIntent, 1);
                    }
                });

                if ((arguments != null) && arguments.getBoolean("pick")) {
                    pickMode = true;
                }

                if (pickMode) {
                    Utils.setActivityTitleAndSubtitle(getActivity(),
                            getString(R.string.shift_types), getString(R.string.choose));
                }


                RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                recyclerView.setLayoutManager(linearLayoutManager);
                // This fragment is both the delete listener and the tap listener.
                adapter = new ShiftTypeAdapter(this, getActivity(), this);
                recyclerView.setAdapter(adapter);

                SwipeCallback swipeCallbackHandler = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallbackHandler);
                // In pick mode the helper is created but never attached, so rows cannot be swiped
                // away.
                if (!pickMode) {
                    itemTouchHelper.attachToRecyclerView(recyclerView);
                }

                Bundle args = new Bundle();
                // Id 0 is the loader that the add, update and delete calls fetch with
                // getLoader(0). The empty bundle becomes ShiftTypeLoader's args.
                getLoaderManager().initLoader(0, args, this);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored, and the extras are read only for RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String shiftTypeName = data.getStringExtra("name");
                // Any missing numeric extra reads as 0.
                long duration = data.getLongExtra("duration", 0);
                long startTime = data.getLongExtra("startTime", 0);
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                long breaks = data.getLongExtra("breaks", 0);

                ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
                // The id argument is 0 here because the shift type is new. Request 2 passes the
                // stored id instead.
                ShiftType shiftType = new ShiftType(shiftTypeName, duration, timeTypeId, startTime, breaks, 0);
                // Uses loader 0, the one started in onActivityCreated().
                shiftTypeTable.addAsync(shiftType, getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                String shiftTypeName = data.getStringExtra("name");
                long id = data.getLongExtra("_id", 0);
                long duration = data.getLongExtra("duration", 0);
                long startTime = data.getLongExtra("startTime", 0);
                long timeTypeId = data.getLongExtra("timeTypeId", 0);
                long breaks = data.getLongExtra("breaks", 0);

                ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
                ShiftType shiftType = new ShiftType(shiftTypeName, duration, timeTypeId, startTime, breaks, id);
                // Same extras as request 1, plus "_id", which names the stored row to update.
                shiftTypeTable.updateAsync(shiftType, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemPicked(int position, long id, NamedEntity item) {
        // The adapter passes the tapped ShiftType. The id argument it sends is 0, so the id is
        // taken from the item instead.
        ShiftType shiftType = (ShiftType)item;
        if (shiftType != null) {
            try {
                if (pickMode) {
                    // In pick mode the host activity must implement ItemPickListener. A failed
                    // cast is caught below and only logged.
                    ItemPickListener listener = (ItemPickListener)getActivity();
                    listener.onItemPicked(position, shiftType.getId(), shiftType);
                } else {
                    Intent shiftTypeIntent = new Intent(getActivity(), ShiftTypeActivity.class);
                    // The editor receives the current values. The time type name is added only
                    // when a time type is attached.
                    shiftTypeIntent.putExtra("_id", shiftType.getId());
                    shiftTypeIntent.putExtra("shiftTypeName", shiftType.getName());
                    shiftTypeIntent.putExtra("duration", shiftType.getDuration());
                    shiftTypeIntent.putExtra("breaks", shiftType.getBreaks());
                    shiftTypeIntent.putExtra("startTime", shiftType.getStartTime());
                    shiftTypeIntent.putExtra("timeTypeId", shiftType.getTimeTypeId());

                    if (shiftType.getTimeType() != null) {
                        shiftTypeIntent.putExtra("timeTypeName", shiftType.getTimeType().getName());
                    }
                    // Request code 2 marks an edit in onActivityResult.
                    startActivityForResult(shiftTypeIntent, 2);
                }
            } catch (Exception e) {
                Utils.logError("ShiftTypesFragment.OnClick", e);
            }
        }
    }


    @Override
    public void onItemRemoved(final Object item, final long itemId) {

        ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
        // The delete is given a ShiftType that carries only itemId, with a blank name and zero
        // values.
        ShiftType shiftType = new ShiftType("", 0, 0, 0, 0, itemId);
        // The adapter has already dropped the row from its list; this call asks the table to
        // delete the stored one.
        shiftTypeTable.deleteAsync(shiftType, getLoaderManager().getLoader(0));

        String actionName = getString(R.string.shift_type);
        String undoMessage = actionName + " " + getString(R.string.deleted);

        // The snackbar is anchored to the fab, which onActivityCreated() requires to exist for the list to be set
        // up at all.
        FloatingActionButton fabShiftType = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        Snackbar
                .make(fabShiftType, undoMessage, Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo adds back the full removed object kept by this closure, with its
                        // name, times, breaks and time type id, rather than the id-only copy used
                        // for the delete.
                        ShiftType shiftType = (ShiftType)item;
                        ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
                        shiftTypeTable.addAsync(shiftType, getLoaderManager().getLoader(0));
                    }
                }).show();
    }

    /**
     * Fetches the list with ShiftTypeTable.getAll, using the bundle given at creation.
     */
    public static class ShiftTypeLoader extends ListLoader<List<ShiftType>> {

        private Bundle args;

        public ShiftTypeLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ShiftType> fetchData() {
            return new ShiftTypeTable().getAll(args);
        }
    }
}
