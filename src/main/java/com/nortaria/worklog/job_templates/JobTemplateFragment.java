/*
 * Lists one employer's job templates and lets the user create, edit, pick and swipe-delete them,
 * keeping the list in step with the database. onActivityCreated reads the fragment arguments,
 * wires the add button, adapter and swipe helper, then starts loader 0, whose results are copied
 * into the adapter. A tap comes back through onItemPicked: in pick mode it goes to the host
 * activity, otherwise it opens JobTemplateActivity for editing (request 2), while the add button
 * opens that activity with request 1. onActivityResult writes the returned template through
 * JobTemplateTable, and onItemRemoved deletes a swiped template's item links and then the
 * template, handing loader 0 to each call.
 */
package com.nortaria.worklog.job_templates;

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
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

public class JobTemplateFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<JobTemplate>>, ItemChangeListener, ItemPickListener {

    private JobTemplateAdapter adapter;
    /**
     * Set from the "pick" argument. When true, a tap returns the template to the host activity
     * instead of opening the editor.
     */
    boolean pickMode = false;

    @Override
    public Loader<List<JobTemplate>> onCreateLoader(int id, Bundle args)
    {
        return new JobTemplateLoader(getActivity(), args);
    }

    /**
     * Fetches templates with JobTemplateTable.getAllRecords, passing the Bundle given to
     * restartLoader, which holds only employerId.
     */
    public static class JobTemplateLoader extends ListLoader<List<JobTemplate>> {

        Bundle args;
        public JobTemplateLoader(Context ctx, Bundle args)
        {
            super(ctx);
            this.args = args;
        }

        @Override
        protected List<JobTemplate> fetchData() {
            return new JobTemplateTable().getAllRecords(args);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<JobTemplate>> loader) {
        // An empty list rather than null, so the adapter stops showing the old loader's templates.
        if(adapter != null)
            adapter.setTemplates(new ArrayList<JobTemplate>());
    }

    @Override
    public void onLoadFinished(Loader<List<JobTemplate>> loader, List<JobTemplate> templates) {
        // A fresh copy, because the adapter removes swiped rows from the list it is given; the
        // loader's own list stays unchanged. A null result gives an empty list.
        ArrayList<JobTemplate> ents = new ArrayList<JobTemplate>();
        if(templates != null)
            for (JobTemplate template : templates) {
                ents.add(template);
            }
        // The adapter is null until onActivityCreated has run.
        if(adapter != null)
            adapter.setTemplates(ents);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle saved)
    {
        return inf.inflate(R.layout.fragment_job_template, container, false);
    }

    @Override
    public void onActivityResult(final int requestId, int result_code, Intent data)
    {
        super.onActivityResult(requestId, result_code, data);
        // Any result other than RESULT_OK is handled as a cancel.
        if(result_code == Activity.RESULT_OK) {
            // Request 1 comes from the add button and request 2 from editing. Both rebuild a
            // JobTemplate from the returned extras, using 0 for any missing id.
            if (requestId == 1) {
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                String comment = data.getStringExtra("comment");

                JobTemplateTable table = new JobTemplateTable();
                table.addAsync(new JobTemplate(employerId, shiftTypeId, projectId, comment, id), getLoaderManager().getLoader(0));
            } else if (requestId == 2) {
                long id = data.getLongExtra("id", 0);
                long employerId = data.getLongExtra("employerId", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                String comment = data.getStringExtra("comment");

                JobTemplateTable table = new JobTemplateTable();
                table.updateAsync(new JobTemplate(employerId, shiftTypeId, projectId, comment, id), getLoaderManager().getLoader(0));
            }
        }else {
            // Only a cancelled create is handled; a cancelled edit changes nothing.
            if (requestId == 1) {
                JobTemplateTable table = new JobTemplateTable();
                // create empty template
                long id = table.add(new JobTemplate(0,0,0,"",0));
                // The id returned by add is used to delete that template again, and then to delete
                // the item links stored under that id.
                table.delete(new JobTemplate(0,0,0,"",id));
                StItemTable stItemTable = new StItemTable();
                stItemTable.deleteForTemplateAsync(id, getLoaderManager().getLoader(0));
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle saved_data)
    {
        super.onActivityCreated(saved_data);

        // Default title; pick mode replaces it just below.
        Utils.setActivityTitleAndSubtitle(getActivity(), getString(R.string.job_templates),"");

        final Bundle args = getArguments();

        if(args != null) {
            // getBoolean gives false when "pick" is absent, so pickMode stays false.
            if(args.getBoolean("pick")) {
                pickMode = true;
            }
        }
        if(pickMode){
            String employerName = args.getString("employerName");
            // Pick mode shows the employer name as the title and the templates-choose text as the
            // subtitle. args is non-null here, because pickMode can only be true when it was set.
            Utils.setActivityTitleAndSubtitle(getActivity(), employerName,getString(R.string.job_templates)+" - " + getString(R.string.choose));
        }

        FloatingActionButton fabAdd = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent_create = new Intent(getActivity(), JobTemplateActivity.class);
                // The new template takes its employer from the fragment arguments; the result
                // returns as request 1.
                intent_create.putExtra("employerId", args.getLong("employerId"));
                intent_create.putExtra("employerName", args.getString("employerName"));
                startActivityForResult(intent_create, 1);
            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        // The fragment serves as both the removal callback and the tap listener.
        adapter = new JobTemplateAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        SwipeCallback swipeCallback = new SwipeCallback(adapter,false,true, ItemTouchHelper.START);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(rv);

        // Built after the adapter is set, so onLoadFinished finds it; only employerId goes to the
        // loader.
        Bundle loader_data = new Bundle();
        loader_data.putLong("employerId", args.getLong("employerId"));
        // restartLoader drops any earlier loader 0 and its data, so the list is read again each
        // time the activity is created.
        getLoaderManager().restartLoader(0, loader_data, this);
    }

    @Override
    public void onItemPicked(int id, long optional_id, NamedEntity ent) {

        // id is the row's adapter position, as passed by the adapter's click handler.
        JobTemplate tpl = (JobTemplate) ent;
        if (tpl != null)
            try {
                // In pick mode the host activity must implement ItemPickListener; otherwise the
                // cast throws and the catch below logs the error.
                if (pickMode){
                    ((ItemPickListener)getActivity()).onItemPicked(id, tpl.getId(), tpl);
                } else {
                    // The editor receives every field of the template, and its result returns as
                    // request 2.
                    Intent intent_edit = new Intent(getActivity(), JobTemplateActivity.class);
                    intent_edit.putExtra("id", tpl.getId());
                    intent_edit.putExtra("employerId", tpl.getEmployerId());
                    intent_edit.putExtra("shiftTypeId", tpl.getShiftTypeId());
                    intent_edit.putExtra("projectId", tpl.getProjectId());
                    intent_edit.putExtra("comment", tpl.getComment());
                    startActivityForResult(intent_edit, 2);
                }
            } catch (Exception ex) {
                Utils.logError("JobTemplateFragment.OnClick", ex);
            }
    }

    @Override
    public void onItemRemoved(Object res_data, long deleted_ent_id)
    {
        // Item links are deleted first, then the template; the adapter has already removed the row
        // by this point. Both calls are asynchronous and receive loader 0.
        StItemTable stItemTable = new StItemTable();
        stItemTable.deleteForTemplateAsync(deleted_ent_id, getLoaderManager().getLoader(0));

        JobTemplateTable table = new JobTemplateTable();
        // The template is rebuilt from its id alone, with the other fields set to zero or empty.
        table.deleteAsync(new JobTemplate(0,0,0,"",deleted_ent_id), getLoaderManager().getLoader(0));
    }
}
