package com.nortaria.worklog.nortaria;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import com.nortaria.worklog.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener listener;
    private Context context;

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null unless both setListener and setContext were called before showing; a fragment
     * rebuilt from saved state has neither, so it then closes itself instead of showing a picker.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener != null && context != null) {
            setRetainInstance(true);
            Calendar c = Calendar.getInstance();
            boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
            // Arguments must be set. "mDate" is epoch milliseconds. Without it, the picker opens
            // at the current time.
            Bundle b = getArguments();
            if (b.containsKey("mDate")) {
                c.setTimeInMillis(b.getLong("mDate"));
            }
            // HOUR_OF_DAY is 0 to 23 whatever the display format.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            return new TimePickerDialog(context, R.style.MyDialogTheme, listener, hour, minute, is24HourFormat);
        }
        setShowsDialog(false);
        dismiss();
        return null;
    }
}
