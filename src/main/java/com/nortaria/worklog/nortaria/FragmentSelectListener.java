/*
 * Callback that hands a chosen DialogFragment to its implementer.
 */
package com.nortaria.worklog.nortaria;

import android.support.v4.app.DialogFragment;

public interface FragmentSelectListener {
	void onFragmentSelected(DialogFragment fragment);
}
