/*
 * Shows employers in a RecyclerView with their names and photo thumbnails, and turns a swipe into
 * a delete request. Thumbnails are decoded in background tasks, and a result is dropped when its
 * row has been rebound to another employer since. A swipe starts DeleteTask, which asks
 * EmployerTable for a delete warning in the background. With no warning the row is removed and the
 * change listener told; otherwise the rows are redrawn and a dialog shows the warning. Drag moves
 * are refused. setItems must be called before any swipe, because onItemSwiped reads the list size.
 */
package com.nortaria.worklog.employers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.worklog.R;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

public class EmployerAdapter extends RecyclerView.Adapter
implements ItemMoveListener
{
    /**
     * Receives the tapped row's current position, 0, and its employer.
     */
    private ItemPickListener clickListener;

    public EmployerAdapter(ItemChangeListener listener, Activity activity, ItemPickListener curClickListener) {
        this.listener = listener;
        this.activity = activity;
        this.clickListener = curClickListener;
    }

    /**
     * Row holder whose content container slides on swipe to reveal the delete action container
     * behind it.
     */
    public static class EmployerViewHolder extends SwipeViewHolder implements SwipeStateListener {

        public ImageView logoView;
        public TextView nameView;
        private Activity activity;

        EmployerViewHolder(View itemView, Activity _activity) {
            super(itemView);
            activity = _activity;
            nameView = (TextView) itemView.findViewById(R.id.name);

            logoView = (ImageView) itemView.findViewById(R.id.logo);

            actionContainer = (LinearLayout) itemView.findViewById(R.id.item_delete);
            contentContainer = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while it is touched for a swipe: dark grey 40,40,40 in night
            // mode, light grey 245,245,245 otherwise.
            if(Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else
            {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        /**
         * Resets the translation so a cancelled swipe does not leave the row shifted.
         */
        @Override
        public void onItemCleared() {
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0);
        }
    }

    private Activity activity;

    private List<Employer> records;

    @Override
    public int getItemCount() {
        // Zero until setItems has been called.
        return records != null ? records.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final EmployerViewHolder pvh = createEmployerViewHolder(parent, viewType);

        return pvh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        EmployerViewHolder vh = (EmployerViewHolder)holder;
        bindView( vh, position);
    }

    /**
     * Fills one row and starts its thumbnail load. The click handler reads the position when
     * clicked, not the bound position, because later removals shift rows.
     */
    public void bindView(final EmployerViewHolder viewHolder, final int position) {

        viewHolder.nameView.setText(records.get(position).getName());

        final Uri photo = records.get(position).getPhotoUri();
        // Marks the view with the photo of this binding, so a decode started for an earlier
        // employer of a recycled row leaves the view alone.
        viewHolder.logoView.setTag(photo);

        viewHolder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION means the row is being removed or the data was just reset, so the
                // tap is ignored.
                final int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                clickListener.onItemPicked(pos, 0, records.get(pos));
            }
        });

        if (photo != null && photo != Uri.EMPTY) {

            // Decodes a 100x100 thumbnail off the main thread. Any decode error becomes null and
            // shows the default icon. Nothing is shown when the row was rebound meanwhile.
            class ThumbnailTask extends AsyncTask<String, String, Bitmap> {

                /**
                 * Rebuilds a URI from the photo path and decodes it at 100x100; any failure
                 * returns null.
                 */
                protected Bitmap loadThumbnail(String... paths) {
                    Bitmap bmp = null;
                    try {
                        bmp = Utils.loadScaledBitmap(Uri.parse(paths[0]), 100, 100);
                    } catch (Exception ex) {}

                    return bmp;
                }

                protected void onThumbnailLoaded(Bitmap result) {
                    if (!photo.equals(viewHolder.logoView.getTag())) {
                        return;
                    }
                    if (result != null) {
                        // display
                        try {
                            viewHolder.logoView.setImageBitmap(result);
                        } catch (Exception ex) {
                            viewHolder.logoView.setImageURI(null);
                            viewHolder.logoView.setImageResource(R.drawable.ic_person_black_24px);
                            Utils.tintIcon(activity , viewHolder.logoView);
                        }
                    } else
                    {
                        viewHolder.logoView.setImageURI(null);
                        viewHolder.logoView.setImageResource(R.drawable.ic_person_black_24px);
                        Utils.tintIcon(activity, viewHolder.logoView);
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected Bitmap doInBackground(String... paths) {
                    return loadThumbnail(paths);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    onThumbnailLoaded(result);
                }
            }

            // The task is given only the path of the photo URI.
            new ThumbnailTask().execute(photo.getPath());
        } else
        {
            viewHolder.logoView.setImageURI(null);
            viewHolder.logoView.setImageResource(R.drawable.ic_person_black_24px);
            Utils.tintIcon(activity , viewHolder.logoView);
        }
    }

    /**
     * Told of each employer removed by a swipe.
     */
    private final ItemChangeListener listener;

    /**
     * Keeps the caller's list itself, not a copy, so removals from DeleteTask also change the
     * caller's list.
     */
    public void setItems(final List<Employer> _records) {
        records = _records;

        notifyDataSetChanged();
    }

    /**
     * Returning false refuses every drag move.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    /**
     * Checks in the background whether the swiped employer may be deleted, then updates the list
     * on the main thread.
     */
    private class DeleteTask extends AsyncTask<Integer, String, String> {

        /**
         * The swiped employer, taken on the main thread when the task is made; null when the
         * swipe gave no row.
         */
        private Employer record;

        /**
         * A null result means no warning, that is, deletable. A missing record also gives null,
         * and onDeleteFinished then finds no index and removes nothing.
         */
        protected String getDeleteWarning(Integer... params) {

            if (record == null) {
                return null;
            }

            EmployerTable employerTable = new EmployerTable();
            return employerTable.getDeleteWarning(record.getId());
        }

        /**
         * Only a null warning removes the row. Lookup by equality means a removed or replaced
         * employer gives -1 and is skipped.
         */
        protected void onDeleteFinished(String result) {
            super.onPostExecute(result);
            if(result == null) {


                // The employer is looked up again because the list may have changed while the
                // task ran; one no longer listed is left alone.
                int position = records.indexOf(record);
                if (position >= 0) {

                    Employer deletedRecord = records.remove(position);

                    notifyItemRemoved(position);
                    listener.onItemRemoved(deletedRecord, deletedRecord.getId());
                }
            } else
            {
                // Redraws every row, so the swiped row slides back into view before the dialog
                // shows the unable_delete text plus the warning.
                notifyDataSetChanged();
                Utils.showSimpleDialog(activity, "",
                        activity.getString(R.string.unable_delete) + " " + result);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            return getDeleteWarning(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onDeleteFinished(result);
        }
    }

    /**
     * The swipe direction is ignored; every swipe asks to delete.
     */
    @Override
    public void onItemSwiped(int fromPosition, int direction) {
        DeleteTask task = new DeleteTask();
        // The employer is taken now, on the main thread, because the position may point elsewhere
        // once the task runs; an out-of-range position leaves it null.
        if (fromPosition >= 0 && fromPosition < records.size()) {
            task.record = records.get(fromPosition);
        }
        task.execute(fromPosition);
    }

    @Override
    public void onDragFinished() {

    }

    /**
     * Inflates client_item with the parent for layout parameters but does not attach it, as
     * RecyclerView attaches rows itself.
     */
    public EmployerViewHolder createEmployerViewHolder(ViewGroup parent, int viewType)
    {
        final EmployerAdapter.EmployerViewHolder pvh;
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_item, parent, false);
        pvh = new EmployerAdapter.EmployerViewHolder(v, activity);

        return pvh;
    }
}
