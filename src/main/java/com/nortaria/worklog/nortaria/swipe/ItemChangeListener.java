package com.nortaria.worklog.nortaria.swipe;

/**
 * Reports a removed object together with its long id.
 */
public interface ItemChangeListener {
    void onItemRemoved(Object object, long id);
}
