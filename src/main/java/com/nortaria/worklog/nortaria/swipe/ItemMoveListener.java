package com.nortaria.worklog.nortaria.swipe;

/**
 * SwipeCallback ignores the result of onItemMove.
 */
public interface ItemMoveListener {
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Gets the swiped holder's adapter position and the swipe direction.
     */
    void onItemSwiped(int oldPosition, int direction);

    void onDragFinished();
}
