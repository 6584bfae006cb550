/*
 * No-argument callback: the event carries no plan data.
 */
package com.nortaria.worklog.notifier;

/** Told when the purchased plan changes */
public interface PlanListener {
    void onPlanChanged();
}
