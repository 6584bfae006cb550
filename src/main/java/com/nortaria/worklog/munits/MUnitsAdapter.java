/*
 * Binds a list of units to swipeable rows, reports taps to an ItemPickListener and turns swipes
 * into checked deletions. A swipe captures the unit and runs DeleteTask, which asks MUnitTable for
 * a warning in the background. Back on the main thread it either removes the unit and tells the
 * ItemChangeListener, or redraws the list and shows the warning. Items stay null until setItems is
 * called, and dragging is refused.
 */
package com.nortaria.worklog.munits;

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
import com.nortaria.worklog.database.MUnitTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

/**
 * Shows the units. onItemSwiped checks in the background whether a unit may be deleted before
 * removing it.
 */
public class MUnitsAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    /**
     * Told about each unit actually removed, so the unit can be deleted from storage.
     */
    private final ItemChangeListener deleteListener;
    private List<MUnit> items;
    private Activity activity;
    private ItemPickListener clickListener;

    public MUnitsAdapter(ItemChangeListener deleteListener, Activity activity, ItemPickListener clickListener) {
        this.deleteListener = deleteListener;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Zero until setItems gives a list.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((MUnitViewHolder) holder, position);
    }

    public static class MUnitViewHolder extends SwipeViewHolder
            implements SwipeStateListener {
        public TextView nameView;
        public TextView codeView;
        private Activity activity;

        MUnitViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            nameView = (TextView) itemView.findViewById(R.id.name);
            codeView = (TextView) itemView.findViewById(R.id.code);

            // Fills the two containers SwipeViewHolder works with, taken from the row layout.
            actionContainer = (LinearLayout) itemView.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Marks the row being swiped with dark or light grey depending on night mode;
            // onItemCleared restores the drawable and slides the content back to 0.
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemCleared() {
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0);
        }
    }

    public void bind(final MUnitViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).getName());
        holder.codeView.setText(items.get(position).getCode());
        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not bind time, since removals shift rows;
                // NO_POSITION means the row is not in the list just then. The id argument is
                // always 0.
                int itemPos = holder.getAdapterPosition();
                if (itemPos == RecyclerView.NO_POSITION) return;
                clickListener.onItemPicked(itemPos, 0, items.get(itemPos));
            }
        });
    }

    /**
     * Keeps the given list itself, not a copy; later removals change it.
     */
    public void setItems(List<MUnit> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every move.
        return false;
    }

    private class DeleteTask extends AsyncTask<Integer, Void, String> {

        /**
         * The swiped unit, taken on the main thread when the task is made; null when the swipe
         * gave no row.
         */
        private MUnit unit;

        /**
         * Runs in the background and reads only the captured unit, not the params. A null result
         * means the unit may be deleted; any other string is the reason it may not.
         */
        protected String getDeleteWarning(Integer... params) {
            if (unit != null) {
                long itemId = unit.getId();
                return new MUnitTable().getDeleteWarning(itemId);
            }
            return null;
        }

        protected void onDeleteResult(String errorMsg) {
            super.onPostExecute(errorMsg);

            if (errorMsg == null) {
                // Looked up again on the main thread, since an earlier delete or setItems may
                // change the list while the check runs; a unit no longer listed is left alone.
                int position = items.indexOf(unit);
                if (position >= 0) {
                    MUnit item = items.remove(position);
                    notifyItemRemoved(position);
                    deleteListener.onItemRemoved(item, item.getId());
                }
            } else {
                // On a refusal, the full refresh redraws the swiped row in place, then the reason
                // is shown after the unable_delete text.
                notifyDataSetChanged();
                Utils.showSimpleDialog(activity, "", activity.getString(R.string.unable_delete) +
                        " " + errorMsg);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            return getDeleteWarning(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onDeleteResult(result);
        }
    }

    @Override
    public void onItemSwiped(int fromPosition, int direction) {
        // Only fromPosition is used; direction is ignored.
        final int position = fromPosition;

        DeleteTask deleteCheck = new DeleteTask();
        // The unit is taken here on the main thread. An out-of-range position leaves it null, so
        // the check returns null and the later lookup of null removes nothing unless the list
        // holds a null entry.
        if (position >= 0 && position < items.size()) {
            deleteCheck.unit = items.get(position);
        }
        // The position goes to execute, but the task never uses it.
        deleteCheck.execute(position);
    }

    @Override
    public void onDragFinished() {

    }

    /**
     * Each row gets the adapter's activity, which the holder uses for its night-mode check.
     */
    public MUnitViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.m_unit_item, parent, false);
        return new MUnitViewHolder(rowView, activity);
    }
}
