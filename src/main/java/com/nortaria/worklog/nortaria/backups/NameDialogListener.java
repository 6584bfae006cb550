/*
 * Single-method callback that receives the DialogFragment itself rather than a value.
 */
package com.nortaria.worklog.nortaria.backups;

import android.support.v4.app.DialogFragment;

/**
 * Returns the NameDialog result to its activity.
 */
public interface NameDialogListener {
	void onDialogResult(DialogFragment dialog);
}
