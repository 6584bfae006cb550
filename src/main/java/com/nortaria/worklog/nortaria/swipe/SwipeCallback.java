/*
 * Adapts ItemTouchHelper gestures for lists whose holders are SwipeViewHolder. getMovementFlags
 * allows vertical drag and grants the configured swipe directions only to holders with an action
 * container. onChildDraw slides the content container during a swipe, paints the uncovered strip
 * and toggles the action container. Moves and swipes are forwarded to ItemMoveListener. A drag
 * flag set in onSelectedChanged makes onDragFinished fire once when the drag returns to idle.
 * Holders implementing SwipeStateListener are told when they are selected and cleared.
 */
package com.nortaria.worklog.nortaria.swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public class SwipeCallback extends ItemTouchHelper.Callback {
    /**
     * The listener receives every move, swipe and drag end reported by this callback.
     */
    private final ItemMoveListener listener;

    private boolean swipeEnabled = false;
    private boolean dragEnabled = false;
    /**
     * These are ItemTouchHelper direction bits, applied only to holders that have an action
     * container.
     */
    private int swipeFlags = 0;

    /**
     * The flags are used as swipe flags only for holders that have an action container. The two
     * booleans are what isLongPressDragEnabled() and isItemViewSwipeEnabled() return.
     */
    public SwipeCallback(ItemMoveListener listener, boolean dragEnabled, boolean swipeEnabled, int flags) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
        this.dragEnabled = dragEnabled;
        this.swipeFlags = flags;
    }

    // Dragging up and down is always allowed; items without an action container cannot be swiped.
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every holder must be a SwipeViewHolder, or this cast throws.
        SwipeViewHolder swipeViewHolder = (SwipeViewHolder) viewHolder;
        int swipeFlags;
        if (swipeViewHolder.actionContainer == null) {
            swipeFlags = 0;
        } else {
            swipeFlags = this.swipeFlags;
        }
        // 3 is ItemTouchHelper.UP (1) combined with DOWN (2).
        return makeMovementFlags(3, swipeFlags);
    }

    // While swiping, paints the uncovered background and slides the content; the action container shows only while the finger is down.
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            Paint p = new Paint();
            // When the layout direction is RTL (1), a positive dX can show the action container; otherwise a
            // negative dX can. The opposite direction always hides it.
            if (ViewCompat.getLayoutDirection(itemView) == 1) {
                if (dX > 0) {
                    p.setColor(Color.LTGRAY);
                    // In RTL the strip runs from the left edge to left plus dX, so a dX of 200
                    // paints the first 200 pixels.
                    c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom(), p);
                    SwipeViewHolder svh = (SwipeViewHolder) viewHolder;
                    // Only the content container moves, because super.onChildDraw is not called
                    // for swipes and the item view itself stays in place over the painted strip.
                    svh.contentContainer.setTranslationX(dX);
                    if (isCurrentlyActive) {
                        svh.actionContainer.setVisibility(View.VISIBLE);
                    } else {
                        // Once the finger lifts and the settle animation runs, the actions are
                        // hidden again.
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
                    // In LTR a negative dX uncovers the right edge: with right 1080 and dX -200,
                    // the strip spans 880 to 1080.
                    c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                    SwipeViewHolder svh = (SwipeViewHolder) viewHolder;
                    // contentContainer must be non-null here, whereas actionContainer is
                    // guaranteed only because getMovementFlags allows no swipe without it.
                    svh.contentContainer.setTranslationX(dX);
                    if (isCurrentlyActive) {
                        svh.actionContainer.setVisibility(View.VISIBLE);
                    } else {
                        svh.actionContainer.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Drag and other states use the default drawing, which translates the whole item view.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Passes viewHolder.getAdapterPosition() and the swipe direction on to onItemSwiped.
        listener.onItemSwiped(viewHolder.getAdapterPosition(), direction);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Both a drag and a swipe count as selection for the holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof SwipeStateListener) {
                ((SwipeStateListener) viewHolder).onItemSelected();
            }
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragInProgress = true;
        }
        // The flag limits onDragFinished to one call per drag that ends, and a swipe ending in
        // idle does not trigger it.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (dragInProgress) {
                listener.onDragFinished();
                dragInProgress = false;
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * The field starts false and is set only between a drag start and the next idle state.
     */
    private boolean dragInProgress = false;

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The helper calls this when the interaction and its animation end, and the holder can
        // then undo what it did in onItemSelected.
        if (viewHolder instanceof SwipeStateListener) {
            ((SwipeStateListener) viewHolder).onItemCleared();
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning false means ItemTouchHelper does not call onMoved, so the listener must
        // reorder its data and notify the adapter itself.
        return false;
    }
}
