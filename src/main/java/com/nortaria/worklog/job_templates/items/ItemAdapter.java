package com.nortaria.worklog.job_templates.items;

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
import com.nortaria.worklog.database.StItemTable;
import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

/**
 * Shows the items linked to one template. A swipe deletes only after the database reports no
 * delete error.
 */
public class ItemAdapter extends RecyclerView.Adapter
                              implements ItemMoveListener {

    private List<TemplateItem> items;
    private Activity activity;
    private ItemPickListener listener;
    private final ItemChangeListener callback;


    /**
     * Same swipe highlight and reset rules as the template rows.
     */
    public static class ItemViewHolder extends SwipeViewHolder implements SwipeStateListener {

        private Activity activity;

        public TextView name;
        public TextView amount;

        ItemViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;

            name = (TextView) itemView.findViewById(R.id.name);
            amount = (TextView) itemView.findViewById(R.id.amount);

            actionContainer = (LinearLayout) itemView.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemCleared() {
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0f);
        }
    }


    public ItemAdapter(ItemChangeListener cb,
                       Activity activity, ItemPickListener listener){
        callback = cb;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return buildViewHolder(viewGroup, i);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ItemViewHolder) viewHolder, i);
    }

    public ItemViewHolder buildViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nortaria_item, viewGroup, false);
        return new ItemViewHolder(v, activity);
    }

    public void bindItem(ItemViewHolder holder, int i) {
        final TemplateItem itm = items.get(i);
        // Without a loaded item the name view is cleared, so a reused row shows no old name.
        Item item = itm.getItem();
        if (item != null) {
            String iname = item.getName();
            holder.name.setText(iname);
        } else {
            holder.name.setText("");
        }

        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // Rows with id -1 ignore taps.
                if(items.get(position).getId() != -1) {
                    listener.onItemPicked(position, 0, items.get(position));
                }
            }
        });
    }

    public void setItems(List<TemplateItem> items) {
        // Stores the list itself without copying. The delete task removes entries from it.
        this.items = items;
        notifyDataSetChanged();
    }

    // -- swipe-related
    @Override
    public boolean onItemMove(int position, int position2) {
        return false;
    }

    @Override
    public void onItemSwiped(int position, int direction) {
        // The delete check runs off the main thread. The item is taken here, on the main thread;
        // a position out of range leaves it null.
        DeleteItemTask task = new DeleteItemTask();
        if (position >= 0 && position <= items.size()-1) {
            task.item = items.get(position);
        }
        task.execute(new Integer[]{position});
    }


    /**
     * Only the database check, on the item taken when the task was created, runs in the
     * background. Removal from the list happens in onPostExecute, on the main thread.
     */
    private class DeleteItemTask extends AsyncTask {

        // The swiped item, set in onItemSwiped; null when its position was out of range.
        private TemplateItem item;

        protected String deleteItem(Integer... position) {
            String res = null;

            // Without an item the check is skipped and nothing is removed.
            if (this.item != null) {
                StItemTable itemsTable = new StItemTable();
                res = itemsTable.getDeleteWarning(this.item.getId());
            }

            return res;
        }

        protected void onDeleteResult(String result) {
            super.onPostExecute(result);
            if (null == result) {
                // The item's current index, since other removals may have shifted it. It is not
                // found when setItems has replaced the list while the task ran.
                int ipos = items.indexOf(this.item);
                if (ipos >= 0) {
                    TemplateItem itm = items.remove(ipos);
                    notifyItemRemoved(ipos);
                    // The callback deletes the link row once the adapter has dropped it.
                    callback.onItemRemoved(itm, itm.getId());
                }
            } else {
                // If deletion is refused, a full refresh brings back the swiped row and the reason
                // is shown.
                notifyDataSetChanged();
                Utils.showSimpleDialog(activity, "", activity.getString(R.string.unable_delete) + " " + result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteItem((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteResult((String)o);
        }
    }

    @Override
    public void onDragFinished() {

    }
}
