/*
 * Keeps the catalogue of items, each with a name, two flags and a measurement unit id. Rows become
 * Item objects in fromCursor, which also fetches the linked MUnit through MUnitTable, so each
 * returned item carries its unit. Reads run on the caller's thread. Additions, updates and
 * deletions are also offered as BackgroundJob objects passed to the inherited executeTask with a
 * Loader, and database errors are logged and turn into 0, null or no change.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.munits.MUnit;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class ItemTable extends TaskRunner<Item> {
    /**
     * Returns the new _id, -1 when the wrapper sees the database closed, or 0 if the insert
     * throws.
     */
    public long add(Item record) {
        long id = 0;
        ContentValues cvRecord  = new ContentValues();
        cvRecord.put("name",record.getName());
        cvRecord.put("s_duration", record.getDuration());
        cvRecord.put("s_pcwork", record.getPcWork());
        cvRecord.put("m_unit_id", record.getUnitId());
        try {
            id = App.getDatabase().insert("items", null, cvRecord);
        } catch (Exception e) {
            Utils.logError("ItemTable.add_body", e);
        }
        return id;
    }

    // Checks whether entity is referenced and there is need of entity deletion warning
    public String getDeleteWarning(long recordId) {
        // Item records are the only references checked. GROUP BY collapses them to one row, so the
        // result is either null or two line separators followed by the job label, however many
        // records use the item.
        String warnRes = null;
        try {
            Cursor cursor =
                    App
                            .getDatabase()
                            .rawQuery(" select \"itemRecord\" as name from item_records where item_id = ? " +
                                                " group by name ",
                                    new String[]{Long.toString(recordId)});
            if (cursor != null && cursor.moveToFirst()) {
                warnRes = System.getProperty("line.separator");
                do {
                    String refEntityName = Utils.CursorHelper.getString(cursor, "name");
                    if (refEntityName.equals("itemRecord")) {
                        warnRes +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.job);
                    }
                } while (cursor.moveToNext());
            } else {
                warnRes = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            Utils.logError("ItemTable.checkForDelete", ex);
        }
        return warnRes;
    }

    /**
     * Sorted by name; null when there are no items or the query fails.
     */
    public List getAllRecords(Bundle params) {
        List<Item> recordsList = null;
        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from items order by name", null);
            if (cursor != null && cursor.moveToFirst()) {
                recordsList = new ArrayList<>();
                Item record;
                do {
                    record = fromCursor(cursor);
                    recordsList.add(record);
                } while (cursor.moveToNext());
            } else {
                recordsList = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            Utils.logError("ItemTable.getAllRecords", ex);
        }
        return recordsList;
    }

    // Fills record from app database cursor
    private Item fromCursor(Cursor cursor) {
        String name = Utils.CursorHelper.getString(cursor, "name");
        Boolean sDuration = Utils.CursorHelper.getBoolean(cursor, "s_duration");
        Boolean sPcWork = Utils.CursorHelper.getBoolean(cursor, "s_pcwork");
        long mUnitId = Utils.CursorHelper.getLong(cursor, "m_unit_id");
        long id = Utils.CursorHelper.getLong(cursor, "_id");
        Item record = new Item(name, sDuration, sPcWork, mUnitId, id);
        // The unit is fetched per item, so loading 20 items runs 20 extra queries; the item holds
        // whatever MUnitTable.getRecord returns for the stored id.
        MUnitTable mUnitTable = new MUnitTable();
        MUnit mUnit = mUnitTable.getRecord(mUnitId);
        record.setUnit(mUnit);
        return record;
    }

    public void deleteAsync(Item record, android.support.v4.content.Loader onComplete) {
        class DeleteJob implements BackgroundJob {
            private Item record;
            public DeleteJob(Item record) {
                this.record = record;
            }
            @Override
            public void perform() {
                try {
                    // Only the item row is deleted. Item records pointing at it keep their
                    // item_id, and ItemRecordTable.getAllRecords then attaches what getRecord
                    // returns for it, null once the row is gone.
                    App.getDatabase().delete("items", " _id=? ", new String[]{Long.toString(record.getId())});
                } catch (Exception e) {
                    Utils.logError("ItemTable.delete", e);
                }
            }
        }

        executeTask(new DeleteJob(record), onComplete, true);
    }

    /**
     * Returns null when no row has this _id or the query throws.
     */
    public Item getRecord(long id) {
        Item record = null;
        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from items where _id = ?", new String[]{Long.toString(id)});
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                record = fromCursor(cursor);
            } else {
                record = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            Utils.logError("ItemTable.getRecord", ex);
        }
        return record;
    }

    public void addAsync(Item record, android.support.v4.content.Loader onComplete) {
        class AddJob implements BackgroundJob {
            private Item record;
            public AddJob(Item record) {
                this.record = record;
            }
            @Override
            public void perform() {
                add(this.record);
            }
        }

        executeTask(new AddJob(record), onComplete,true);
    }

    public void deleteForJob(long jobId) {
        try {
            App.getDatabase().delete("items", " job_id=? ", new String[]{Long.toString(jobId)});
        } catch (Exception e) {
            Utils.logError("ItemTable.deleteForJob", e);
        }
    }

    public void updateAsync(Item record, android.support.v4.content.Loader onComplete) {
        class UpdateJob implements BackgroundJob {
            private Item record;
            public UpdateJob(Item record) {
                this.record = record;
            }
            @Override
            public void perform() {
                // Mirrors add column for column, so a field added to one must be added to the
                // other.
                ContentValues cvRecord = new ContentValues();
                cvRecord.put("name", record.getName());
                cvRecord.put("s_duration", record.getDuration());
                cvRecord.put("s_pcwork", record.getPcWork());
                cvRecord.put("m_unit_id", record.getUnitId());
                try {
                    App.getDatabase().update("items", cvRecord, " _id=? ", new String[]{Long.toString(record.getId())});
                } catch (Exception e) {
                    Utils.logError("ItemTable.update", e);
                }
            }
        }
        executeTask(new UpdateJob(record), onComplete,true);
    }
}
