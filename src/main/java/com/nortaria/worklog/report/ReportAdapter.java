/*
 * Shows report rows in a RecyclerView, using each row's type as its view type, so one value picks
 * both the layout and the binding rules. The report list is passed to setItems, and the title and
 * labels come from the bundle passed to setHeaderArgs. That bundle's "kind" value decides whether
 * ordinary rows show a quantity or a money amount. Title and totals rows take their own paths and
 * return early. Every other row shares one binding path, with extra color handling for the
 * project-valued and comment types.
 */
package com.nortaria.worklog.report;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Money;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter {
    /**
     * TYPE_ITEM, TYPE_PROJECT and TYPE_SHIFT_TYPES are all 2. Rows of these three kinds therefore
     * share a view type and layout, and any check against one of them matches all three.
     */
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_TITLE = 4;
    public static final int TYPE_TOTALS = 5;
    public static final int TYPE_PROJECT = 2;
    public static final int TYPE_EMPLOYER = 1;
    public static final int TYPE_COMMENT = 3;
    public static final int TYPE_SHIFT_TYPES = 2;

    /**
     * Holds the header names and "kind". bindRow reads "kind" without a null check for every row
     * that is not a title or totals row, so setHeaderArgs must be called before those rows are
     * bound.
     */
    private Bundle headerArgs;

    private List<ReportRow> items;

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view can be created before setItems is called.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setHeaderArgs(Bundle b) {
        headerArgs = b;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;

        bindRow(h, position);
    }

    /**
     * Title rows build a header line from headerArgs and return. Totals rows show a total label,
     * duration and an optional amount, then return. All other rows get their name, then quantity
     * or money depending on "kind", then color for the project-valued and comment types.
     */
    public void bindRow(ViewHolder h, int position) {
        ReportRow item = items.get(position);

        if(item.getType() == TYPE_TITLE) {

            // Hidden first so that a recycled title view stays hidden when headerArgs is null or
            // the header ends up empty.
            h.titleView.setVisibility(View.GONE);
            if(headerArgs != null) {
                String header = "";
                if (!headerArgs.getString("employerName").isEmpty()) {
                    header += " • " + headerArgs.getString("employerName");
                }
                // kind: 0 projects, 1 shift types, 2 items
                if (headerArgs.getInt("kind") == 0) {
                    if (!headerArgs.getString("projectName").isEmpty()) {
                        header += " • " + headerArgs.getString("projectName");
                    }
                } else if (headerArgs.getInt("kind") == 1) {
                    if (!headerArgs.getString("shiftTypeName").isEmpty()) {
                        header += " • " + headerArgs.getString("shiftTypeName");
                    }
                }
                // For example, employer "North Yard" with kind 0 and project "Roof" gives " •
                // North Yard • Roof". With kind 2, no second part is added.
                h.titleView.setText(header);

                if (!header.isEmpty()) h.titleView.setVisibility(View.VISIBLE);
            }

            return;
        }
        if(item.getType() == TYPE_TOTALS) {

            h.nameView.setText(App.getInstance().getString(R.string.total));

            h.durationView.setText(Utils.formatDuration(item.getDuration()));

            long amount = item.getAmount();

            // Views are reused between positions, so each optional view is hidden first and shown
            // again only when there is a value; otherwise a stale amount could stay on screen.
            h.amountView.setVisibility(View.GONE);

            if (amount != 0) {
                h.amountView.setText(new Money(amount).formatCurrency());
                h.amountView.setVisibility(View.VISIBLE);
            }

            return;
        }

        h.nameView.setText(item.getName());

        // Kind 2 is the item report: the amount slot shows quantity and unit, and the duration is
        // hidden when it is zero.
        if(headerArgs.getInt("kind") == 2) {
            float qty = item.getQuantity();

            h.amountView.setVisibility(View.GONE);

            if (qty != 0) {
                // A quantity of 2.5 with unit "kg" shows as "2.5 kg"; Float.toString decides the
                // decimal form.
                h.amountView.setText(Float.toString(qty) + " " + item.getUnit());
                h.amountView.setVisibility(View.VISIBLE);
            }
            long duration = item.getDuration();

            h.durationView.setVisibility(View.GONE);
            if (duration != 0) {
                h.durationView.setText(Utils.formatDuration(duration));
                h.durationView.setVisibility(View.VISIBLE);
            }
        } else {
            // Other kinds show money only when the amount is non-zero; the duration is always
            // shown, even when it is zero.
            long amount = item.getAmount();

            h.amountView.setVisibility(View.GONE);
            if (amount != 0) {
                h.amountView.setText(new Money(amount).formatCurrency());
                h.amountView.setVisibility(View.VISIBLE);
            }

            h.durationView.setText(Utils.formatDuration(item.getDuration()));
        }

        // Because TYPE_PROJECT is 2, item and shift type rows get their color strip here too.
        if(item.getType() == TYPE_PROJECT || item.getType() == TYPE_COMMENT) {
            h.colorView.setBackgroundColor(item.getColor());
        }

        if(item.getType() == TYPE_COMMENT) {
            if (item.isHighlighted()) {
                // highlightView is null when the inflated layout has no R.id.back, so the tint is
                // skipped for such layouts.
                if (h.highlightView != null) {
                    int red = Color.red(item.getColor());
                    int green = Color.green(item.getColor());
                    int blue = Color.blue(item.getColor());
                    // The row color is reused at alpha 30 out of 255, giving a faint tint behind
                    // the highlighted comment.
                    h.highlightView.setBackgroundColor(Color.argb(30, red, green, blue));
                    h.highlightView.setVisibility(View.VISIBLE);
                }
            } else {
                if (h.highlightView != null) h.highlightView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the whole list and redraws every row; the adapter keeps a reference to the list it
     * was given.
     */
    public void setItems(List<ReportRow> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // report_jobs_1 is the default. It is kept for TYPE_EMPLOYER and any type not listed
        // below, and the other types replace it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_1, parent, false);

        if (viewType == TYPE_PROJECT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_2, parent, false);
        } else if(viewType == TYPE_COMMENT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_3, parent, false);
        } else if(viewType == TYPE_TITLE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_title, parent, false);
        } else if(viewType == TYPE_TOTALS) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_totals, parent, false);
        }

        return new ViewHolder(v);
    }

    /**
     * findViewById returns null for any id the inflated layout lacks, so a holder only has the
     * fields its layout defines; bindRow null-checks only highlightView.
     */
    public static class ViewHolder extends SwipeViewHolder {
        public TextView nameView, durationView, amountView, colorView, titleView;
        public FrameLayout highlightView;

        ViewHolder(View v) {
            super(v);

            this.nameView = (TextView) v.findViewById(R.id.name);
            this.durationView = (TextView) v.findViewById(R.id.duration);
            this.amountView = (TextView) v.findViewById(R.id.amount);
            this.colorView = (TextView) v.findViewById(R.id.job_color);
            this.titleView = (TextView) v.findViewById(R.id.title);
            this.highlightView = (FrameLayout) v.findViewById(R.id.back);
        }
    }
}
