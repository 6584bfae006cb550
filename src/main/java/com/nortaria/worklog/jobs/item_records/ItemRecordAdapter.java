package com.nortaria.worklog.jobs.item_records;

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
import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

/**
 * Lists the ItemRecords of a job. A swipe deletes the row without a dialog, but only after a
 * background check finds nothing that blocks the deletion.
 */
public class ItemRecordAdapter extends RecyclerView.Adapter implements ItemMoveListener {
    private List<ItemRecord> itemRecords;
    private final ItemChangeListener listener;
    private Activity activity;
    private ItemPickListener itemClickListener;

    public ItemRecordAdapter(ItemChangeListener listener, Activity activity, ItemPickListener clickListener) {
        this.listener = listener;
        this.activity = activity;
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return itemRecords != null ? itemRecords.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public void bindItem(final ItemViewHolder holder, int position) {
        ItemRecord itemRecord = itemRecords.get(position);

        // The name, comment and quantity are shown only when an Item is linked; otherwise they are
        // cleared, so a recycled holder drops the previous record's values. The comment must be
        // non-null, since trim is called on it.
        if (itemRecord.getItem() != null) {
            holder.name.setText(itemRecord.getItem().getName());
            String comment = itemRecord.getComment().trim();
            holder.commentView.setVisibility(View.GONE);
            if (!comment.isEmpty()) {
                holder.commentView.setText(comment);
                holder.commentView.setVisibility(View.VISIBLE);
            }

            float qty = itemRecord.getQty();
            holder.qtyView.setVisibility(View.GONE);
            // The quantity is shown only when the item has a unit and the quantity is nonzero: 2.5
            // appears as "2.5 " followed by the unit code.
            if (itemRecord.getItem().getUnit() != null && qty != 0) {
                holder.qtyView.setText(Float.toString(qty) + " " + itemRecord.getItem().getUnit().getCode());
                holder.qtyView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.name.setText("");
            holder.commentView.setVisibility(View.GONE);
            holder.qtyView.setVisibility(View.GONE);
        }

        long duration = itemRecord.getDuration();
        // A duration of zero hides the view instead of showing an empty time.
        if (duration != 0) {
            holder.durationView.setText(Utils.formatDuration(duration));
            holder.durationView.setVisibility(View.VISIBLE);
        }
        else {
            holder.durationView.setVisibility(View.GONE);
        }


        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because the bound position goes stale once
                // rows above it are removed.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                itemClickListener.onItemPicked(adapterPosition, 0, itemRecords.get(adapterPosition));
            }
        });
    }

    public void setItems(List<ItemRecord> itemRecords) {
        this.itemRecords = itemRecords;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemSwiped(final int position, int direction) {
        // The swiped record is taken here, on the main thread, while the position still matches
        // it; the task checks and removes that record and no other. The position is wrapped in an
        // Integer[]. doInBackground casts the varargs array to Integer[], which would fail for a
        // plain Object[].
        DeleteItemTask task = new DeleteItemTask();
        if (position >= 0 && position <= itemRecords.size() - 1) task.record = itemRecords.get(position);
        task.execute(new Integer[]{position});
    }

    @Override
    public void onDragFinished() {}

    public ItemViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_record_item, parent, false);

        return new ItemViewHolder(itemView, activity);
    }

    public static class ItemViewHolder extends SwipeViewHolder implements SwipeStateListener {
        private Activity activity;
        public TextView name;
        public TextView durationView;
        public TextView qtyView;
        public TextView commentView;

        ItemViewHolder(View view, Activity activity) {
            super(view);
            this.activity = activity;
            this.name = (TextView) view.findViewById(R.id.name);
            this.durationView = (TextView) view.findViewById(R.id.duration);
            this.qtyView = (TextView) view.findViewById(R.id.qty);
            this.commentView = (TextView) view.findViewById(R.id.comment);
            this.actionContainer = (LinearLayout) view.findViewById(R.id.item_delete);
            this.contentContainer = (RelativeLayout) view.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            }
            else {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemCleared() {
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0f);
        }
    }

    private class DeleteItemTask extends AsyncTask {
        /**
         * The swiped record, set on the main thread before execute; null when the swiped position
         * was out of range.
         */
        private ItemRecord record;

        /**
         * Runs on the background thread and reads only the record, not the list. A null warning
         * means the record may be deleted; no record also yields null.
         */
        protected String getDeleteWarning(Integer... itemPosition) {
            String message = null;

            if (record != null) {
                message = (new ItemRecordTable()).getDeleteWarning(record.getId());
            }

            return message;
        }

        protected void onDeleteResult(String message) {
            super.onPostExecute(message);

            // The list may have changed since the swipe, so the record is looked up by its current
            // index and removed only while it is still listed.
            if (message == null) {
                int position = itemRecords.indexOf(record);
                if (position >= 0) {
                    itemRecords.remove(position);
                    // Delete the list item and update the UI
                    ItemRecordAdapter.this.notifyItemRemoved(position);
                    listener.onItemRemoved(record, record.getId());
                }
            } else {
                // Swipe back to initial position
                ItemRecordAdapter.this.notifyDataSetChanged();
                Utils.showSimpleDialog(activity, "", activity.getString(R.string.unable_delete) + " " + message);
            }

        }

        @Override
        protected Object doInBackground(final Object[] itemPosition) {
            // The array passed to execute is the same array received here, so the Integer[] cast
            // holds.
            return getDeleteWarning((Integer[]) itemPosition);
        }

        @Override
        protected void onPostExecute(Object message) {
            // Runs on the main thread, so the list and the RecyclerView are changed there.
            onDeleteResult((String) message);
        }
    }
}
