/*
 * A dialog fragment that opens a themed date picker. It starts at the date stored in its
 * arguments, or at today when none is given, and reports the pick to the caller's listener. Both
 * the listener and the context must be set before the dialog is created.
 */
package com.nortaria.worklog.nortaria;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.nortaria.worklog.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
	
	private DatePickerDialog.OnDateSetListener dateSetListener;
	private Context context;
	
	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
		this.dateSetListener = dateSetListener;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (this.dateSetListener == null || this.context == null)
			return null;

		// Retaining the instance keeps the listener and context fields, which are set by method
		// calls rather than arguments, across configuration changes.
		this.setRetainInstance(true);
		final Calendar c = Calendar.getInstance();

		Bundle bundle = this.getArguments();
		// "mDate" holds epoch milliseconds. Without it the calendar keeps the current time.
		if (bundle.containsKey("mDate")) {
			c.setTimeInMillis(bundle.getLong("mDate"));
		}
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects. March is passed as 2.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		return new DatePickerDialog(context, R.style.MyDialogTheme, dateSetListener,
				year, month, day);
	}
}
