/*
 * Lists the items linked to one job template, lets the user add items chosen in PickActivity, and
 * lets them swipe links away. onActivityCreated first makes sure the arguments hold a template id,
 * taking a new one from JobTemplateTable when it is 0. It then wires the add button, adapter and
 * swipe helper, and starts loader 0 with that id as "stId". Picked items come back in
 * onActivityResult and are stored as new TemplateItem links, while onItemRemoved deletes a swiped
 * link by its id; both hand loader 0 to StItemTable.
 */
package com.nortaria.worklog.job_templates.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.nortaria.worklog.database.JobTemplateTable;
import com.nortaria.worklog.database.StItemTable;
import com.nortaria.worklog.job_templates.JobTemplate;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

public class ItemFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<List<TemplateItem>>, ItemChangeListener, ItemPickListener {

    private ItemAdapter adapter;
    /**
     * The fragment arguments, kept so the button handler and onActivityResult can read them.
     * onActivityCreated may write a new template id into them.
     */
    Bundle arguments = null;

    @Override
    public Loader<List<TemplateItem>> onCreateLoader(int id, Bundle args)
    {
        return new ItemLoader(getActivity(), args);
    }

    /**
     * Fetches the template's item links with StItemTable.getAll, using the Bundle given to
     * initLoader, which holds stId and employerId.
     */
    public static class ItemLoader extends ListLoader<List<TemplateItem>> {

        private Bundle args;

        public ItemLoader(Context ctx, Bundle args)
        {
            super(ctx);
            this.args = args;
        }

        @Override
        protected List<TemplateItem> fetchData() {
            StItemTable itmTable = new StItemTable();
            return itmTable.getAll(args);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TemplateItem>>
                          loader)
    {
        if (adapter != null)
            adapter.setItems(new ArrayList<TemplateItem>());
    }

    @Override
    public void onLoadFinished(Loader<List<TemplateItem>>
                          loader, List<TemplateItem> items)
    {

        // A fresh copy, because the adapter removes swiped rows from its list; a null result gives
        // an empty list.
        ArrayList<TemplateItem> ents = new ArrayList<>();
        if(items != null)
            for (TemplateItem e : items) {
                ents.add(e);
            }

        // Null until onActivityCreated creates the adapter.
        if (adapter != null)
            adapter.setItems(ents);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle saved)
    {
        return inf.inflate(R.layout.fragment_st_item, container, false);
    }

    @Override
    public void onActivityResult(final int requestId, int result_code, Intent data)
    {
        super.onActivityResult(requestId, result_code, data);
        if(result_code == Activity.RESULT_OK) {
            // Request 3 comes from the add button; the picked item's id is linked to the template
            // id held in arguments.
            if (requestId == 3) {
                // associate result with an existing template
                if (null != arguments) {
                    long template_id = arguments.getLong("id", 0);
                    long item_id = data.getLongExtra("id", 0);

                    StItemTable table = new StItemTable();
                    // A link id of 0 marks a link that is not stored yet.
                    table.addAsync(new TemplateItem(template_id, item_id, 0), getLoaderManager().getLoader(0));
                }
            }
        }
    }


    /**
     * Taps on linked items do nothing here.
     */
    @Override
    public void onItemPicked(int id, long optional_id, NamedEntity ent)
    {

    }

    @Override
    public void onActivityCreated(Bundle saved_data)
    {
        super.onActivityCreated(saved_data);

        arguments = getArguments();
        if (null != arguments) {

            // getLong gives 0 when "id" is absent, so a missing id also takes this path.
            if (arguments.getLong("id") == 0) {
                JobTemplateTable table = new JobTemplateTable();
                // create empty template
                long id = table.add(new JobTemplate(0,0,0,"",0));
                table.delete(new JobTemplate(0,0,0,"",id));
                // Written back so the loader and any items added later use the same template id.
                // For example, if add returns 12, the loader gets stId 12 and picked items are
                // linked to template 12.
                arguments.putLong("id", id);
            }
        }

        FloatingActionButton fabAdd = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent_create = new Intent(getActivity(), PickActivity.class);
                intent_create.putExtra("fragment_type", 4);
                intent_create.putExtra("employerId", arguments.getLong("employerId"));
                intent_create.putExtra("employerName", arguments.getString("employerName"));
                // The picked item returns as request 3.
                startActivityForResult(intent_create, 3);
            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        adapter = new ItemAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        SwipeCallback swipeCallback = new SwipeCallback(adapter, false,true, ItemTouchHelper.START);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(rv);

        Bundle loader_data = new Bundle();
        loader_data.putLong("stId", arguments.getLong("id"));
        loader_data.putLong("employerId", arguments.getLong("employerId"));
        // initLoader reuses an existing loader 0 and its earlier data instead of restarting it.
        getLoaderManager().initLoader(0, loader_data, this);
    }

    @Override
    public void onItemRemoved(Object res_data, long deleted_ent_id)
    {
        StItemTable table = new StItemTable();
        // The link is rebuilt from its id alone; the adapter has already removed the row.
        table.deleteAsync(new TemplateItem(0,0,deleted_ent_id), getLoaderManager().getLoader(0));
    }
}
