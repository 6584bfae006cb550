/*
 * Lists every measure unit and lets the user add, edit and delete units. Units come from
 * MUnitTable through MUnitsLoader (loader 0, no filter) into MUnitsAdapter. The fab opens
 * MUnitActivity with request 1 to add a unit; tapping a row opens it with request 2, passing id,
 * name and code, and that result is written with updateAsync. A swipe is checked by the adapter,
 * which calls onItemRemoved only for units it removed; that deletes the unit and offers undo. Each
 * write is handed loader 0.
 */
package com.nortaria.worklog.munits;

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
import com.nortaria.worklog.database.MUnitTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;
import com.nortaria.worklog.nortaria.a.ListLoader;

import java.util.ArrayList;
import java.util.List;

public class MeasureUnitsFragment extends Fragment implements ItemPickListener,
        LoaderManager.LoaderCallbacks<List<MUnit>>, ItemChangeListener {

    /**
     * Set in onActivityCreated and null before that, so the loader callbacks check it.
     */
    private MUnitsAdapter adapter;

    public MeasureUnitsFragment() {

    }

    public static class MUnitsLoader extends ListLoader<List<MUnit>> {

        public MUnitsLoader(Context context) {
            super(context);
        }

        @Override
        protected List<MUnit> fetchData() {
            // No args, so every unit is loaded.
            return new MUnitTable().getAllRecords(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_munits, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is set up without an activity, or when the activity has no fab; in both cases no
        // loader starts either.
        if (getActivity() == null) return;
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), MUnitActivity.class);
                    startActivityForResult(intent, 1);
                }
            });

            // Views are looked up in the host activity, not in the layout from onCreateView.
            RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
            rv.setLayoutManager(llm);
            adapter = new MUnitsAdapter(this, getActivity(), this);
            rv.setAdapter(adapter);

            // Swipes toward the start edge are passed to the adapter, whose onItemSwiped runs the
            // delete check.
            SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
            ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
            touchHelper.attachToRecyclerView(rv);

            // Loader 0 is the one each add, update and delete below is given.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<MUnit>> onCreateLoader(int id, Bundle args) {
        return new MUnitsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MUnit>> loader, List<MUnit> data) {
        // Copied into a fresh list, since the adapter keeps it and removes swiped units from it
        // directly; the loader's own list is left as it was. Null becomes an empty list.
        ArrayList<MUnit> adapterData = new ArrayList<>();
        if (data != null) {
            for (MUnit row : data) {
                adapterData.add(row);
            }
        }
        if (adapter != null) adapter.setItems(adapterData);
    }

    @Override
    public void onLoaderReset(Loader<List<MUnit>> loader) {
        if (adapter != null) adapter.setItems(new ArrayList<MUnit>());
    }

    @Override
    public void onItemPicked(int position, long id, NamedEntity namedEntity) {
        // Rows hold MUnit objects; a null one is ignored.
        MUnit item = (MUnit) namedEntity;
        if (item == null) return;

        try {
            Intent intent = new Intent(getActivity(), MUnitActivity.class);
            // A non-zero id puts MUnitActivity in edit mode and fills its fields from name and
            // code.
            intent.putExtra("id", item.getId());
            intent.putExtra("name", item.getName());
            intent.putExtra("code", item.getCode());
            startActivityForResult(intent, 2);
        } catch (Exception ex) {
            Utils.logError("MUnitsFragment.OnClick", ex);
        }
    }

    @Override
    public void onItemRemoved(Object removedItem, long id) {
        // Only the id matters for the delete; name and code are blank placeholders. Undo in the
        // Snackbar adds the removed unit object back.
        new MUnitTable().deleteAsync(new MUnit("", "", id),
                getLoaderManager().getLoader(0));
        final Object item = removedItem;
        Snackbar.make((FloatingActionButton) getActivity().findViewById(R.id.fab),
                getString(R.string.m_unit) + " " + getString(R.string.deleted_fm), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MUnit munit = (MUnit)item;
                        new MUnitTable().addAsync(munit, getLoaderManager().getLoader(0));
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 adds a new unit, passed with id 0.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("name");
            String code = data.getStringExtra("code");
            new MUnitTable().addAsync(new MUnit(name, code, 0),
                    getLoaderManager().getLoader(0));
        }
        // Request 2 updates the unit whose id MUnitActivity sent back; a missing id reads as 0.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("name");
            long id = data.getLongExtra("id", 0);
            String code = data.getStringExtra("code");
            new MUnitTable().updateAsync(new MUnit(name, code, id),
                    getLoaderManager().getLoader(0));
        }
    }

}
