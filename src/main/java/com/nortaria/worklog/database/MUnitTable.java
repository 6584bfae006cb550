/*
 * Stores measurement units in the m_units table, each holding a name and a code. It reads either
 * the whole table sorted by name or a single row by _id, and runs inserts, updates and deletes as
 * BackgroundJob tasks through the inherited executeTask, with add also callable directly.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.worklog.App;
import com.nortaria.worklog.munits.MUnit;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.Utils.CursorHelper;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class MUnitTable extends TaskRunner<MUnit> {

    public String getDeleteWarning(long id) {
        return null;
    }

    /**
     * Ignores the bundle and returns every unit in name order as a raw List; the result is null
     * when the table is empty or the query throws before the first row.
     */
    public List getAllRecords(Bundle bundle) {
        List<MUnit> records = null;

        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from m_units order by name", null);
            if (cursor != null && cursor.moveToFirst()) {
                records = new ArrayList<>();
                do {
                    String name = CursorHelper.getString(cursor, "name");
                    String code = CursorHelper.getString(cursor, "code");
                    long id = CursorHelper.getLong(cursor, "_id");
                    MUnit record = new MUnit(name, code, id);
                    records.add(record);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Utils.logError("MUnitTable.getAllRecords", ex);
        }
        return records;

    }

    public void deleteAsync(MUnit mUnit, Loader loaderCallback) {
        executeTask(new DeleteMUnitTask(mUnit), loaderCallback, true);
    }

    private class DeleteMUnitTask implements BackgroundJob {
        private MUnit mUnit;

        public DeleteMUnitTask(MUnit mUnit) {
            this.mUnit = mUnit;
        }

        /**
         * The delete is done here inside the task; this class has no direct delete method, so
         * deleting a unit always goes through deleteAsync.
         */
        @Override
        public void perform() {
            try {
                App.getDatabase().delete("m_units", " _id=? ", new String[]{Long.toString(mUnit.getId())});
            } catch (Exception ex) {
                Utils.logError("MUnitTable.delete_async", ex);
            }
        }

    }

    /**
     * Returns null when no row has the given id or when the query throws.
     */
    public MUnit getRecord(long recordId) {
        MUnit rec = null;

        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from m_units where _id = ?", new String[]{Long.toString(recordId)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String name = CursorHelper.getString(cursor, "name");
                    String code = CursorHelper.getString(cursor, "code");
                    long id = CursorHelper.getLong(cursor, "_id");
                    rec = new MUnit(name, code, id);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Utils.logError("MUnitTable.getRecord", ex);
        }
        return rec;
    }

    public void addAsync(MUnit mUnit, Loader loaderCallback) {
        executeTask(new AddMUnitTask(mUnit), loaderCallback, true);
    }

    private class AddMUnitTask implements BackgroundJob {
        private MUnit mUnit;

        public AddMUnitTask(MUnit mUnit) {
            this.mUnit = mUnit;
        }

        @Override
        public void perform() {
            add(mUnit);
        }
    }

    public void updateAsync(MUnit mUnit, Loader loaderCallback) {
        executeTask(new UpdateMUnitTask(mUnit), loaderCallback, true);
    }

    private class UpdateMUnitTask implements BackgroundJob {
        private MUnit mUnit;

        public UpdateMUnitTask(MUnit mUnit) {
            this.mUnit = mUnit;
        }

        @Override
        public void perform() {
            // Updates name and code only, matched on the unit's _id; an id not in the table
            // changes nothing.
            ContentValues cv = new ContentValues();

            cv.put("name", mUnit.getName());
            cv.put("code", mUnit.getCode());

            try {
                App.getDatabase().update("m_units", cv, " _id=? ", new String[]{Long.toString(mUnit.getId())});
            } catch (Exception ex) {
                Utils.logError("MUnitTable.update", ex);
            }
        }
    }

    /**
     * Returns the new row id, 0 if insert throws, or -1 from SQLiteDatabase.insert when it fails
     * without throwing; AddMUnitTask discards this value.
     */
    public long add(MUnit mUnit) {
        long id = 0;
        ContentValues cv = new ContentValues();

        cv.put("name", mUnit.getName());
        cv.put("code", mUnit.getCode());

        try {
            id = App.getDatabase().insert("m_units", null, cv);
        } catch (Exception ex) {
            Utils.logError("MUnitTable.add_body", ex);
        }
        return id;
    }
}
