/*
 * Shows a title-less dialog of 24 image buttons, each painted as a solid oval in one palette color
 * and tagged with that color. Tapping any button passes the tagged color to the registered
 * ColorSelectListener and then closes the dialog. Callers construct it, set the listener, then
 * call show. The buttons and colors lists are filled in onCreate and paired by index, so the order
 * of ids b1 to b24 and the order of the color list together decide which color sits where.
 * isLightColor is a static membership test against a fixed subset of the same palette.
 */
package com.nortaria.worklog.nortaria;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.nortaria.worklog.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog extends Dialog {

	/**
	 * Opaque ARGB ints, alpha 0xFF. Every one is added to the colors list in onCreate, and that
	 * order, not this one, places them on the buttons.
	 */
	public static int
		RED_100 = Color.argb(0xFF, 0xEF, 0x9A, 0x9A),	//FFEF9A9A
		RED_500 = Color.argb(0xFF, 0xF4, 0x43, 0x36),	//FFF44336
		PINK_100 = Color.argb(0xFF, 0xF4, 0x8F, 0xB1),	//FFF48FB1
		PINK_500 = Color.argb(0xFF, 0xE9, 0x1E, 0x63),	//FFE91E63
		PURPLE_100 = Color.argb(0xFF, 0xCE, 0x93, 0xD8),	//FFCE93D8
		PURPLE_500 = Color.argb(0xFF, 0x9C, 0x27, 0xB0),	//FF9C27B0
		INDIGO_100 = Color.argb(0xFF, 0x9F, 0xA8, 0xDA),	//FF9FA8DA
		INDIGO_500 = Color.argb(0xFF, 0x3F, 0x51, 0xB5),	//FF3F51B5
		BLUE_100 = Color.argb(0xFF, 0x90, 0xCA, 0xF9),	//FF90CAF9
		BLUE_500 = Color.argb(0xFF, 0x21, 0x96, 0xF3),	//FF2196F3
		CYAN_100 = Color.argb(0xFF, 0x80, 0xDE, 0xEA),	//FF80DEEA
		CYAN_500 = Color.argb(0xFF, 0x00, 0xBC, 0xD4),	//FF00BCD4
		TEAL_100 = Color.argb(0xFF, 0x80, 0xCB, 0xC4),	//FF80CBC4
		TEAL_500 = Color.argb(0xFF, 0x00, 0x96, 0x88),	//FF009688
		GREEN_100 = Color.argb(0xFF, 0x9A, 0xD6, 0xA7),	//FF9AD6A7
		GREEN_500 = Color.argb(0xFF, 0x4C, 0xAF, 0x50),	//FF4CAF50
		YELLOW_100 = Color.argb(0xFF, 0xFF, 0xF5, 0x9D),	//FFFFF59D
		YELLOW_500 = Color.argb(0xFF, 0xFF, 0xEB, 0x3B),	//FFFFEB3B
		ORANGE_100 = Color.argb(0xFF, 0xFF, 0xCC, 0x80),	//FFFFCC80
		ORANGE_500 = Color.argb(0xFF, 0xFF, 0x98, 0x00),	//FFFF9800
		BROWN_100 = Color.argb(0xFF, 0xBC, 0xAA, 0xA4),	//FFBCAAA4
		BROWN_500 = Color.argb(0xFF, 0x79, 0x55, 0x48),	//FF795548
		BLUE_GREY_100 = Color.argb(0xFF, 0xB0, 0xBE, 0xC5),	//FFB0BEC5
		BLUE_GREY_500 = Color.argb(0xFF, 0x60, 0x7D, 0x8B);	//FF607D8B

	/**
	 * May stay null. The click handler checks it, so a tap with no listener still closes the
	 * dialog.
	 */
	private ColorSelectListener listener;

	private List<ImageButton> buttons;
	private List<Integer> colors;
	
	/**
	 * One handler is shared by all 24 buttons. It learns which color was chosen only from the
	 * view's Integer tag set in onCreate. It dismisses after notifying, so the listener runs while
	 * the dialog is still showing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null)
				listener.onColorSelected(v, (Integer) v.getTag());
			dismiss();
		}
	};
	
	/**
	 * Builds the list on every call and matches by exact int value through Integer.equals. Any
	 * difference, alpha included, makes the result false. For example, Color.WHITE and YELLOW_500
	 * return true, and RED_100 returns false.
	 */
	public static boolean isLightColor(int color) {
		List<Integer> lightColors = new ArrayList<>();
		lightColors.add(BLUE_100);
		lightColors.add(CYAN_100);
		lightColors.add(TEAL_100);
		lightColors.add(GREEN_100);
		lightColors.add(YELLOW_100);
		lightColors.add(YELLOW_500);
		lightColors.add(ORANGE_100);
		lightColors.add(BLUE_GREY_100);
		lightColors.add(Color.WHITE);
        return lightColors.contains(color);
    }
	
	/**
	 * Replaces the button's background with an oval ShapeDrawable, so each button is drawn as a
	 * colored circle instead of a rectangle.
	 */
	private void applyColorBackground(ImageButton button, int bgColor) {
        ShapeDrawable bg = new ShapeDrawable(new OvalShape());

        bg.setBounds(58, 58, 58, 58);

        bg.getPaint().setStyle(Paint.Style.FILL);
        bg.getPaint().setColor(bgColor);

        if (Build.VERSION.SDK_INT >= 16)
            button.setBackground(bg);
        else
            button.setBackground(bg);
	}
	
	public ColorPickerDialog(Context context) {
		super(context);
	}
	
	/**
	 * Must be set before the user taps a button, or the choice is dropped. A later call replaces
	 * the earlier listener.
	 */
	public void setOnColorSelectListener(ColorSelectListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this call has
		// to stay above setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nortaria_color_dialog);
		
		// List position i becomes button i in the loop below, so this id order fixes where each
		// color appears.
		buttons = new ArrayList<>();
		buttons.add((ImageButton)findViewById(R.id.b1));
		buttons.add((ImageButton)findViewById(R.id.b2));
		buttons.add((ImageButton)findViewById(R.id.b3));
		buttons.add((ImageButton)findViewById(R.id.b4));
		buttons.add((ImageButton)findViewById(R.id.b5));
		buttons.add((ImageButton)findViewById(R.id.b6));
		buttons.add((ImageButton)findViewById(R.id.b7));
		buttons.add((ImageButton)findViewById(R.id.b8));
		buttons.add((ImageButton)findViewById(R.id.b9));
		buttons.add((ImageButton)findViewById(R.id.b10));
		buttons.add((ImageButton)findViewById(R.id.b11));
		buttons.add((ImageButton)findViewById(R.id.b12));
		buttons.add((ImageButton)findViewById(R.id.b13));
		buttons.add((ImageButton)findViewById(R.id.b14));
		buttons.add((ImageButton)findViewById(R.id.b15));
		buttons.add((ImageButton)findViewById(R.id.b16));
		buttons.add((ImageButton)findViewById(R.id.b17));
		buttons.add((ImageButton)findViewById(R.id.b18));
		buttons.add((ImageButton)findViewById(R.id.b19));
		buttons.add((ImageButton)findViewById(R.id.b20));
		buttons.add((ImageButton)findViewById(R.id.b21));
		buttons.add((ImageButton)findViewById(R.id.b22));
		buttons.add((ImageButton)findViewById(R.id.b23));
		buttons.add((ImageButton)findViewById(R.id.b24));

		// Same order as the palette fields. Index 0, RED_100, paints b1, and index 23,
		// BLUE_GREY_500, paints b24.
		colors = new ArrayList<>();
		colors.add(RED_100);
		colors.add(RED_500);
		colors.add(PINK_100);
		colors.add(PINK_500);
		colors.add(PURPLE_100);
		colors.add(PURPLE_500);
		colors.add(INDIGO_100);
		colors.add(INDIGO_500);
		colors.add(BLUE_100);
		colors.add(BLUE_500);
		colors.add(CYAN_100);
		colors.add(CYAN_500);
		colors.add(TEAL_100);
		colors.add(TEAL_500);
		colors.add(GREEN_100);
		colors.add(GREEN_500);
		colors.add(YELLOW_100);
		colors.add(YELLOW_500);
		colors.add(ORANGE_100);
		colors.add(ORANGE_500);
		colors.add(BROWN_100);
		colors.add(BROWN_500);
		colors.add(BLUE_GREY_100);
		colors.add(BLUE_GREY_500);
		
		// The bound comes from buttons, so colors must hold at least as many entries as there are
		// buttons.
		for (int i = 0; i < buttons.size(); i++) {
			int color = colors.get(i);
			applyColorBackground(buttons.get(i), color);
			// Stores the boxed color that clickListener casts back to Integer when the button is
			// tapped.
			buttons.get(i).setTag(colors.get(i));
			buttons.get(i).setOnClickListener(clickListener);
		}
	}
}
