/*
 * Reads and writes the employers table through the database held by App, turning rows into
 * Employer objects and back. Reads run on the caller's thread and return plain values. Add, update
 * and delete are also offered as jobs handed to the inherited executeTask together with a Loader.
 * Each database call is wrapped so that a failure is logged and the method falls back to 0, null
 * or no change, and inserting the first employer stores its id in the employerIdPager preference.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class EmployerTable extends TaskRunner<Employer> {
    /**
     * Counts rows with SQL count(*); the result stays 0 if the cursor is null or empty or the
     * query throws.
     */
    public long getCount() {
        long count = 0;
        try {
            Cursor cursor = App.getDatabase().rawQuery("select count(*) as count from employers", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = Utils.CursorHelper.getLong(cursor, "count");
            } else {
                count = 0;
            }
            if (cursor != null) cursor.close();
        } catch (Exception ex) {
            Utils.logError("EmployerTable.getCount", ex);
        }
        return count;
    }

    // Checks whether entity is referenced and there is need of entity deletion warning
    public String getDeleteWarning(long recordId) {
        // Returns null when nothing refers to the employer, else a line separator followed by one
        // line per kind of referencing row. UNION drops duplicate names, so an employer with three
        // jobs and one timesheet record yields two lines, the job label and the timesheet record
        // label, not four.
        String warnRes = null;
        try {
            Cursor cursor =
                    App
                            .getDatabase()
                            .rawQuery("select \"job\" as name from jobs where employer_id = ? " +
                                            " UNION " +
                                            " select \"trDoc\" as name from tr_doc where employer_id = ? group by name ",
                                    new String[]{Long.toString(recordId), Long.toString(recordId)});
            if (cursor != null && cursor.moveToFirst()) {
                warnRes = System.getProperty("line.separator");
                do {
                    String refEntityName = Utils.CursorHelper.getString(cursor, "name");
                    if (refEntityName.equals("job")) {
                        warnRes +=
                                System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.job);
                    } else if (refEntityName.equals("trDoc")) {
                        warnRes +=
                                System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.timesheet_record);
                    }
                } while (cursor.moveToNext());
            } else {
                warnRes = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            Utils.logError("EmployerTable.checkForDelete", ex);
        }
        return warnRes;
    }

    /**
     * Returns rows sorted by name, or null rather than an empty list when there are none or the
     * query fails, so callers must test for null.
     */
    public List<Employer> getAllRecords(Bundle params) {
        List<Employer> recordsList = null;
        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from employers order by name", null);
            if (cursor != null && cursor.moveToFirst()) {
                recordsList = new ArrayList<>();
                Employer record;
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
            Utils.logError("EmployerTable.getAllRecords", ex);
        }
        return recordsList;
    }

    public void add(Employer record) {
        ContentValues cvRecord = new ContentValues();
        cvRecord.put("name", record.getName());
        cvRecord.put("track_breaks", record.getTrackBreaks());
        cvRecord.put("track_ot_hours", record.getTrackOTHours());
        cvRecord.put("track_amount", record.getTrackAmount());
        try {
            // The photo is saved as the Uri's path, not the full Uri string. Uri.EMPTY is checked
            // by reference, and the column is left unset when it matches or the Uri is null.
            if (record.getPhotoUri() != null && record.getPhotoUri() != Uri.EMPTY) {
                cvRecord.put("photouri", record.getPhotoUri().getPath());
            }
            long newId = App.getDatabase().insert("employers", null, cvRecord);
            // Counting after the insert means a count of 1 identifies the very first employer,
            // whose id then becomes the employerIdPager preference; later inserts leave the
            // preference alone.
            if (getCount() == 1) {
                Utils.saveLongPref("employerIdPager", newId);
            }
        } catch (Exception e) {
            Utils.logError("EmployerTable.add_body", e);
        }
    }

    /**
     * Wraps add in a BackgroundJob and hands it to executeTask with the Loader; the job keeps its
     * own reference to the employer passed in.
     */
    public void addAsync(Employer employer, android.support.v4.content.Loader onComplete) {
        class AddJob implements BackgroundJob {
            private Employer employer;
            public AddJob(Employer employer) {
                this.employer = employer;
            }
            @Override
            public void perform() {
                add(employer);
            }
        }


        executeTask(new AddJob(employer), onComplete,true);
    }

    /**
     * Looks up one employer by _id; returns null when no row matches or the query fails.
     */
    public Employer getRecord(long id) {
        Employer record = null;
        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from employers where _id = ?", new String[]{Long.toString(id)});
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                record = fromCursor(cursor);
            } else {
                record = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            Utils.logError("EmployerTable.getRecord", ex);
        }
        return record;
    }

    /**
     * Maps the row at the cursor's current position without moving the cursor; an empty photouri
     * value becomes Uri.EMPTY instead of a parsed Uri.
     */
    private Employer fromCursor(Cursor cursor) {
        String name = Utils.CursorHelper.getString(cursor, "name");
        String photoUriStr = Utils.CursorHelper.getString(cursor, "photouri");
        Boolean trackBreaks = Utils.CursorHelper.getBoolean(cursor, "track_breaks");
        Boolean trackOtHours = Utils.CursorHelper.getBoolean(cursor, "track_ot_hours");
        Boolean trackAmount = Utils.CursorHelper.getBoolean(cursor, "track_amount");
        long id = Utils.CursorHelper.getLong(cursor, "_id");
        Uri photoUri = Uri.EMPTY;
        if (!photoUriStr.isEmpty()) {
            photoUri = Uri.parse(photoUriStr);
        }
        return new Employer(name, photoUri, trackBreaks, trackOtHours, trackAmount, id);
    }

    public void updateAsync(Employer employer, android.support.v4.content.Loader onComplete) {
        class UpdateJob implements BackgroundJob {
            private Employer employer;
            public UpdateJob(Employer employer) {
                this.employer = employer;
            }
            @Override
            public void perform() {
                ContentValues cvRecord = new ContentValues();
                cvRecord.put("name", employer.getName());
                cvRecord.put("track_breaks", employer.getTrackBreaks());
                cvRecord.put("track_ot_hours", employer.getTrackOTHours());
                cvRecord.put("track_amount", employer.getTrackAmount());
                try {
                    // The photouri column is only written when a photo is present, so an update
                    // without one keeps the path already stored in the row.
                    if (employer.getPhotoUri() != null && employer.getPhotoUri() != Uri.EMPTY) {
                        cvRecord.put("photouri", employer.getPhotoUri().getPath());
                    }
                    App.getDatabase().update("employers", cvRecord, " _id=? ", new String[]{Long.toString(employer.getId())});
                } catch (Exception e) {
                    Utils.logError("EmployerTable.update_async", e);
                }
            }
        }

        executeTask(new UpdateJob(employer), onComplete, true);
    }

    public void deleteAsync(Employer employer, android.support.v4.content.Loader onComplete) {
        class DeleteJob implements BackgroundJob {
            private Employer employer;
            public DeleteJob(Employer employer) {
                this.employer = employer;
            }
            @Override
            public void perform() {
                try {
                    // Only the employer row is removed. Jobs and tr_doc rows carrying its
                    // employer_id stay in place, which is what getDeleteWarning reports
                    // beforehand.
                    App.getDatabase().delete("employers", " _id=? ", new String[]{Long.toString(employer.getId())});
                } catch (Exception e) {
                    Utils.logError("EmployerTable.delete_async", e);
                }
            }
        }

        executeTask(new DeleteJob(employer), onComplete, true);
    }
}
