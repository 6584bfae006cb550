/*
 * Single-method unit of work that TaskRunner runs off the UI thread.
 */
package com.nortaria.worklog.nortaria.a;

public interface BackgroundJob {
    void perform();
}
