/*
 * Shows every stored item in a RecyclerView list and lets the user add, edit, swipe-delete or pick
 * one. ItemsLoader reads all records from ItemTable, and onLoadFinished copies them into the
 * adapter. Requests 1 and 2 start ItemActivity to create or edit an item, and onActivityResult
 * turns its reply into an insert or update. Each database call receives the loader with id 0,
 * started in onActivityCreated. In pick mode, set by the "pick" argument, a tap hands the item to
 * the hosting activity instead of opening the editor, and swipe-to-delete is not attached.
 */
package com.nortaria.worklog.items;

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
import com.nortaria.worklog.database.ItemTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

public class ItemListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Item>>, ItemChangeListener, ItemPickListener {

    /**
     * Stays null until onActivityCreated finds the fab, so the loader callbacks check it before
     * use.
     */
    private ItemAdapter adapter;
    /**
     * Set once in onActivityCreated from the "pick" argument and read by onItemPicked.
     */
    boolean pickMode = false;

    @Override
    public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
        // Uses the activity as the loader's context rather than the fragment.
        return new ItemsLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 1 comes from the fab and creates a new item, so the item id passed is 0;
            // missing extras default to duration true, PC work false and unit id 0.
            if (requestCode == 1) {
                String name = data.getStringExtra("name");
                boolean duration = data.getBooleanExtra("s_duration", true);
                boolean pcWork = data.getBooleanExtra("s_pcwork", false);
                long measureUnitId = data.getLongExtra("m_unit_id", 0);
                Item item = new Item(name, duration, pcWork, measureUnitId, 0);

                ItemTable itemTable = new ItemTable();
                // Loader 0 is the one started in onActivityCreated; a null is passed here if it
                // has not been created yet.
                itemTable.addAsync(item, getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                String name = data.getStringExtra("name");
                boolean duration = data.getBooleanExtra("s_duration", true);
                boolean pcWork = data.getBooleanExtra("s_pcwork", false);
                long m_unit_id = data.getLongExtra("m_unit_id", 0);
                long id = data.getLongExtra("id", 0);
                Item item = new Item(name, duration, pcWork, m_unit_id, id);

                ItemTable itemTable = new ItemTable();
                itemTable.updateAsync(item, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemPicked(int requestCode, long id, NamedEntity entity) {
        // The entity is cast before the null check, so a non-Item entity throws ClassCastException
        // here, outside the try block.
        Item item = (Item) entity;
        if (item != null) {
            try {
                if (pickMode) {
                    ((ItemPickListener)getActivity()).onItemPicked(requestCode, item.getId(), item);
                } else {
                    Intent intent = new Intent(getActivity(), ItemActivity.class);
                    // These extra keys must match the ones onActivityResult reads back for request
                    // code 2.
                    intent.putExtra("id", item.getId());
                    intent.putExtra("name", item.getName());
                    intent.putExtra("s_duration", item.getDuration());
                    intent.putExtra("s_pcwork", item.getPcWork());
                    intent.putExtra("m_unit_id", item.getUnitId());
                    startActivityForResult(intent, 2);
                }
            } catch (Exception e) {
                Utils.logError("ItemsFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Item>> loader) {
        if (adapter != null) {
            // Clears the list with an empty list instead of null, so the adapter never holds a
            // stale or null list.
            adapter.setItems(new ArrayList<Item>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
        // Copies the loader's list so the adapter gets its own ArrayList; a null result shows as
        // an empty list.
        ArrayList<Item> dataArrayList = new ArrayList<>();
        if (data != null) {
            for (Item i:data) {
                dataArrayList.add(i);
            }
        }
        if (adapter != null) {
            adapter.setItems(dataArrayList);
        }
    }

    // Deletes the swiped item and offers to restore it from the snackbar
    @Override
    public void onItemRemoved(final Object entity, long id) {
        ItemTable itemTable = new ItemTable();
        // Deletion needs only the id, so a placeholder Item with empty fields and that id is
        // built.
        itemTable.deleteAsync(new Item("", false, false, 0, id), getLoaderManager().getLoader(0));
        Snackbar.make((FloatingActionButton) getActivity().findViewById(R.id.fab),
                getString(R.string.item) + " " + getString(R.string.deleted), Snackbar.LENGTH_SHORT)
                .setAction(getString(R.string.undo),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ItemTable itemTable = new ItemTable();
                                // Undo re-inserts the original entity object captured when the
                                // swipe happened, with its original field values.
                                Item item = (Item)entity;
                                itemTable.addAsync(item, getLoaderManager().getLoader(0));
                            }
                        })
                .show();
    }

    public static class ItemsLoader extends ListLoader<List<Item>> {
        public ItemsLoader(Context context) {
            super(context);
        }

        @Override
        protected List<Item> fetchData() {
            ItemTable itemTable = new ItemTable();
            // Passes null to getAllRecords and returns its list as the loader result.
            return itemTable.getAllRecords(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            FloatingActionButton fab = getActivity().findViewById(R.id.fab);
            // All list setup, including the adapter and the loader start, happens only when the
            // activity has a fab; without one, the list stays empty.
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ItemActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
                Bundle args = getArguments();
                if (args != null) {
                    // A missing "pick" key reads as false, so the fragment stays in edit mode.
                    if (args.getBoolean("pick")) {
                        pickMode = true;
                    }
                }
                if (pickMode) {
                    Utils.setActivityTitleAndSubtitle(getActivity(), getString(R.string.items), getString(R.string.choose));
                }
                RecyclerView rv = getActivity().findViewById(R.id.rv);
                rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
                adapter = new ItemAdapter(this, getActivity(), this);
                rv.setAdapter(adapter);
                SwipeCallback simpleItemTouchCallback =
                        new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
                // Swiping is only enabled outside of pick mode
                if (!pickMode) {
                    itemTouchHelper.attachToRecyclerView(rv);
                }
                // Id 0 must match the getLoader(0) calls that pass this loader to the ItemTable
                // operations.
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }
}
