/*
 * Holds one display line of a report: a name inherited from NamedEntity, summed duration and money
 * amount, a row type that selects the adapter's layout, a color, and an optional quantity with its
 * unit. The report builders create rows, and ReportAdapter only reads them.
 */
package com.nortaria.worklog.report;

import com.nortaria.worklog.nortaria.NamedEntity;

public class ReportRow extends NamedEntity {

    private long duration;
    private long amount;
    private int type;
    private int color;
    private boolean highlighted;
    private float quantity;
    private String unit;

    /**
     * type should be one of the ReportAdapter TYPE_ constants. Quantity and unit are shown only in
     * the item report (kind 2). highlighted is read only for comment rows, and every builder shown
     * passes false.
     */
    public ReportRow(String name, long duration, long amount, int type, int color, boolean highlighted, float quantity, String unit) {
        this.name = name;
        this.duration = duration;
        this.amount = amount;
        this.type = type;
        this.color = color;
        this.highlighted = highlighted;
        this.quantity = quantity;
        this.unit = unit;
    }

    public long getDuration() {
        return duration;
    }
    public void setAmount(long amount) {
        this.amount = amount;
    }
    public long getAmount() {
        return amount;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public int getType() {
        return type;
    }
    public int getColor() {
        return color;
    }
    public boolean isHighlighted() {
        return highlighted;
    }
    public float getQuantity() {
        return quantity;
    }
    public String getUnit() {
        return unit;
    }
}
