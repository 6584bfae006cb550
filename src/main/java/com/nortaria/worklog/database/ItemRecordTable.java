/*
 * Stores the item records that belong to a job, each row pointing at a job and at an item.
 * getAllRecords loads a job's records and attaches to each one its Item, looked up through
 * ItemTable, which in turn attaches the item's measurement unit. Writes go through add, update and
 * delete, with asynchronous variants that wrap them in BackgroundJob objects for the inherited
 * executeTask; failures are logged and swallowed.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class ItemRecordTable extends TaskRunner<ItemRecord> {
    /**
     * Nothing here checks for references to an item record, so deletion never produces a warning.
     */
    public String getDeleteWarning(long id) {
        return null;
    }

    /**
     * Needs a Bundle carrying jobId, and a missing jobId reads as 0. With a null Bundle or no
     * matching rows the result is null, not an empty list.
     */
    public List getAllRecords(Bundle params) {
        List<ItemRecord> recordsList = null;
        if (params != null) {
            long jobId = params.getLong("jobId", 0);
            try {
                Cursor cursor = App.
                        getDatabase().rawQuery(
                        "select * from item_records where job_id = ? "
                                + " order by name",
                        new String[]{Long.toString(jobId)});
                if (cursor != null && cursor.moveToFirst()) {
                    recordsList = new ArrayList<>();
                    ItemRecord record;
                    do {
                        long itemId = Utils.CursorHelper.getLong(cursor, "item_id");
                        long duration = Utils.CursorHelper.getLong(cursor, "duration");
                        float qty = Utils.CursorHelper.getFloat(cursor, "qty");
                        String comment = Utils.CursorHelper.getString(cursor, "comment");
                        long recordId = Utils.CursorHelper.getLong(cursor, "_id");
                        record = new ItemRecord(jobId, itemId, duration, qty, comment, recordId);
                        // Each row costs further queries, one for its item and one for that item's
                        // unit, so a job with 10 records runs 21 queries in total.
                        ItemTable itemTable = new ItemTable();
                        Item item = itemTable.getRecord(itemId);
                        record.setItem(item);
                        recordsList.add(record);
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                Utils.logError("ItemRecordTable.getAllRecords", ex);
            }
        }
        return recordsList;
    }

    public void deleteForJobAsync(final long jobId, android.support.v4.content.Loader<?> onComplete) {
        class DeleteForJob implements BackgroundJob {
            private long jobId;
            public DeleteForJob(long jobId) {
                this.jobId = jobId;
            }
            @Override
            public void perform() {
                deleteForJob(this.jobId);
            }
        }
        // Unlike the other async methods here, this passes false as executeTask's last argument.
        executeTask(new DeleteForJob(jobId), onComplete, false);
    }

    public void deleteAsync(ItemRecord record, android.support.v4.content.Loader<?> onComplete) {
        class DeleteJob implements BackgroundJob {
            private ItemRecord record;
            public DeleteJob(ItemRecord record) {
                this.record = record;
            }
            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("item_records", " _id=? ", new String[]{Long.toString(record.getId())});
                } catch (Exception e) {
                    Utils.logError("ItemRecordTable.delete", e);
                }
            }
        }

        executeTask(new DeleteJob(record), onComplete, true);
    }

    /**
     * Removes every record of the job in one statement on the calling thread, so it can also run
     * inside another background job.
     */
    public void deleteForJob(long jobId) {
        try {
            App.getDatabase().delete("item_records", " job_id=? ", new String[]{Long.toString(jobId)});
        } catch (Exception e) {
            Utils.logError("ItemRecordTable.deleteForJob", e);
        }
    }

    /**
     * Returns the new _id, -1 when the database wrapper finds the connection closed, or 0 if the
     * insert throws.
     */
    public long add(ItemRecord record) {
        long id = 0;
        ContentValues cvRecord = new ContentValues();
        cvRecord.put("name", record.getName());
        cvRecord.put("job_id", record.getJobId());
        cvRecord.put("item_id", record.getItemId());
        cvRecord.put("duration", record.getDuration());
        cvRecord.put("qty", record.getQty());
        cvRecord.put("comment", record.getComment());
        try {
            id = App.getDatabase().insert("item_records", null, cvRecord);
        } catch (Exception e) {
            Utils.logError("ItemRecordTable.add_body", e);
        }
        return id;
    }

    public void addAsync(ItemRecord record, android.support.v4.content.Loader<?> onComplete) {
        class AddJob implements BackgroundJob {
            private ItemRecord record;
            public AddJob(ItemRecord record) {
                this.record = record;
            }
            @Override
            public void perform() {
                add(this.record);
            }
        }

        executeTask(new AddJob(record), onComplete,true);
    }

    public void updateAsync(ItemRecord record, android.support.v4.content.Loader<?> onComplete) {
        class UpdateJob implements BackgroundJob {
            private ItemRecord record;
            public UpdateJob(ItemRecord record) {
                this.record = record;
            }
            @Override
            public void perform() {
                // Every column is rewritten, including job_id, so an update can move a record to
                // another job.
                ContentValues cvRecord = new ContentValues();
                cvRecord.put("name", record.getName());
                cvRecord.put("job_id", record.getJobId());
                cvRecord.put("item_id", record.getItemId());
                cvRecord.put("duration", record.getDuration());
                cvRecord.put("qty", record.getQty());
                cvRecord.put("comment", record.getComment());
                try {
                    App.getDatabase().update("item_records", cvRecord, " _id=? ", new String[]{Long.toString(record.getId())});
                } catch (Exception e) {
                    Utils.logError("ItemRecordTable.update", e);
                }
            }
        }
        executeTask(new UpdateJob(record), onComplete,true);
    }
}
