package com.nortaria.worklog.jobs.item_records;

import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.nortaria.NamedEntity;

/**
 * One item entry within a job. The item stays null until setItem is called, and the id inherited
 * from NamedEntity is the constructor's last parameter.
 */
public class ItemRecord extends NamedEntity {

    private long id3;
    private long unitId;
    private long duration;
    private float qty;
    private String comment;

    private Item item;

    public ItemRecord(long id3, long unitId, long duration, float qty, String comment, long _id) {
        this.id3 = id3;
        this.unitId = unitId;
        this.duration = duration;
        this.qty = qty;
        this.id = _id;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public long getUnitId() {
        return unitId;
    }

    /**
     * Minutes, as produced by ItemRecordActivity's hours and minutes fields.
     */
    public long getDuration() {
        return duration;
    }

    public float getQty() {
        return qty;
    }

    public Item getItem() {
        return item;
    }

    public long getId3() {
        return id3;
    }
}
