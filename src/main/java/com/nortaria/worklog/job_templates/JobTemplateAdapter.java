/*
 * Shows job templates in a swipeable RecyclerView list and handles taps and swipe-to-delete on its
 * rows. The list arrives through setTemplates, and each row is built by buildViewHolder and filled
 * by bindTemplate. A tap on a row's content hands the template at the row's current position to
 * the ItemPickListener. A swipe starts a DeleteTemplateTask that fetches a delete warning from
 * JobTemplateTable and then either removes the row and tells the ItemChangeListener, or restores
 * the list and shows the warning.
 */
package com.nortaria.worklog.job_templates;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.worklog.R;
import com.nortaria.worklog.database.JobTemplateTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

public class JobTemplateAdapter extends RecyclerView.Adapter
                              implements ItemMoveListener {

    /**
     * The list passed to setTemplates is kept by reference, not copied, so swipe deletions remove
     * entries from the caller's list. It is null until setTemplates is first called, and
     * getItemCount counts that as empty.
     */
    private List<JobTemplate> templates;
    private Activity activity;
    /**
     * Receives each row tap as (adapter position, 0, template).
     */
    private ItemPickListener listener;
    /**
     * Gets each row removed after a successful delete check, along with the template and its id,
     * so it can delete the stored data.
     */
    private final ItemChangeListener callback;


    /**
     * Holds the views of one template row. It fills SwipeViewHolder's actionContainer and
     * contentContainer from the layout, and the swipe-state callbacks below change how the content
     * looks.
     */
    public static class TemplateViewHolder extends SwipeViewHolder implements SwipeStateListener {

        /**
         * Kept only to check night mode when the row is selected.
         */
        private Activity activity;

        public TextView note;
        public TextView name;
        public TextView shiftType;
        public TextView colorBar;

        TemplateViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;

            name = (TextView) itemView.findViewById(R.id.name);
            shiftType = (TextView) itemView.findViewById(R.id.shift_type);
            note = (TextView) itemView.findViewById(R.id.item);
            colorBar = (TextView) itemView.findViewById(R.id.shift_type_color);

            actionContainer = (LinearLayout) itemView.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        /**
         * Opaque highlight while the row is selected: dark grey in night mode, light grey
         * otherwise.
         */
        @Override
        public void onItemSelected() {
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        /**
         * Restores the normal background and moves the content back to offset 0, so a swiped row
         * that is kept (for example when deletion is refused) is drawn in place again.
         */
        @Override
        public void onItemCleared() {
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0f);
        }
    }


    public JobTemplateAdapter(ItemChangeListener cb,
                              Activity activity, ItemPickListener listener){
        callback = cb;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Zero before setTemplates has been called, or after it was given null.
     */
    @Override
    public int getItemCount() {
        if (templates != null)
            return templates.size();
        else
            return 0;
    }

    /**
     * The view type is ignored, because every row uses the same layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return buildViewHolder(viewGroup, i);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates TemplateViewHolder instances.
        bindTemplate((TemplateViewHolder) viewHolder,i);


    }

    public TemplateViewHolder buildViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row view to itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.job_template_item, viewGroup, false);
        return new TemplateViewHolder(v, activity);
    }

    public void bindTemplate(TemplateViewHolder holder, int i) {
        // getComment() and getItemNames() must not be null, because isEmpty() is called on both.
        final JobTemplate tpl = templates.get(i);
        // Cleared when there is no project, because a recycled holder may still show an earlier
        // row's text.
        if(null != tpl.getProject())
            holder.shiftType.setText(tpl.getProject().getName());
        else
            holder.shiftType.setText("");

        if (null != tpl.getShiftType()) {
            // Follows the device's 12- or 24-hour time setting.
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(activity);
            String startTime = timeFormat.format( tpl.getShiftType().getStartTime() );
            // For example, shift type "Day" starting at 8:00 with comment "keys" gives "Day 8:00,
            // keys"; with an empty comment it gives "Day 8:00".
            holder.name.setText(tpl.getShiftType().getName() + " " + startTime
                                                + (tpl.getComment().isEmpty() ? "" : ", "+tpl.getComment()) );
            // The bar takes the time type's colour, or turns transparent so a recycled row keeps
            // no old colour.
            if(null != tpl.getShiftType().getTimeType()){
                holder.colorBar.setBackgroundColor(tpl.getShiftType().getTimeType().getColor());
            } else {
                holder.colorBar.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.name.setText("");
            holder.colorBar.setBackgroundColor(Color.TRANSPARENT);
        }

        // Hidden first so a recycled row never keeps earlier item names; shown only when this
        // template has some.
        holder.note.setVisibility(View.GONE);
        if (! tpl.getItemNames().isEmpty()) {
            holder.note.setText(tpl.getItemNames());
            holder.note.setVisibility(View.VISIBLE);
        }

        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than using the bound i, because removals shift rows
                // without rebinding them. NO_POSITION means the row is being removed or the data
                // was just replaced.
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                listener.onItemPicked(position, 0, templates.get(position));
            }
        });
    }

    public void setTemplates(List<JobTemplate> items) {
        this.templates = items;
        notifyDataSetChanged();
    }

    // -- swipe-related
    @Override
    public boolean onItemMove(int position, int position2) {
        // Returning false refuses every move, so rows cannot be reordered by dragging.
        return false;
    }

    @Override
    public void onItemSwiped(int position, int direction) {
        // The delete check runs off the main thread. The template is taken here, on the main
        // thread; a position out of range leaves it null.
        DeleteTemplateTask task = new DeleteTemplateTask();
        // For example, with three templates a swipe reported at position 3 leaves template null,
        // and the task then skips the database lookup.
        if (position >= 0 && position <= templates.size()-1) {
            task.template = templates.get(position);
        }
        // execute runs doInBackground on a worker thread and delivers its result to onPostExecute
        // on the main thread.
        task.execute(new Integer[]{position});

    }


    /**
     * doInBackground only asks for a delete error about the swiped template. The list is changed
     * only in onPostExecute, on the main thread.
     */
    private class DeleteTemplateTask extends AsyncTask {

        // The swiped template, set in onItemSwiped; null when its position was out of range.
        private JobTemplate template;

        /**
         * Runs on the worker thread. It returns null when there is no template or JobTemplateTable
         * gives no warning; otherwise it returns the warning text.
         */
        protected String deleteTemplate(Integer... position) {
            String res = null;

            // Without a template the lookup is skipped.
            if (this.template != null) {
                // Taken from the template captured on the main thread, so the shared list is not
                // read here.
                long id = template.getId();
                JobTemplateTable table = new JobTemplateTable();

                res = table.getDeleteWarning(id);
            }

            return res;
        }

        protected void onDeleteResult(String result) {
            super.onPostExecute(result);
            // A null result means deletion is allowed: remove the row at the template's current
            // index (other removals may have shifted it), notify that single position, then let
            // the callback delete the database rows. A template no longer in the list (none, or
            // the list was replaced) is left alone. Otherwise a full refresh brings the swiped row
            // back and the reason is shown.
            if (null == result) {
                int position = templates.indexOf(this.template);
                if (position >= 0) {
                    JobTemplate deletedItem = templates.remove(position);
                    notifyItemRemoved(position);
                    callback.onItemRemoved(deletedItem, deletedItem.getId());
                }
            } else {
                notifyDataSetChanged();
                // The dialog has an empty title and shows the unable-delete text followed by the
                // warning.
                Utils.showSimpleDialog(activity, "", activity.getString(R.string.unable_delete) + " " + result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because onItemSwiped always executes the task with an Integer[].
            return deleteTemplate((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground only returns deleteTemplate's String or null, so this cast holds.
            onDeleteResult((String)o);
        }
    }

    /**
     * Nothing to do after a drag, since every move is refused.
     */
    @Override
    public void onDragFinished() {

    }
}
