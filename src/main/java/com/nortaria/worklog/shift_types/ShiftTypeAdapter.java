/*
 * Binds a list of shift types to rows showing the name, the time type's color and code, and a line
 * with the duration and start time. Row taps go to an ItemPickListener with the tapped item. The
 * list arrives through setShiftTypes and is shared with DeleteShiftTypeTask, which removes from it
 * in place, so it must be mutable. A swipe arrives through ItemMoveListener and builds that task,
 * which reads a delete warning from ShiftTypeTable off the main thread. Back on the main thread,
 * the task either removes the row and tells the ItemChangeListener, or redraws and shows the
 * warning in a dialog.
 */
package com.nortaria.worklog.shift_types;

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
import com.nortaria.worklog.database.ShiftTypeTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

/**
 * Lists shift types in a swipeable list. onItemSwiped starts a background check, and a row is
 * removed only when that check returns no warning.
 */
public class ShiftTypeAdapter extends RecyclerView.Adapter<ShiftTypeAdapter.ShiftTypeViewHolder> implements ItemMoveListener  {

    /**
     * Null until setShiftTypes is called, and getItemCount reads null as zero rows.
     * DeleteShiftTypeTask removes items from this same list object.
     */
    private List<ShiftType>  shiftTypes;
    /**
     * Told of each removal the delete task makes, with the removed item and its id.
     */
    private final ItemChangeListener deleteListener;
    /**
     * Receives row taps with the tapped shift type; the id argument passed from here is always 0.
     */
    private ItemPickListener clickListener;
    /**
     * Source of strings, the time format and the night-mode check, and the owner of the warning
     * dialog.
     */
    private Activity activity;

    public ShiftTypeAdapter(ItemChangeListener deleteListener, Activity activity, ItemPickListener clickListener) {
        this.deleteListener = deleteListener;
        this.activity = activity;
        this.clickListener = clickListener;
    }


    @Override
    public int getItemCount() {
        return shiftTypes != null ? shiftTypes.size() : 0;
    }

    @Override
    public ShiftTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shift_type_item, parent, false);
        return new ShiftTypeViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(final ShiftTypeViewHolder holder, int position) {
        final ShiftType shiftType = shiftTypes.get(position);
        holder.nameView.setText(shiftType.getName());

        // Color and code come from the time type; without one they are cleared, so a recycled
        // row shows none of the previous row's.
        if (shiftType.getTimeType() != null) {
            holder.colorView.setBackgroundColor(shiftType.getTimeType().getColor());
            holder.codeView.setText(shiftType.getTimeType().getCode());
        } else {
            holder.colorView.setBackgroundColor(Color.TRANSPARENT);
            holder.codeView.setText("");
        }

        // The second row line reads as the formatted duration, a " , " separator, then the starts
        // label and the start time in the device's 12- or 24-hour format.
        String shiftDescription = activity.getString(R.string.starts) + " "
                + DateFormat.getTimeFormat(activity).format(shiftType.getStartTime());

        holder.shiftView.setText(Utils.formatDuration(shiftType.getDuration())
                + " , " + shiftDescription);

        // The position is read from the holder when the click happens, not the one used at bind
        // time, so a row that moved since binding still reports its current item. NO_POSITION,
        // given while the row is being removed, is ignored.
        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                clickListener.onItemPicked(position, 0, shiftTypes.get(position));
            }
        });
    }

    /**
     * Keeps the given list by reference, with no copy, and rebinds every row.
     */
    public void setShiftTypes(List<ShiftType> shiftTypes) {
        this.shiftTypes = shiftTypes;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // moving items is not supported
        return false;
    }

    /**
     * Treated as a delete request for the row at fromPosition. direction is ignored.
     */
    @Override
    public void onItemSwiped(int fromPosition, int direction) {
        DeleteShiftTypeTask checkTask = new DeleteShiftTypeTask();
        // An out-of-range position leaves shiftType null, so the task runs no lookup and
        // onPostExecute finds no row to remove.
        if (fromPosition >= 0 && fromPosition < shiftTypes.size()) {
            checkTask.shiftType = shiftTypes.get(fromPosition);
        }
        // doInBackground does not read this position. The item captured above decides what is
        // checked, so a later change to the list cannot change which shift type the task looks at.
        checkTask.execute(fromPosition);
    }

    @Override
    public void onDragFinished() {
    }

    /**
     * Holds one row's views and also fills the SwipeViewHolder fields actionContainer and
     * contentContainer from the item_delete and swipable_content views.
     */
    public static class ShiftTypeViewHolder extends SwipeViewHolder implements SwipeStateListener {

        private Activity activity;

        public TextView nameView;
        public TextView shiftView;
        public TextView colorView;
        public TextView codeView;

        ShiftTypeViewHolder(View view, Activity activity) {
            super(view);
            this.activity = activity;
            nameView = (TextView) view.findViewById(R.id.name);
            colorView = (TextView) view.findViewById(R.id.shift_type_color);
            shiftView = (TextView) view.findViewById(R.id.shift);
            codeView = (TextView) view.findViewById(R.id.code);
            actionContainer = (LinearLayout) view.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) view.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Fully opaque dark grey (40, 40, 40) in night mode, light grey (245, 245, 245)
            // otherwise.
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemCleared() {
            // Puts back the normal background and resets the content's horizontal offset to 0,
            // undoing the selection color and any slide left by the swipe.
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0);
        }
    }

    /**
     * An inner class, so it can read and change the adapter's list, listener and activity.
     * onPostExecute applies the result on the main thread, where changing the list and calling
     * notify methods is allowed.
     */
    private class DeleteShiftTypeTask extends AsyncTask<Integer, Void, String> {

        /**
         * The swiped shift type, taken on the main thread when the task is made; null when the
         * swipe gave no row.
         */
        private ShiftType shiftType;

        @Override
        protected String doInBackground(Integer... args) {
            String warning = null;
            if (shiftType != null) {
                long shiftTypeId = shiftType.getId();
                // Null from the table means nothing blocks the delete; any other text says what
                // does and is shown to the user.
                warning = new ShiftTypeTable().getDeleteWarning(shiftTypeId);
            }
            return warning;
        }

        @Override
        protected void onPostExecute(String warning) {
            super.onPostExecute(warning);
            // A null warning means nothing blocks the delete. The row is removed here first, at
            // its current index, and then the listener is given the removed item and its id. A
            // shift type no longer listed is left alone.
            if (warning == null ) {
                int position = shiftTypes.indexOf(shiftType);
                if (position >= 0) {
                    ShiftType deletedShiftType = shiftTypes.remove(position);
                    notifyItemRemoved(position);
                    deleteListener.onItemRemoved(deletedShiftType, deletedShiftType.getId());
                }
            } else {
                // The row stays in the list, so every row is rebound after the swipe.
                notifyDataSetChanged();
                // For a warning W the dialog has an empty title and the text "<unable_delete
                // string> W".
                String message = activity.getString(R.string.unable_delete) + " " + warning;
                Utils.showSimpleDialog(activity, "", message);
            }
        }
    }
}
