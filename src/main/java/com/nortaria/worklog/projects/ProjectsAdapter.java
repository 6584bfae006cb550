/*
 * Shows projects as rows with a name and a color swatch. Row taps go to the ItemPickListener, and
 * swipes start a check before anything is removed. A swipe runs a DeleteTask: ProjectTable's
 * delete warning is computed in doInBackground. Back on the main thread, a null warning removes
 * the project and reports it to the ItemChangeListener, while any warning redraws all rows and
 * shows the reason in a dialog. items is null until setItems is called, and the adapter counts
 * that as no rows.
 */
package com.nortaria.worklog.projects;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.worklog.R;
import com.nortaria.worklog.database.ProjectTable;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

public class ProjectsAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    private Activity activity;
    private final ItemChangeListener listener;
    private ItemPickListener callback;
    private List<Project> items;

    public ProjectsAdapter(ItemChangeListener listener, Activity activity, ItemPickListener callback) {
        this.listener = listener;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        // Gives 0 rows while items is still null, before the first setItems.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because createHolder builds only ProjectViewHolder.
        bindItem((ProjectViewHolder) holder, position);
    }

    public void bindItem(final ProjectViewHolder holder, int position) {
        Project project = items.get(position);
        holder.nameView.setText(project.getName());
        final int projectColor = project.getColor();
        holder.colorView.setBackgroundColor(projectColor);

        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's position at click time, not the bound one, so rows shifted by
                // earlier removals still report the right project. NO_POSITION, for a row being
                // removed, is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The id is always passed as 0, so receivers take the id from the item.
                callback.onItemPicked(position, 0, items.get(position));
            }
        });
    }

    public void setItems(List<Project> projects) {
        // The list is kept by reference. Swipe deletes remove from this same list.
        this.items = projects;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // nothing to do
        return false;
    }

    @Override
    public void onItemSwiped(int position, int direction) {
        DeleteTask dTask = new DeleteTask();
        // The project is taken now, on the main thread. An out-of-range position leaves it null,
        // and the task then checks and removes nothing.
        if (position >= 0 && position < items.size()) {
            dTask.project = items.get(position);
        }
        dTask.execute(position);
    }

    public ProjectViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.project_item, parent, false);
        return new ProjectViewHolder(view, activity);
    }

    @Override
    public void onDragFinished() {
        // nothing to do
    }

    public static class ProjectViewHolder extends SwipeViewHolder implements SwipeStateListener {
        public TextView nameView;
        public TextView colorView;
        private Activity activity;

        /**
         * Fills the two containers inherited from SwipeViewHolder along with the name and color
         * views.
         */
        ProjectViewHolder(View view, Activity activity) {
            super(view);
            this.activity = activity;
            nameView = (TextView) view.findViewById(R.id.name);
            colorView = (TextView) view.findViewById(R.id.project_color);
            actionContainer = (LinearLayout) view.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) view.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // The highlight is dark grey in night mode and light grey otherwise.
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(0xFF, 40, 40, 40));
            } else {
                contentContainer.setBackgroundColor(Color.argb(0xFF, 245, 245, 245));
            }
        }

        @Override
        public void onItemCleared() {
            // Restores the normal background and moves the content back to offset 0.
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0);
        }
    }

    /**
     * The database check runs in doInBackground. A null warning means the project may be deleted.
     * Otherwise the warning is shown as the reason it cannot be.
     */
    private class DeleteTask extends AsyncTask<Integer, Void, String> {
        /**
         * The swiped project, taken on the main thread when the task is made; null when the swipe
         * gave no row, and then nothing is checked or removed.
         */
        private Project project;

        /**
         * Runs in doInBackground. When project is null it returns null without querying.
         */
        protected String getDeleteWarning(Integer... params) {
            String warning = null;
            if (project != null) {
                long id = project.getId();
                ProjectTable ptable = new ProjectTable();
                warning = ptable.getDeleteWarning(id);
            }
            return warning;
        }

        protected void onDeleteResult(String warning) {
            super.onPostExecute(warning);
            if (warning == null) {
                // delete, at the project's current index; one no longer listed is left alone
                int position = items.indexOf(project);
                if (position >= 0) {
                    items.remove(position);
                    notifyItemRemoved(position);
                    // ProjectListFragment handles this by deleting the row from the table and
                    // offering undo.
                    listener.onItemRemoved(project, project.getId());
                }
            } else {
                // Redraws every row so the swiped row shows again, then shows unable_delete
                // followed by the warning.
                notifyDataSetChanged();
                Utils.showSimpleDialog(activity, "", activity.getString(R.string.unable_delete) + " " + warning);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            return getDeleteWarning(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onDeleteResult(s);
        }
    }
}
