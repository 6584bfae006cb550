/*
 * Holds one item entry of a job: the job and item ids, a duration, a float quantity and a note.
 * The Item object is attached later through setItem. ItemRecordAdapter shows the name, note and
 * quantity only once that Item is set.
 */
package com.nortaria.worklog.jobs.item_records;

import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.nortaria.NamedEntity;

public class ItemRecord extends NamedEntity {

    private long jobId;
    private long itemId;
    private long duration;
    private float qty;
    private String comment;

    private Item item;

    /**
     * The id is passed last, after the comment.
     */
    public ItemRecord(long jobId, long itemId, long duration, float qty, String comment, long _id) {
        this.jobId = jobId;
        this.itemId = itemId;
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

    public long getItemId() {
        return itemId;
    }

    public long getDuration() {
        return duration;
    }

    public float getQty() {
        return qty;
    }

    public Item getItem() {
        return item;
    }

    public long getJobId() {
        return jobId;
    }
}
