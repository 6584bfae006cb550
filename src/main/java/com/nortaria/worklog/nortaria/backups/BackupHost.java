/*
 * Declares the single hook through which a backup helper receives a FragmentActivity.
 */
package com.nortaria.worklog.nortaria.backups;

import android.support.v4.app.FragmentActivity;

public interface BackupHost {
	public void attach(FragmentActivity activity);
}
