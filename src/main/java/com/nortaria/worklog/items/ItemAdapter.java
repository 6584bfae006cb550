package com.nortaria.worklog.items;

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
import com.nortaria.worklog.database.ItemTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

/**
 * List of items. A swipe reported through onItemSwiped starts a delete check, while reordering is
 * refused.
 */
public class ItemAdapter extends RecyclerView.Adapter implements ItemMoveListener {
    private List<Item> items;
    private final ItemChangeListener deleteListener;
    private Activity activity;
    private ItemPickListener clickListener;

    public static class ItemViewHolder extends SwipeViewHolder  implements SwipeStateListener {
        public TextView nameView;
        private Activity activity;

        ItemViewHolder(View v, Activity activity) {
            super(v);
            this.activity = activity;
            nameView = (TextView)v.findViewById(R.id.name);
            actionContainer = (LinearLayout)v.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout)v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Highlight colour while the row is selected, darker in night mode.
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40,40,40));
            } else {
                contentContainer.setBackgroundColor(Color.argb(255, 245,245,245));
            }
        }

        @Override
        public void onItemCleared() {
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            // Resets the offset so a reused row is not drawn shifted.
            contentContainer.setTranslationX(0.0f);
        }
    }

    public ItemAdapter(ItemChangeListener listener, Activity activity,
                       ItemPickListener clickListener) {
        deleteListener = listener;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ItemViewHolder) viewHolder, i);
    }

    public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.nortaria_item, parent, false);
        return new ItemViewHolder(v, activity);
    }

    public void bindItem(final ItemViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).getName());
        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The id argument is 0; the Item itself carries its id.
                clickListener.onItemPicked(position, 0L, items.get(position));
            }
        });
    }

    public void setItems(List<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Reordering is never accepted.
        return false;
    }

    @Override
    public void onItemSwiped(int fromPosition, int direction) {
        // Starts the background delete check for the row at fromPosition. The item is taken here,
        // on the main thread; a position out of range leaves it null.
        DeleteItemTask removeTask = new DeleteItemTask();
        if ((fromPosition >= 0) && (fromPosition <= items.size() - 1)) {
            removeTask.item = items.get(fromPosition);
        }
        removeTask.execute(fromPosition);
    }

    @Override
    public void onDragFinished() {
    }

    /**
     * The background step asks ItemTable for a delete warning about the swiped item. A null
     * warning means deletable. Removal and the dialog happen on the main thread in onPostExecute.
     */
    private class DeleteItemTask extends AsyncTask<Integer,Integer,String> {
        // The swiped item, set in onItemSwiped; null when its position was out of range.
        private Item item;

        protected String checkDeletable(Integer... position) {
            String warning = null;
            // Without an item the warning stays null and nothing is removed.
            if (this.item != null) {
                long id = this.item.getId();
                ItemTable et = new ItemTable();
                warning = et.getDeleteWarning(id);
            }
            return warning;
        }

        @Override
        protected String doInBackground(Integer... position) {
            return checkDeletable(position);
        }

        protected void handleDeleteResult(String warning) {
            super.onPostExecute(warning);
            if (warning == null) {
                // The item's current index, since other removals may have shifted it. Without an
                // item, or when setItems has replaced the list while the task ran, it is not found
                // and nothing happens.
                int position = items.indexOf(this.item);
                if (position >= 0) {
                    Item item = items.remove(position);
                    notifyItemRemoved(position);
                    // The removed item goes to the listener, which deletes it and offers undo.
                    deleteListener.onItemRemoved(item, item.getId());
                }
            } else {
                // Rebinding every row brings back the swiped row when deletion is refused.
                notifyDataSetChanged();
                Utils.showSimpleDialog(activity, "", "" +
                        activity.getString(R.string.unable_delete) +
                        " " + warning);
            }
        }

        @Override
        protected void onPostExecute(String warning) {
            handleDeleteResult(warning);
        }
    }
}
