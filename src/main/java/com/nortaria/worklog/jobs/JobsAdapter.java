/*
 * Shows a mixed list of logged shifts and documents, each wrapped in a PriorityItem.
 * getItemViewType tags JobRecord values 1 and everything else 2. buildViewHolder inflates the
 * matching layout, and bindJob fills the shared JobViewHolder after checking the value's class
 * again. setJobs must run before any row appears, and it stores the caller's list, which swipe
 * deletion later removes from. Taps go to the ItemPickListener and confirmed deletes go to the
 * ItemChangeListener, each receiving the JobRecord or DocRecord inside the item.
 */
package com.nortaria.worklog.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.nortaria.CurrencyInfo;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.Money;
import com.nortaria.worklog.nortaria.PriorityItem;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.nortaria.swipe.SwipeStateListener;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;
import com.nortaria.worklog.tr_doc.DocRecord;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class JobsAdapter extends RecyclerView.Adapter implements ItemMoveListener{
    /**
     * Null until setJobs is called; getItemCount reports 0 then, so no row is created or bound.
     */
    private List<PriorityItem> jobs;
    private final ItemChangeListener listener;
    /**
     * The context used for the date and time formats, the holders' night-mode check and the delete
     * dialog.
     */
    private Activity activity;
    private ItemPickListener itemClickListener;

    public JobsAdapter(ItemChangeListener listener, Activity activity, ItemPickListener itemClickListener) {
        this.listener = listener;
        this.activity = activity;
        this.itemClickListener = itemClickListener;
    }
    @Override
    public int getItemCount() {
        return jobs != null ? jobs.size() : 0;
    }

    @Override
    public int getItemViewType(int position){
        // Type 2 covers DocRecord and any other value; bindJob fills nothing for a value of
        // neither class but still attaches the click listener.
        return jobs.get(position).getValue() instanceof JobRecord ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from buildViewHolder, so this cast always succeeds.
        bindJob((JobViewHolder) holder, position);
    }

    public void bindJob(final JobViewHolder holder, final int position) {
        PriorityItem priorityItem = jobs.get(position);

        if (priorityItem.getValue() instanceof JobRecord) {
            JobRecord job = (JobRecord) priorityItem.getValue();
            // The time and medium date formats follow the device settings, while the weekday below
            // uses the currency locale, so the parts of the line can come out in different
            // languages.
            String shiftStartTime = android.text.format.DateFormat.getTimeFormat(activity).format(job.getStartTime());
            String shiftEndTime = android.text.format.DateFormat.getTimeFormat(activity).format(job.getEndTime());
            String dateText = android.text.format.DateFormat.getMediumDateFormat(activity).format(job.getStartTime());
            String shiftTime = "";
            // Example: with 510 minutes between start and end, the suffix is " , " followed by
            // Utils.formatDuration(510). Zero or fewer minutes add nothing, so a shift whose end
            // equals its start shows only the two times.
            if (Utils.minutesBetween(job.getStartTime(), job.getEndTime()) > 0) {
                shiftTime = " , " + Utils.formatDuration(Utils.minutesBetween(job.getStartTime(), job.getEndTime()));
            }

            CurrencyInfo currencyInfo = new CurrencyInfo();
            /* Get Locale of currency to display it in a proper language */
            Locale locale = currencyInfo.getLocale();
            /* Show a day of week in a current locale */
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", locale);

            // The line reads: medium date, upper-cased weekday, then start and end times, then the
            // optional length suffix.
            holder.dateTime.setText(
                    dateText + " " + dayFormat.format(job.getStartTime()).toUpperCase() + " , " + shiftStartTime + " - " + shiftEndTime + shiftTime);

            // The strip is coloured only when both the shift type and its time type are present;
            // otherwise it is set transparent so a recycled holder loses the old colour.
            if (job.getShiftType() != null && job.getShiftType().getTimeType() != null) {
                holder.shiftColor.setBackgroundColor(job.getShiftType().getTimeType().getColor());
            } else {
                holder.shiftColor.setBackgroundColor(Color.TRANSPARENT);
            }
            // When both the shift type and the project are set, the note must be non-null, since
            // isEmpty is called on it. Otherwise the line is cleared, so a recycled holder drops the
            // previous job's text.
            if (job.getShiftType() != null && job.getProject() != null) {
                holder.projectName.setText(job.getShiftType().getName() + ", " + job.getProject().getName() +
                        (job.getComment().isEmpty() ? "" : (", " + job.getComment())));
            } else {
                holder.projectName.setText("");
            }

            // All three texts are filled before visibility is decided, so a column that is
            // revealed later never shows a previous row's value.
            holder.otHoursView.setText(Utils.formatDuration(job.getOtHours()));
            holder.breaksView.setText(Utils.formatDuration(job.getBreaks()));
            Money money = new Money(job.getAmount());
            holder.amountView.setText(money.formatCurrency());

            // All three columns are hidden first and then the ones the employer tracks are
            // revealed; without this reset, a recycled holder would keep the columns of an earlier
            // job's employer.
            holder.otHoursView.setVisibility(View.GONE);
            holder.breaksView.setVisibility(View.GONE);
            holder.amountView.setVisibility(View.GONE);

            Employer employer = job.getEmployer();
            if (employer != null) {
                if (employer.getTrackBreaks()) {
                    holder.breaksView.setVisibility(View.VISIBLE);
                }
                if (employer.getTrackOTHours()) {
                    holder.otHoursView.setVisibility(View.VISIBLE);
                }
                if (employer.getTrackAmount()) {
                    holder.amountView.setVisibility(View.VISIBLE);
                }
            }
            else {
                //showing all if employer is null
                holder.otHoursView.setVisibility(View.VISIBLE);
                holder.breaksView.setVisibility(View.VISIBLE);
                holder.amountView.setVisibility(View.VISIBLE);
            }

        } else if (priorityItem.getValue() instanceof DocRecord) {
            // A document row shows the date and time of its single date, the time type name or an
            // empty string, and the trimmed note; getComment must be non-null because trim is
            // called on it.
            DocRecord doc = (DocRecord) priorityItem.getValue();
            CurrencyInfo currencyInfo = new CurrencyInfo();
            /* Get Locale of currency to display it in a proper language */
            Locale locale = currencyInfo.getLocale();
            /* Show a day of week in a current locale */
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", locale);
            String dateText = android.text.format.DateFormat.getMediumDateFormat(activity).format(doc.getDate());
            String time = android.text.format.DateFormat.getTimeFormat(activity).format(doc.getDate());
            holder.dateTime.setText(dateText + " " + dayFormat.format(doc.getDate()).toUpperCase() + " , " + time);
            holder.extraPayName.setText("");
            String docName = (doc.getTimeType() != null ? doc.getTimeType().getName() : "");
            holder.extraPayName.setText(docName);
            String comment = doc.getComment().trim();
            if(!comment.isEmpty()) {
                holder.commentView.setText(comment);
                holder.commentView.setVisibility(View.VISIBLE);
            }
            else {
                // Hidden when the note is blank, so a recycled holder drops an earlier note.
                holder.commentView.setVisibility(View.GONE);
            }

        }

        // The position is read at click time, because the bound position goes stale once rows
        // above it are removed. A row without a position (the list is being refreshed) or of
        // neither kind sends no callback.
        holder.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                PriorityItem prItem = jobs.get(adapterPosition);
                if (prItem.getValue() instanceof JobRecord) {
                    JobRecord job = (JobRecord) prItem.getValue();
                    itemClickListener.onItemPicked(adapterPosition, 0, job);
                } else if (prItem.getValue() instanceof DocRecord) {
                    DocRecord doc = (DocRecord) prItem.getValue();
                    itemClickListener.onItemPicked(adapterPosition, 0, doc);
                }
            }
        });
    }

    /**
     * Stores the list itself, not a copy, so deletes in onItemSwiped also shrink the caller's
     * list; then every row is redrawn.
     */
    public void setJobs(List<PriorityItem> jobs) {
        this.jobs = jobs;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves are never applied, so the list keeps the order it was given.
        return false;
    }


    /**
     * Asks whether to delete the row at position; direction is ignored. The item is read now,
     * while the position still matches it.
     */
    @Override
    public void onItemSwiped(final int position, int direction) {
        final PriorityItem item = jobs.get(position);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(App.getInstance().getString(R.string.delete)+"?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the list item and update the UI

                if (position >= 0 && position <= jobs.size() - 1) {
                    // Removal uses the position captured at swipe time, and is skipped when that
                    // position is no longer within 0 to size minus 1, for example after setJobs
                    // put in a shorter list while the dialog was open.
                    jobs.remove(position);
                    // notifyItemRemoved animates only this row; then the listener receives the
                    // removed value and its id.
                    JobsAdapter.this.notifyItemRemoved(position);

                    if (item.getValue() instanceof JobRecord) {
                        JobRecord job = (JobRecord) item.getValue();
                        listener.onItemRemoved(job, job.getId());
                    }
                    else if (item.getValue() instanceof DocRecord) {
                        DocRecord doc = (DocRecord) item.getValue();
                        listener.onItemRemoved(doc, doc.getId());
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel redraws every row, which brings the swiped row back into place.
                JobsAdapter.this.notifyDataSetChanged();
            }
        });
        //swipe back to initial position, if just close the dialog
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The dismiss listener fires after either button as well as on back or an outside
                // tap, so every path ends with a full redraw.
                JobsAdapter.this.notifyDataSetChanged();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDragFinished() {
    }

    /**
     * The doc layout also needs swipable_content, because bindJob attaches the click listener to
     * contentContainer for every row.
     */
    public JobViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.job_item, parent, false);

        if (viewType == 2) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.epd_doc_item, parent, false);
        }

        return new JobViewHolder(itemView, activity);
    }


    /**
     * One holder class serves both layouts. The job branch of bindJob uses dateTime, shiftColor,
     * projectName and the three value columns, and the doc branch uses dateTime, extraPayName and
     * commentView.
     */
    static public class JobViewHolder extends SwipeViewHolder implements SwipeStateListener {
        private Activity activity;
        public TextView dateTime;
        public TextView shiftColor;
        public TextView projectName;
        public TextView otHoursView;
        public TextView breaksView;
        public TextView amountView;
        public TextView extraPayName;
        public TextView commentView;

        JobViewHolder(View view, Activity activity) {
            super(view);
            this.activity = activity;
            this.dateTime = (TextView) view.findViewById(R.id.date_time);
            this.shiftColor = (TextView) view.findViewById(R.id.shift_type_color);
            this.projectName = (TextView) view.findViewById(R.id.projectName);
            this.otHoursView = (TextView) view.findViewById(R.id.ot_hours);
            this.breaksView = (TextView) view.findViewById(R.id.breaks);
            this.amountView = (TextView) view.findViewById(R.id.amount);
            this.extraPayName = (TextView) view.findViewById(R.id.extra_pay_name);
            this.commentView = (TextView) view.findViewById(R.id.comment);
            this.actionContainer = (LinearLayout) view.findViewById(R.id.item_delete);
            this.contentContainer = (RelativeLayout) view.findViewById(R.id.swipable_content);

        }

        @Override
        public void onItemSelected() {
            // Highlights the row while it is being swiped, using a darker grey in night mode.
            if (Utils.isNightMode(activity)) {
                contentContainer.setBackgroundColor(Color.argb(255, 40, 40, 40));
            }
            else {
                contentContainer.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemCleared() {
            // Restores the normal background and moves the content back to x 0, so a half-swiped
            // row does not stay offset.
            contentContainer.setBackgroundResource(R.drawable.custom_bg);
            contentContainer.setTranslationX(0f);
        }
    }
}
