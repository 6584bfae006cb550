/*
 * Reads, inserts, updates and deletes rows of the jobs table through the shared database that
 * App.getDatabase returns, each job bound to an employer, a shift type and a project.
 * getAllRecords turns a Bundle of employer id, period filter and dates into a time window, queries
 * the jobs whose start falls inside it, and fills each JobRecord with its referenced objects from
 * the other table classes. The add, update and delete work is also wrapped in BackgroundJob tasks
 * that the inherited TaskRunner.executeTask runs together with a Loader.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.worklog.App;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.Utils.CursorHelper;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class JobTable extends TaskRunner<JobRecord> {

    /**
     * Returns the employer's jobs inside the requested period, or null when the bundle is null,
     * when either period bound comes out as 0, when no row matches, or when the query throws
     * before the first row is read.
     */
    public List<JobRecord> getAllRecords(Bundle bundle) {

        long employerId;
        long startTime;
        long endTime;
        int filter;

        if (bundle == null) {
            return null;
        }

        employerId = bundle.getLong("employerId");
        startTime = bundle.getLong("startDate");
        endTime = bundle.getLong("endDate");
        filter = bundle.getInt("filter");

        if (filter == 8) { // no period limits: from 1970 up to 100 years ahead
            // Only year, month and day are set here, so the lower bound keeps the current time of
            // day; the upper bound is the current instant moved 100 years ahead.
            Calendar NULL_TIME = Calendar.getInstance();
            NULL_TIME.set(Calendar.YEAR, 1970);
            NULL_TIME.set(Calendar.MONTH, 0);
            NULL_TIME.set(Calendar.DAY_OF_MONTH, 1);

            startTime=NULL_TIME.getTimeInMillis();

            Calendar ENDLESS_TIME = Calendar.getInstance();
            ENDLESS_TIME.add(Calendar.YEAR, 100);

            endTime=ENDLESS_TIME.getTimeInMillis();
        } else {

                // Every filter other than 8 takes its bounds from Utils, which may read further
                // keys from the same bundle.
                startTime = Utils.getPeriodStart(filter, bundle);
                endTime = Utils.getPeriodEnd(filter, bundle);
        }
        // A bound of 0 is treated as an unusable period, and the method returns null instead of
        // querying.
        if (startTime == 0 || endTime == 0) {
            return null;
        }

        List<JobRecord> records = null;

        try {
            // Only start_date is tested, inclusive at both ends, so a job that starts inside the
            // window is returned even if it ends after endTime; the three values are bound as
            // decimal strings.
            Cursor cursor = App.getDatabase().rawQuery("select * from jobs where employer_id = ? AND start_date >= ? AND start_date <= ?  order by name",
                    new String[]{Long.toString(employerId), Long.toString(startTime), Long.toString(endTime)});
            // The list is created only once a first row exists, so callers get null rather than an
            // empty list when nothing matches.
            if (cursor != null && cursor.moveToFirst()) {
                records = new ArrayList<>();
                do {
                    long id = CursorHelper.getLong(cursor, "_id");
                    long shifttypeId = CursorHelper.getLong(cursor, "shifttype_id");
                    long projectId = CursorHelper.getLong(cursor, "project_id");
                    long start_date = CursorHelper.getLong(cursor, "start_date");
                    long end_date = CursorHelper.getLong(cursor, "end_date");
                    long duration = CursorHelper.getLong(cursor, "duration");
                    long breaks = CursorHelper.getLong(cursor, "breaks");
                    long otHours = CursorHelper.getLong(cursor, "ot_hours");
                    long amount = CursorHelper.getLong(cursor, "amount");
                    String comment = CursorHelper.getString(cursor, "comment");
                    long overunder_time = CursorHelper.getLong(cursor, "overunder_time");

                    // The employer id comes from the bundle and not the row; the where clause
                    // makes the two equal.
                    JobRecord jRecord = new JobRecord(employerId, shifttypeId, projectId,
                            start_date, end_date, duration, breaks, otHours, amount, overunder_time, comment, id);
                    // Each row triggers three more lookups through new table instances, so N jobs
                    // cost 3N extra queries.
                    jRecord.setReferences(new EmployerTable().getRecord(employerId),
                            new ShiftTypeTable().get(shifttypeId),
                            new ProjectTable().getRecord(projectId));
                    records.add(jRecord);

                }
                while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Utils.logError("JobTable.getAllRecords", ex);
        }
        return records;
    }


    /**
     * Has no try/catch, so a database exception reaches the caller; DeleteJobTask catches and logs
     * it when this runs through deleteAsync.
     */
    public void delete(JobRecord record) {
        App.getDatabase().delete("jobs", " _id=? ", new String[]{Long.toString(record.getId())});
    }

    /**
     * Wraps the deletion in a DeleteJobTask and passes it, with the loader, to the inherited
     * executeTask.
     */
    public void deleteAsync(JobRecord record, Loader<?> loaderCallback) {
        executeTask(new DeleteJobTask(record), loaderCallback, true);
    }


    private class DeleteJobTask implements BackgroundJob {
        private JobRecord record;

        public DeleteJobTask(JobRecord record) {

            this.record = record;
        }

        @Override
        public void perform() {
            try
            {
                delete(record);
            }
            catch (Exception ex)
            {
                Utils.logError("JobTable.delete", ex);
            }

        }

    }

    /**
     * Writes every column that UpdateJobTask writes and returns the new row id; it stays 0 if
     * insert throws, and SQLiteDatabase.insert itself returns -1 when it fails without throwing.
     */
    public long add(JobRecord record) {
        long id = 0;
        ContentValues cv = new ContentValues();

        cv.put("name", record.getName());
        cv.put("employer_id", record.getEmployerId());
        cv.put("shifttype_id", record.getShiftTypeId());
        cv.put("project_id", record.getProjectId());
        cv.put("start_date", record.getStartTime());
        cv.put("end_date", record.getEndTime());
        cv.put("duration", record.getDuration());
        cv.put("breaks", record.getBreaks());
        cv.put("ot_hours", record.getOtHours());
        cv.put("amount", record.getAmount());
        cv.put("comment", record.getComment());
        cv.put("overunder_time", record.getOverUnder());

        try
        {
            id = App.getDatabase().insert("jobs", null, cv);
        }
        catch (Exception ex)
        {
            Utils.logError("JobTable.add", ex);
        }

        return id;
    }

    public void addAsync(JobRecord record, Loader<?> loaderCallback) {
        executeTask(new AddJobTask(record), loaderCallback, true);
    }

    private class AddJobTask implements BackgroundJob {
        private JobRecord record;

        public AddJobTask(JobRecord record) {
            this.record = record;
        }

        @Override
        public void perform() {
            // The id returned by add is discarded, so callers of addAsync have no way to learn the
            // new row's key.
            add(record);
        }
    }


    public void updateAsync(JobRecord record, Loader<?> loaderCallback) {
        executeTask(new UpdateJobTask(record), loaderCallback, true);
    }

    private class UpdateJobTask implements BackgroundJob {
        private JobRecord record;

        public UpdateJobTask(JobRecord record) {
            this.record = record;
        }

        @Override
        public void perform() {
            // Uses the same column set as add; a column added to one of them must be added to the
            // other or updates will silently leave it unchanged.
            ContentValues cv = new ContentValues();

            cv.put("name", record.getName());
            cv.put("employer_id", record.getEmployerId());
            cv.put("shifttype_id", record.getShiftTypeId());
            cv.put("project_id", record.getProjectId());
            cv.put("start_date", record.getStartTime());
            cv.put("end_date", record.getEndTime());
            cv.put("duration", record.getDuration());
            cv.put("breaks", record.getBreaks());
            cv.put("ot_hours", record.getOtHours());
            cv.put("amount", record.getAmount());

            cv.put("comment", record.getComment());
            cv.put("overunder_time", record.getOverUnder());

            try
            {
                // Matches on the record's _id alone, so a record whose id is not in the table
                // updates nothing and raises no error.
                App.getDatabase().update("jobs", cv, " _id=? ",  new String[] {Long.toString(record.getId())});
            }
            catch (Exception ex)
            {
                Utils.logError("JobTable.update", ex);
            }
        }
    }
}
