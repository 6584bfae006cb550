/*
 * A RecyclerView holder exposing the two containers SwipeCallback uses, which stay null unless a
 * subclass assigns them.
 */
package com.nortaria.worklog.nortaria.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class SwipeViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup contentContainer;
    public ViewGroup actionContainer;
    public SwipeViewHolder(View itemView) {
        super(itemView);
    }
}
