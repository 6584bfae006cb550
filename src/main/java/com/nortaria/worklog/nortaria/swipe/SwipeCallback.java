package com.nortaria.worklog.nortaria.swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.g.t;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Hands swipes and drags to an ItemMoveListener and draws the swipe background itself. Every
 * holder must be a SwipeViewHolder, or the casts fail.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener listener;

    private boolean swipeEnabled = false;
    private boolean dragEnabled = false;
    private int swipeFlags = 0;

    /**
     * The flags are used as swipe flags only for holders that have an action container. The two
     * booleans are what a() and b() return.
     */
    public SwipeCallback(ItemMoveListener listener, boolean swipeEnabled, boolean dragEnabled, int flags) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
        this.dragEnabled = dragEnabled;
        this.swipeFlags = flags;
    }

    // Dragging up and down is always allowed; items without an action container cannot be swiped.
    @Override
    public int a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        SwipeViewHolder swipeViewHolder = (SwipeViewHolder) viewHolder;
        int swipeFlags;
        if (swipeViewHolder.actionContainer == null) {
            swipeFlags = 0;
        } else {
            swipeFlags = this.swipeFlags;
        }
        return b(3, swipeFlags);
    }

    // While swiping, paints the uncovered background and slides the content; the action container shows only while the finger is down.
    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Both containers are used without a null check. The superclass is skipped here, so
            // only contentContainer moves, not the whole item.
            View itemView = viewHolder.a;
            Paint p = new Paint();
            // When t.f returns 1, a positive dX can show the action container; otherwise a
            // negative dX can. The opposite direction always hides it.
            if (t.f(itemView) == 1) {
                if (dX > 0) {
                    p.setColor(Color.LTGRAY);
                    c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getRight() + dX, itemView.getBottom(), p);
                    SwipeViewHolder svh = (SwipeViewHolder) viewHolder;
                    svh.contentContainer.setTranslationX(dX);
                    if (isCurrentlyActive) {
                        svh.actionContainer.setVisibility(View.VISIBLE);
                    } else {
                        svh.actionContainer.setVisibility(View.GONE);
                    }
                } else {
                    p.setColor(Color.LTGRAY);
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                    SwipeViewHolder svh = (SwipeViewHolder) viewHolder;
                    svh.contentContainer.setTranslationX(dX);
                    svh.actionContainer.setVisibility(View.GONE);
                }
            } else {
                if (dX > 0) {
                    p.setColor(Color.LTGRAY);
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                    SwipeViewHolder svh = (SwipeViewHolder) viewHolder;
                    svh.contentContainer.setTranslationX(dX);
                    svh.actionContainer.setVisibility(View.GONE);
                } else {
                    p.setColor(Color.LTGRAY);
                    // Example: right=1080 and dX=-200 fill x from 880 to 1080.
                    c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                    SwipeViewHolder svh = (SwipeViewHolder) viewHolder;
                    svh.contentContainer.setTranslationX(dX);
                    if (isCurrentlyActive) {
                        svh.actionContainer.setVisibility(View.VISIBLE);
                    } else {
                        svh.actionContainer.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int direction) {
        // Passes viewHolder.e() and the swipe direction on to onItemMoved.
        listener.onItemMoved(viewHolder.e(), direction);
    }

    @Override
    public boolean a() {
        return swipeEnabled;
    }

    @Override
    public void b(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state notifies a holder that implements SwipeStateListener.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeStateListener) {
                ((SwipeStateListener) viewHolder).onItemSelected();
            }
        }
        // This flag makes onDragFinished fire once, on the first idle after a drag, and never
        // after a swipe alone.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragInProgress = true;
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (dragInProgress) {
                listener.onDragFinished();
                dragInProgress = false;
            }
        }
        // The superclass runs after the listener calls.
        super.b(viewHolder, actionState);
    }

    @Override
    public boolean b() {
        return dragEnabled;
    }

    private boolean dragInProgress = false;

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass runs first, then the holder gets onItemCleared.
        super.d(recyclerView, viewHolder);
        if (viewHolder instanceof SwipeStateListener) {
            ((SwipeStateListener) viewHolder).onItemCleared();
        }
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The listener's answer is ignored, and false is always returned.
        listener.onItemMove(viewHolder.e(), target.e());
        return false;
    }
}
