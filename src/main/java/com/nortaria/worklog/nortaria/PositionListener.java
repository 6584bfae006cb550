package com.nortaria.worklog.nortaria;

public interface PositionListener {
	/**
	 * Called with the id of the edited view.
	 */
	public void onFieldChanged(int viewId);
}
