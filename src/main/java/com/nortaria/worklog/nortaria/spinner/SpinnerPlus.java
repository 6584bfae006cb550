/*
 * Extends Spinner so that a second listener, set through setOnItemSelectedEvenIfUnchangedListener,
 * is called right after each setSelection(int), with the selected view, the position and its item
 * id.
 */
package com.nortaria.worklog.nortaria.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner that notifies an extra listener on every setSelection call, even if the selected position did not change.
 */
public class SpinnerPlus extends Spinner {

    AdapterView.OnItemSelectedListener listener;

    public SpinnerPlus(Context context) {
        super(context);
    }

    public SpinnerPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        // The base selection runs first, so getSelectedView reflects the new position. The extra
        // listener is called only when one has been set.
        super.setSelection(position);
        if (listener != null)
            listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
    }
}
