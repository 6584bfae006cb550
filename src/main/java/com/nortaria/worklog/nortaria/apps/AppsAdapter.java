/*
 * Displays AppInfo entries as rows of a RecyclerView. createItemViewHolder inflates each row, and
 * AppViewHolder looks up its views. bindAppItem then fills in the text, loads the icon from a
 * drawable resource URI built from the icon name, and sets a click listener. The listener opens
 * the link either as a web address or as a Play Store details page. Items arrive through setApps,
 * and the count stays zero until then.
 */
package com.nortaria.worklog.nortaria.apps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.swipe.SwipeViewHolder;

import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter {
    private Activity activity;

    private List<AppInfo> apps;

    public AppsAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list means setApps has not been called yet, so nothing is shown.
        return apps != null ? apps.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createItemViewHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, final int position) {
        // The cast holds because onCreateViewHolder only returns createItemViewHolder's
        // AppViewHolder.
        AppViewHolder holder = (AppViewHolder) itemViewHolder;
        bindAppItem(holder, position);
    }

    public void bindAppItem(AppViewHolder holder, int position) {
        final AppInfo info = apps.get(position);
        holder.nameView.setText(info.getName());
        holder.descriptionView.setText(info.getDescription());
        try {
            // The URI points to the drawable named by getIconName in this app's package, and any
            // exception while parsing or setting it is ignored, leaving the icon as it was.
            Uri path = Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/drawable/" + info.getIconName());
            holder.iconView.setImageURI(path);
        } catch (Exception ignored) {
        }

        // A new listener is set on every bind so that it captures this row's info rather than that
        // of an earlier row on a recycled holder.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String link = info.getLink();
                try {
                    // the link is either a web address or a Play Store package name
                    if (info.isUrl()) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } else {
                        // A non-URL link is treated as a package name and appended as the id
                        // parameter, so "com.example.app" opens that app's details page.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + link)));
                    }
                } catch (Exception ignored) {
                }

            }
        });
    }

    public void setApps(List<AppInfo> items) {
        // Stores the caller's list, not a copy, then calls notifyDataSetChanged().
        this.apps = items;
        notifyDataSetChanged();
    }

    public AppViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nortaria_app_item, parent, false);
        return new AppViewHolder(v);
    }

    /**
     * contentContainer and actionContainer are never set here, so with SwipeCallback these rows
     * get no swipe flags.
     */
    public static class AppViewHolder extends SwipeViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public ImageView iconView;
        public RelativeLayout contentView;

        AppViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            iconView = (ImageView) itemView.findViewById(R.id.img);
            // The swipable_content layout is the row's click target.
            contentView = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }
    }
}
