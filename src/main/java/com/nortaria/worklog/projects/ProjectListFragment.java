/*
 * Lists projects in a RecyclerView fed by loader 0, whose ProjectsLoader reads the rows through
 * ProjectTable. The activity's FAB opens ProjectAActivity with request code 1 to add a project,
 * and a row tap opens it with code 2 to edit. onActivityResult then writes the returned name and
 * color through ProjectTable's async add or update, passing loader 0. With the "pick" argument
 * true, a tap hands the project to the hosting activity instead, and swiping is not attached. A
 * swipe removal reaches onItemRemoved, which deletes the row and offers an undo snackbar.
 */
package com.nortaria.worklog.projects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.worklog.R;
import com.nortaria.worklog.database.ProjectTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

public class ProjectListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Project>>, ItemChangeListener, ItemPickListener {
    private ProjectsAdapter adapter;
    /**
     * Filled from getArguments in onActivityCreated; null when the fragment was given none.
     */
    Bundle arguments = null;
    /**
     * Becomes true only when the arguments hold "pick" set to true. It decides both the tap
     * behaviour and whether swiping is attached.
     */
    boolean pickMode = false;

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     */
    @Override
    public Loader<List<Project>> onCreateLoader(int id, Bundle args) {
        // args is the empty Bundle passed to initLoader in onActivityCreated.
        return new ProjectsLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle onSave) {
        return inflater.inflate(R.layout.fragment_projects_a, container,
                false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Code 1 adds a new project and code 2 updates
        // the one with the returned _id.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String projectName = data.getStringExtra("name");
                int color = data.getIntExtra("color", 0);
                ProjectTable pTable = new ProjectTable();
                // Id 0 matches the _id that ProjectAActivity returns for a new project.
                pTable.addAsync(new Project(projectName, color, 0), getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                // Falls back to 0 if the result has no _id.
                long projectId = data.getLongExtra("_id", 0);
                String projectName = data.getStringExtra("name");
                int color = data.getIntExtra("color", 0);
                ProjectTable pTable = new ProjectTable();
                pTable.updateAsync(new Project(projectName, color, projectId), getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemPicked(int position, long id, NamedEntity item) {

        // The cast relies on ProjectsAdapter handing over only Project items.
        Project pickedProject = (Project) item;
        if (pickedProject != null) {
            try {

                if (pickMode) {
                    // return the picked project to the hosting activity
                    ((ItemPickListener) getActivity()).onItemPicked(position, pickedProject.getId(), pickedProject);
                } else {
                    // going to edit
                    Intent intent = new Intent(getActivity(), ProjectAActivity.class);
                    intent.putExtra("_id", pickedProject.getId());
                    intent.putExtra("projectName", pickedProject.getName());
                    intent.putExtra("color", pickedProject.getColor());
                    // Request code 2 marks an edit in onActivityResult.
                    startActivityForResult(intent, 2);
                }
            } catch (Exception e) {
                // Any exception is logged and the tap is dropped. That includes a
                // ClassCastException when the host activity does not implement ItemPickListener.
                Utils.logError("ProjectAFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Project>> loader) {
        if (adapter != null) {
            // Clears the rows so the adapter no longer shows data from a reset loader.
            adapter.setItems(new ArrayList<Project>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Project>> loader, List<Project> data) {
        // The empty-state views live in the activity layout. When ll_empty is not found, nothing
        // here runs, including the adapter update.
        LinearLayout ll_empty = (LinearLayout) getActivity().findViewById(R.id.empty_state_common);
        if (ll_empty != null) {
            if (data == null || data.size() == 0) {
                ProjectTable ptable = new ProjectTable();
                long totalCount = ptable.getCount();
                // An empty result shows the hint only if the table's total count is also 0.
                // Otherwise the empty state is left as it was.
                if (totalCount == 0) {
                    TextView tv_empty = (TextView) getActivity().findViewById(R.id.empty_state_text);
                    tv_empty.setText(getString(R.string.hint_projects));
                    ll_empty.setVisibility(View.VISIBLE);
                }
            } else {
                ll_empty.setVisibility(View.GONE);
            }
            // The adapter gets its own copy, because swipe deletes remove items from the adapter's
            // list and must not change the list the loader delivered.
            ArrayList<Project> copy = new ArrayList<Project>();
            if (data != null) {
                for (Project entry : data) {
                    copy.add(entry);
                }
            }
            if (adapter != null) {
                adapter.setItems(copy);
            }
        }
    }

    @Override
    public void onItemRemoved(final Object item, long id) {
        // deleting from DB
        ProjectTable pTable = new ProjectTable();
        // The delete is built from a Project holding only the swiped id, with an empty name and
        // color 0.
        Project delProject = new Project("", 0, id);
        pTable.deleteAsync(delProject, getLoaderManager().getLoader(0));

        // The snackbar is anchored on the activity's FAB. Undo passes the original swiped Project,
        // with its name, color and id, back to addAsync.
        Snackbar mSnackBar = Snackbar
                .make((FloatingActionButton)getActivity().findViewById(R.id.fab), getString(R.string.project) + " " + getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Project myDelProject = (Project) item;
                        ProjectTable pTable = new ProjectTable();
                        pTable.addAsync(myDelProject, getLoaderManager().getLoader(0));
                    }
                });
        mSnackBar.show();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        arguments = getArguments();

        if (getActivity() != null) {
            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // create dialog for new item
                        Intent intent = new Intent(getActivity(), ProjectAActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });

                // Pick mode is read before the adapter and swipe helper are set up, so it decides
                // whether swiping is attached below.
                if (arguments != null && arguments.getBoolean("pick")) {
                    pickMode = true;
                }
                if (pickMode) {
                    Utils.setActivityTitleAndSubtitle(getActivity(), getString(R.string.projects), getString(R.string.choose));
                }
                RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
                rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
                // The fragment is both the removal listener and the tap callback.
                adapter = new ProjectsAdapter(this, getActivity(), this);

                rv.setAdapter(adapter);

                SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
                ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
                // no swiping on pick mode
                if (!pickMode) {
                    touchHelper.attachToRecyclerView(rv);
                }

                Bundle args = new Bundle();

                // Loader id 0 matches the getLoader(0) used by every write in this fragment.
                getLoaderManager().initLoader(0, args, this);
            }
        }
    }

    /**
     * Being a static nested class, the loader keeps no reference to the fragment. It stores only
     * the context and args from onCreateLoader.
     */
    public static class ProjectsLoader extends ListLoader<List<Project>> {

        private Bundle args;

        public ProjectsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<Project> fetchData() {
            ProjectTable projectTable = new ProjectTable();
            return projectTable.getAllRecords(args);
        }
    }
}
