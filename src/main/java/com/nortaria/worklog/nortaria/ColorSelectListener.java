/*
 * Callback that receives the tapped view and the chosen ARGB color.
 */
package com.nortaria.worklog.nortaria;

import android.view.View;

public interface ColorSelectListener {
	public void onColorSelected(View button, int color);
}
