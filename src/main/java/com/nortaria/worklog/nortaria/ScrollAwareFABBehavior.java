/*
 * A CoordinatorLayout behavior that hides a floating action button while content scrolls down and
 * shows it again when content scrolls up. The (Context, AttributeSet) constructor is the form
 * CoordinatorLayout calls when the behavior is named in a layout.
 */
package com.nortaria.worklog.nortaria;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Claiming vertical scrolls makes the layout deliver the onNestedScroll calls below. Other
        // axes fall back to the default decision.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton target, View directTargetChild, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, target, directTargetChild, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A positive dyConsumed means the content moved down. The visibility checks keep hide and
        // show from repeating on every scroll step.
        if (dyConsumed > 0 && target.getVisibility() == View.VISIBLE) {
            target.hide();
        } else if (dyConsumed < 0 && target.getVisibility() != View.VISIBLE) {
            target.show();
        }
    }
}
