/*
 * SwipeCallback calls onItemSelected when a drag or swipe starts and onItemCleared when the view
 * is cleared.
 */
package com.nortaria.worklog.nortaria.swipe;

public interface SwipeStateListener {
    void onItemSelected();
    void onItemCleared();
}
