package com.nortaria.worklog.time_types;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.worklog.R;
import com.nortaria.worklog.database.TimeTypeTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists time types in one of two modes. By default, tapping a row opens the editor. When the
 * arguments carry "pick" = true, tapping a row hands the chosen item back instead.
 */
public class TimeTypesFragment extends android.support.v4.app.Fragment implements
        android.support.v4.app.LoaderManager.LoaderCallbacks<List<TimeType>>, ItemChangeListener, ItemPickListener {
    /**
     * Set to true only in onActivityCreated, from the "pick" argument, and never reset afterwards.
     */
    boolean pickMode = false;
    private TimeTypeAdapter adapter;

    /**
     * A custom Loader that loads all of the time types.
     */
    public static class TimeTypeLoader extends ListLoader<List<TimeType>> {

        /**
         * Constructor.
         *
         * @param context The context.
         */
        public TimeTypeLoader(Context context) {
            super(context);
        }

        @Override
        protected List<TimeType> fetchData() {
            return new TimeTypeTable().getAll(null);
        }
    }

    @Override
    public Loader<List<TimeType>> onCreateLoader(int id, Bundle args) {
        return new TimeTypeLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_types, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            String name, code;
            int color;
            long id;

            // Request code 1 comes from the floating action button (new item) and 2 from tapping a
            // row (edit). These must match the codes passed to startActivityForResult below.
            if (requestCode == 1) {
                // New item
                name = data.getStringExtra("name");
                // A result without "color" stores 0.
                color = data.getIntExtra("color", 0);
                code = data.getStringExtra("code");

                // A new item is built with id 0; the edit branch below uses the id returned by the
                // editor.
                TimeType item = new TimeType(name, code, color, 0);
                // Passes getLoaderManager().getLoader(0), using the same id 0 that starts the loader in onActivityCreated.
                new TimeTypeTable().addAsync(item, getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                // Edit time type
                name = data.getStringExtra("name");
                color = data.getIntExtra("color", 0);
                code = data.getStringExtra("code");
                // A result without "id" gives 0, so the update is sent with id 0.
                id = data.getLongExtra("id", 0);

                TimeType item = new TimeType(name, code, color, id);
                new TimeTypeTable().updateAsync(item, getLoaderManager().getLoader(0));
            }
        }
    }


    @Override
    public void onItemPicked(int position, long id, NamedEntity item) {
        TimeType timeType = (TimeType) item;
        // A null item is ignored. The cast above runs before this check and outside the try.
        if (timeType != null) {
            try {
                if (pickMode) { // Pick mode.
                    // Pass the time type back to the hosting activity.
                    ((ItemPickListener) getActivity()).onItemPicked(position, timeType.getId(), timeType);
                } else {
                    // Edit time type.
                    Intent intent = new Intent(getActivity(), TimeTypeActivity.class);
                    // These keys must match what TimeTypeActivity reads and what onActivityResult
                    // reads back for request code 2.
                    intent.putExtra("id", timeType.getId());
                    intent.putExtra("name", timeType.getName());
                    intent.putExtra("code", timeType.getCode());
                    intent.putExtra("color", timeType.getColor());

                    startActivityForResult(intent, 2); // Use startActivityForResult to return NEW data back to the current activity.
                }
            } catch (Exception ex) {
                Utils.logError("TimeTypesFragment.OnClick", ex);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TimeType>> loader) {
        if (adapter != null) {
            adapter.setTimeTypes(new ArrayList<TimeType>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<TimeType>> loader, List<TimeType> data) {
        // Copies into a new list; null data leaves the list empty.
        ArrayList<TimeType> copy = new ArrayList<TimeType>();

        if (data != null) {
            for (TimeType item : data) {
                copy.add(item);
            }
        }

        // Without an adapter (getActivity() or the fab missing in onActivityCreated), the loaded data is dropped.
        if (adapter != null) {
            adapter.setTimeTypes(copy);
        }
    }

    @Override
    public void onItemRemoved(final Object item, long key) {
        // The row is deleted at once; only the key comes from the swipe, and the other fields are
        // blank. Undo does not cancel the delete: it re-adds the original object.
        new TimeTypeTable().deleteAsync(new TimeType("", "", 0, key), getLoaderManager().getLoader(0));
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        Snackbar.make(fab, getString(R.string.time_type) + " " + getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // item is the object handed to onItemRemoved, and it must be a TimeType
                        // for undo to work.
                        TimeType timeType = (TimeType) item;
                        new TimeTypeTable().addAsync(timeType, getLoaderManager().getLoader(0));
                    }
                }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        if (context != null) {
            // The button, list, swipe handling and loader are set up only when both getActivity() and the
            // fab exist.
            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), TimeTypeActivity.class);
                        startActivityForResult(intent, 1); // Use startActivityForResult to return NEW data back to the current activity.
                    }
                });

                Bundle bundle = getArguments();
                // Missing arguments, or a missing "pick" key, leave browse mode on.
                if (bundle != null && bundle.getBoolean("pick")) {
                    pickMode = true;
                }

                if (pickMode) {
                    Utils.setActivityTitleAndSubtitle(getActivity(), getString(R.string.time_types), getString(R.string.choose));
                }

                RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                recyclerView.setLayoutManager(mLayoutManager);
                adapter = new TimeTypeAdapter(this, getActivity(), this);
                recyclerView.setAdapter(adapter);

                // Swipes are handled toward the start edge only.
                SwipeCallback swipeHandler = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);

                new ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView);

                // Initialize the loader and set the data
                // after the data is finished being loaded in the background.
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }
}
