package com.nortaria.worklog.nortaria.backups;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.ItemChoiceListener;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.text.DateFormat;
import java.util.List;

/**
 * Adapter for backups list
 */

public class BackupAdapter extends RecyclerView.Adapter implements ItemMoveListener {
    private final ItemChangeListener deleteListener;
    private List<BackupItem> items;
    private ItemChoiceListener clickListener;


    /** Constructs BackupAdapter
     * @param listener Listener to notify  deletion
     * @param ocListener Click listener
     */
    public BackupAdapter(ItemChangeListener listener, ItemChoiceListener ocListener){
        deleteListener = listener;
        clickListener = ocListener;
    }

    /** Returns count of items */
    @Override
    public int getItemCount() {
        // Before the first setItems, the list is empty rather than null.
        return items != null ? items.size() : 0;
    }

    /** Creates ViewHolder */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /** Binds ViewHolder content
     * @param viewHolder ViewHolder to bind
     * @param position  Item position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((BackupAdapter.BackupViewHolder)viewHolder, position);
    }

    /** Binds ViewHolder content
     * @param holder  ViewHolder to bind
     * @param pos  Item position
     */
    public void bindViewHolder(final BackupViewHolder holder, final int pos) {
        final BackupItem item = items.get(pos);

        holder.nameText.setText(item.getName());
        // getDate is passed straight to DateFormat, so it is formatted as milliseconds since the
        // epoch.
        String sd = DateFormat.getDateTimeInstance().format(item.getDate());
        holder.dateText.setText(sd);
        // Integer division truncates. For example, 1,572,864 bytes gives 1536 KB and shows "1 MB",
        // and 900 bytes shows "0 KB".
        long kb = item.getSize() / 1024;
        long mb = kb / 1024;
        // MB is used from 1024 KB upward, KB below that.
        if(mb >= 1)
            holder.sizeText.setText(Long.toString(mb) + " " +
                    App.getInstance().getApplicationContext().getString(R.string.mb));
        else
            holder.sizeText.setText(Long.toString(kb) + " " +
                    App.getInstance().getApplicationContext().getString(R.string.kb));

        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read on the click, so it stays right after a row above is removed.
                clickListener.onItemChosen(holder.getAdapterPosition(), 0, item);
            }
        });

    }

    /** Sets adapter items
     * @param items List of items
     */
    public void setItems(List<BackupItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    /** Invoked when new item placed to another position
     * @param fromPos Move from position
     * @param toPos  Move to position
     */
    @Override
    public boolean onItemMove(int fromPos, int toPos) {
        // Returning false means rows can never be reordered by dragging.
        return false;
    }

    /** Removes item and notifies deletion listener
     * @param fromPos Item position
     * @param direction Not used
     */
    @Override
    public void onItemSwiped(int fromPos, int direction) {
        // A finished swipe is treated as removal. The item leaves the list first, then the
        // listener deletes the backup from storage.
        BackupItem item = items.remove(fromPos);
        notifyItemRemoved(fromPos);
        deleteListener.onItemRemoved(item, item.getId());
    }

    /** Inflates ViewHolder
     * @param viewGroup Pararent ViewGroup
     * @param type ViewHolder type (not used)
     */
    public BackupViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
        View rowView = LayoutInflater.from(viewGroup.getContext())
                .inflate(com.nortaria.worklog.R.layout.nortaria_backup_item, viewGroup, false);
        return new BackupViewHolder(rowView);
    }

    /** Called when all moved row changes apply */
    @Override
    public void onDragFinished() {
    }

    /** ViewHolder for backup item. */
    public static class BackupViewHolder extends SwipeViewHolder implements SwipeStateListener{
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText;

        /** Constructs BackupViewHolder.
         * @param itemView Item view
         */
        BackupViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(com.nortaria.worklog.R.id.name);
            dateText = (TextView)itemView.findViewById(com.nortaria.worklog.R.id.fdate);
            sizeText = (TextView)itemView.findViewById(com.nortaria.worklog.R.id.fsize);
            actionContainer = (LinearLayout)itemView.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        /** Called then ViewHolder selected */
        @Override
        public void onItemSelected() {
            // Opaque light grey marks the row while it is being swiped.
            contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
        }

        /** Called then ViewHolder deselected */
        @Override
        public void onItemCleared() {
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            // Resets the swipe offset so a cancelled swipe shows the row back in place.
            contentContainer.setTranslationX(0.f);
        }
    }
}
