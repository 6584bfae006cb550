package com.nortaria.worklog.nortaria;

public interface PositionListener {
	/**
	 * Called with the new position.
	 */
	public void onFieldChanged(int position);
}
