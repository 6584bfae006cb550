/*
 * Binds time types to rows showing the name, a color swatch and the code, and sends row taps to an
 * ItemPickListener. The list arrives through setTimeTypes and is changed in place when a delete
 * goes ahead. A swipe builds a DeleteTimeTypeTask, which asks TimeTypeTable for a usage
 * description off the main thread. With no description the row is removed and the
 * ItemChangeListener is told. Otherwise all rows are redrawn and a dialog explains why the delete
 * was refused.
 */
package com.nortaria.worklog.time_types;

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
import com.nortaria.worklog.database.TimeTypeTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

public class TimeTypeAdapter extends RecyclerView.Adapter<TimeTypeAdapter.TimeTypeViewHolder> implements ItemMoveListener  {

    /**
     * Null until setTimeTypes is called, and counted as zero rows while null. The delete task
     * removes from this same list, so it must be mutable.
     */
    private List<TimeType>  timeTypes;
    /**
     * Told of each removal, with the removed item and its id.
     */
    private final ItemChangeListener deleteListener;
    /**
     * Receives the tapped time type; the id argument passed from here is always 0.
     */
    private ItemPickListener clickListener;

    /**
     * Source of strings and the night-mode check, and the owner of the dialog.
     */
    private Activity activity;

    public TimeTypeAdapter(ItemChangeListener deleteListener, Activity activity, ItemPickListener clickListener) {
        this.deleteListener = deleteListener;
        this.activity = activity;
        this.clickListener = clickListener;
    }


    @Override
    public int getItemCount() {
        return timeTypes != null ? timeTypes.size() : 0;
    }

    @Override
    public TimeTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_type_item, parent, false);
        return new TimeTypeViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(final TimeTypeViewHolder holder, int position) {
        final TimeType timeType = timeTypes.get(position);
        holder.nameView.setText(timeType.getName());
        // Color and code are set on every bind, so a recycled row never keeps the previous row's
        // values.
        holder.colorView.setBackgroundColor(timeType.getColor());
        holder.codeView.setText(timeType.getCode());
        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens; NO_POSITION, given while the row is
                // being removed, is skipped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                clickListener.onItemPicked(position, 0, timeTypes.get(position));
            }
        });
    }

    public void setTimeTypes(List<TimeType> timeTypes) {
        // Kept by reference, with no copy, and every row is rebound.
        this.timeTypes = timeTypes;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // moving items is not supported
        return false;
    }

    @Override
    public void onItemSwiped(int fromPosition, int direction) {
        // Treated as a delete request for the row at fromPosition. direction is ignored.
        DeleteTimeTypeTask checkTask = new DeleteTimeTypeTask();
        // An out-of-range position leaves timeType null, so no lookup runs and no row matches
        // afterwards.
        if (fromPosition >= 0 && fromPosition < timeTypes.size()) {
            checkTask.timeType = timeTypes.get(fromPosition);
        }
        // doInBackground does not read this position; the item captured above decides what is
        // checked.
        checkTask.execute(fromPosition);
    }

    @Override
    public void onDragFinished() {
    }

    /**
     * Holds one row's views and also fills the SwipeViewHolder fields actionContainer and
     * contentContainer.
     */
    public static class TimeTypeViewHolder extends SwipeViewHolder implements SwipeStateListener {

        private Activity activity;

        public TextView nameView;
        public TextView colorView;
        public TextView codeView;

        TimeTypeViewHolder(View view, Activity activity) {
            super(view);
            this.activity = activity;
            nameView = (TextView) view.findViewById(R.id.name);
            colorView = (TextView) view.findViewById(R.id.time_color);
            codeView = (TextView) view.findViewById(R.id.code);
            actionContainer = (LinearLayout) view.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) view.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Opaque dark grey (40, 40, 40) in night mode, light grey (245, 245, 245) otherwise.
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemCleared() {
            // Restores the normal background and resets the slide offset to 0.
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0);
        }
    }

    /**
     * An inner class, so onPostExecute can change the adapter's list and call its notify methods
     * on the main thread.
     */
    private class DeleteTimeTypeTask extends AsyncTask<Integer, Void, String> {

        /**
         * The swiped time type, taken on the main thread when the task is made; null when the
         * swipe gave no row.
         */
        private TimeType timeType;

        @Override
        protected String doInBackground(Integer... args) {
            String warning = null;
            if (timeType != null) {
                long timeTypeId = timeType.getId();
                // Null from the table lets the delete go ahead; any text blocks it and is shown to
                // the user.
                warning = new TimeTypeTable().getUsageDescription(timeTypeId);
            }
            return warning;
        }

        @Override
        protected void onPostExecute(String warning) {
            super.onPostExecute(warning);
            // No usage description means the time type can go. It is removed locally first, at
            // its current index, and then the listener gets the removed item and its id. A time
            // type no longer listed is left alone.
            if (warning == null ) {
                int position = timeTypes.indexOf(timeType);
                if (position >= 0) {
                    TimeType deletedTimeType = timeTypes.remove(position);
                    notifyItemRemoved(position);
                    deleteListener.onItemRemoved(deletedTimeType, deletedTimeType.getId());
                }
            } else {
                // Nothing was removed, so every row is rebound after the swipe.
                notifyDataSetChanged();
                // The dialog has an empty title and the text "<unable_delete string> <usage
                // description>".
                String message = activity.getString(R.string.unable_delete) + " " + warning;
                Utils.showSimpleDialog(activity, "", message);
            }
        }
    }
}
