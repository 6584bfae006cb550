/*
 * An image view that paints itself as a filled circle in its current color and, when tapped, opens
 * a ColorPickerDialog whose selection becomes the new color. The color starts at the primary color
 * resource, is read through getBtnColor and is replaced through setColor, which also schedules a
 * redraw.
 */
package com.nortaria.worklog.nortaria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nortaria.worklog.R;

public class ColorImageButton extends ImageView implements View.OnClickListener {

    /**
     * Field initializers run after the super constructor returns, so getContext() already holds
     * the context passed in by whichever constructor is used.
     */
    private int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);
    private Context context;

    public ColorImageButton(Context context) {
        super(context);

        this.context = context;

        setOnClickListener(this);
    }

    public ColorImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.context = context;

        setOnClickListener(this);
    }

    public ColorImageButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        this.context = context;

        setOnClickListener(this);
    }

    public int getBtnColor() {
        return color;
    }

    @Override
    public void onClick(View v) {
        // A new dialog is built on every tap, and its listener closes over this button, so the
        // picked color goes straight to setColor.
        ColorPickerDialog dialog = new ColorPickerDialog(context);
        dialog.setOnColorSelectListener(new ColorSelectListener() {
            @Override
            public void onColorSelected(View button, int color) {
                setColor(color);
            }
        });
        dialog.show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint brush = new Paint();
        brush.setAntiAlias(true);
        brush.setStyle(Paint.Style.FILL);
        brush.setColor(color);

        // The centre is offset by 0.7 px and the radius is half the width minus 2, using integer
        // halves: width 48 gives centre x 24.7 and radius 22. The radius depends only on width.
        canvas.drawCircle(getWidth() / 2 + 0.7f,
                getHeight() / 2 + 0.7f,
                getWidth() / 2 - 2, brush);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
