/*
 * Builds a table of bordered text cells inside a LinearLayout looked up by id, which is emptied
 * first. Rows are horizontal LinearLayouts: one header row, one current body row and one footer
 * row. Cells are appended to a row, and passing commit=true on a row's last cell gives that cell
 * an end border and adds the row to the container. Each row object should be committed only once,
 * because adding a view that already has a parent throws. Widths and heights are in dp and
 * converted through Utils.dpToPx.
 */
package com.nortaria.worklog.nortaria;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TableBuilder {
    private LinearLayout container;
    private Activity activity;
    private LinearLayout headerRow;

    private LinearLayout currentRow;
    /**
     * Footer row height in dp; the header uses headerHeight and body rows use rowHeight.
     */
    private final int footerHeight = 30;
    public final int headerHeight = 40;
    /**
     * newRow reads this value, so a change affects only rows created afterwards.
     */
    public int rowHeight = 20;
    private LinearLayout footerRow;

    public TableBuilder(Activity ma, int tableId) {
        activity = ma;

        // The id must name a LinearLayout in the activity's current layout; removeAllViews drops
        // any earlier table.
        container = activity.findViewById(tableId);
        container.removeAllViews();

        headerRow = new LinearLayout(activity);
        LinearLayout.LayoutParams headerContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(headerHeight));
        headerRow.setLayoutParams(headerContainer);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);

        footerRow = new LinearLayout(activity);
        LinearLayout.LayoutParams footerContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(footerHeight));
        footerRow.setLayoutParams(footerContainer);
        footerRow.setOrientation(LinearLayout.HORIZONTAL);
    }

    // Builds a bordered cell; the top and start borders are always drawn, the bottom and end borders on request.
    private RelativeLayout createCell(String str, int cellWidth, int sp, Typeface style, int borderThickness, int textAlign, int bkgColor, boolean right, boolean bottom) {
        RelativeLayout cell = new RelativeLayout(activity);
        // The thickness is given in dp: header and footer cells pass 2, body cells pass 1.
        int borderPx = Utils.dpToPx(borderThickness);
        // The cell has a fixed width and fills the row's height.
        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(Utils.dpToPx(cellWidth), RelativeLayout.LayoutParams.MATCH_PARENT);
        cell.setLayoutParams(containerLayout);
        cell.setBackgroundColor(bkgColor);

        View topBorder = new View(activity);
        RelativeLayout.LayoutParams topblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, borderPx);
        topblp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topBorder.setLayoutParams(topblp);
        topBorder.setBackgroundColor(Color.DKGRAY);
        cell.addView(topBorder);

        // The bottom flag adds a bottom border, so header and footer cells are closed on both sides.
        // Body cells rely on the next row's top border instead.
        if(bottom) {
            View bottomBorder = new View(activity);
            RelativeLayout.LayoutParams bbReparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, borderPx);
            bbReparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomBorder.setLayoutParams(bbReparams);
            bottomBorder.setBackgroundColor(Color.DKGRAY);
            cell.addView(bottomBorder);
        }

        // Callers pass commit as right, so only a row's last cell draws an end border; inner cells
        // rely on the next cell's start border.
        if(right) {
            View rightBorder = new View(activity);
            RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(borderPx, RelativeLayout.LayoutParams.MATCH_PARENT);
            blp.addRule(RelativeLayout.ALIGN_PARENT_END);
            rightBorder.setLayoutParams(blp);
            rightBorder.setBackgroundColor(Color.DKGRAY);
            cell.addView(rightBorder);
        }

        View leftBorder = new View(activity);
        RelativeLayout.LayoutParams lblp = new RelativeLayout.LayoutParams(borderPx, RelativeLayout.LayoutParams.MATCH_PARENT);
        lblp.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftBorder.setLayoutParams(lblp);
        leftBorder.setBackgroundColor(Color.DKGRAY);
        cell.addView(leftBorder);

        // The text view is as wide as the cell, with 8 dp margins on each side that keep the text
        // clear of the borders.
        RelativeLayout.LayoutParams textCellLayout = new RelativeLayout.LayoutParams(Utils.dpToPx(cellWidth), RelativeLayout.LayoutParams.MATCH_PARENT);
        textCellLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textCellLayout.setMargins(Utils.dpToPx(8), 0, Utils.dpToPx(8), 0);

        TextView valueView = new TextView(activity);
        valueView.setText(str);
        valueView.setLayoutParams(textCellLayout);
        valueView.setTextSize(sp);
        valueView.setTextColor(Color.BLACK);
        valueView.setTypeface(style);
        valueView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee repeat indefinitely.
        valueView.setMarqueeRepeatLimit(-1);

        // Only Gravity.END changes the alignment; any other value, START or CENTER included, gives
        // start-aligned, vertically centred text.
        if (textAlign == Gravity.END)
            valueView.setGravity(Gravity.END | Gravity.CENTER);
        else
            valueView.setGravity(Gravity.CENTER_VERTICAL);
        cell.addView(valueView);

        return cell;
    }

    public LinearLayout getCurrentRow() {
        return currentRow;
    }

    public void setRowHeight(int height) {
        rowHeight = height;
    }

    /**
     * Starts a new row and commits it at once, holding one cell with a dark bar barHeight dp tall
     * along its top. Afterwards currentRow is the bar row, so call newRow before adding body
     * cells, or they are appended to the bar.
     */
    public void addBar(int containerWidth, int barHeight) {
        newRow();

        RelativeLayout cell = new RelativeLayout(activity);

        int barHeightPx = Utils.dpToPx(barHeight);
        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(Utils.dpToPx(containerWidth), RelativeLayout.LayoutParams.MATCH_PARENT);
        cell.setLayoutParams(containerLayout);

        View bar = new View(activity);
        RelativeLayout.LayoutParams topblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeightPx);
        topblp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bar.setLayoutParams(topblp);
        bar.setBackgroundColor(Color.DKGRAY);
        cell.addView(bar);

        LinearLayout barRow = currentRow;
        barRow.addView(cell);
        container.addView(barRow);
    }

    public void addHeaderCell(String value, int cellWidth, int textAlign, int bkgColor, boolean commit) {
        // Header cells use 14sp bold text, a 2 dp border and a bottom border, so the header is
        // closed above the first body row.
        RelativeLayout cell = createCell(value, cellWidth, 14, Typeface.DEFAULT_BOLD, 2, textAlign, bkgColor, commit, true);
        headerRow.addView(cell);
        if (commit) {
            container.addView(headerRow);
        }
    }

    public LinearLayout getContainer() {
        return container;
    }

    public void addRowCell(String value, int cellWidth, int textAlign, int bkgColor, boolean commit) {
        // Body cells use 12sp text, a 1 dp border and no bottom border. newRow must have been
        // called first, or currentRow is null and this throws NullPointerException.
        RelativeLayout cell = createCell(value, cellWidth, 12, Typeface.DEFAULT, 1, textAlign, bkgColor, commit, false);
        currentRow.addView(cell);
        if (commit)
            container.addView(currentRow);
    }

    public void newRow() {
        // The height is fixed when the row is created, from the current rowHeight.
        LinearLayout.LayoutParams rowStyle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(rowHeight));
        currentRow = new LinearLayout(activity);
        currentRow.setLayoutParams(rowStyle);
        currentRow.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void addFooterCell(String value, int cellWidth, int textAlign, int bkgColor, boolean commit) {
        // Footer cells share the header's style, including the bottom border that closes the
        // table.
        RelativeLayout cell = createCell(value, cellWidth, 14, Typeface.DEFAULT_BOLD, 2, textAlign, bkgColor, commit, true);
        footerRow.addView(cell);
        if (commit) {
            container.addView(footerRow);
        }
    }

    /**
     * The header and footer row objects keep their cells, so later header or footer cells are
     * appended after the old ones.
     */
    public void clear() {
        container.removeAllViews();
    }
}
