package com.nortaria.worklog;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.database.JobTable;
import com.nortaria.worklog.database.TrDocTable;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.tr_doc.DocRecord;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The tables the worklog uses, through the app's table classes, against WorkDatabase's schema.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    // The async writes run only with a loader to notify.
    private Loader<Object> loader;

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loader = new Loader<>(App.getInstance());
    }

    private static Bundle allTime(long employerId, long jobId) {
        Bundle b = new Bundle();
        b.putLong("employerId", employerId);
        b.putInt("filter", 8);
        b.putLong("jobId", jobId);
        return b;
    }

    @Test
    public void firstStartSeedsTheDefaults() {
        assertEquals("Day,D;Night,N;Business trip,BT;Sick leave,S;Vacation,V;Unpaid vacation,UV;Holiday,H;Day off,DO;",
                query("select name, code from time_types order by _id"));
        long day = Utils.startOfDay(System.currentTimeMillis());
        assertEquals("Day shift,540,60,1," + (day + 8 * 3600000L) + ";Night shift,480,60,2," + (day + 20 * 3600000L) + ";",
                query("select name, duration, breaks, timetype_id, starttime from shift_types order by _id"));
        assertEquals("mi,Miles;km,Kilometers;pc,Pieces;h,Hours;", query("select code, name from m_units order by _id"));
    }

    @Test
    public void jobsAddReadUpdateDelete() {
        JobTable table = new JobTable();
        long t = System.currentTimeMillis();
        long id = table.add(new JobRecord(3, 4, 5, t, t + 1000, 480, 60, 30, 12345, -15, "first", 0));
        JobRecord job = table.getAllRecords(allTime(3, 0)).get(0);
        assertEquals(id, job.getId());
        assertEquals("3,4,5," + t + "," + (t + 1000) + ",480,60,30,12345,-15,first", job.getEmployerId() + "," + job.getShiftTypeId() + ","
                + job.getProjectId() + "," + job.getStartTime() + "," + job.getEndTime() + "," + job.getDuration() + ","
                + job.getBreaks() + "," + job.getOtHours() + "," + job.getAmount() + "," + job.getOverUnder() + "," + job.getComment());

        table.updateAsync(new JobRecord(3, 6, 7, t + 3000, t + 4000, 500, 0, 0, 1, 20, "second", id), loader);
        idle();
        assertEquals("3,6,7," + (t + 3000) + "," + (t + 4000) + ",500,0,0,1,20,second;", query("select employer_id, shifttype_id, project_id, start_date,"
                + " end_date, duration, breaks, ot_hours, amount, overunder_time, comment from jobs"));

        table.deleteAsync(job, loader);
        idle();
        assertNull(table.getAllRecords(allTime(3, 0)));
    }

    @Test
    public void itemRecordsAddReadUpdateDelete() {
        ItemRecordTable table = new ItemRecordTable();
        long id = table.add(new ItemRecord(9, 2, 90, 2.5f, "note", 0));
        table.add(new ItemRecord(10, 2, 0, 1f, "", 0));
        List<ItemRecord> records = table.getAllRecords(allTime(0, 9));
        assertEquals(1, records.size());
        ItemRecord r = records.get(0);
        assertEquals("9,2,90,2.5,note," + id, r.getJobId() + "," + r.getItemId() + "," + r.getDuration() + ","
                + r.getQty() + "," + r.getComment() + "," + r.getId());

        table.updateAsync(new ItemRecord(9, 3, 15, 4.5f, "changed", id), loader);
        idle();
        assertEquals("9,3,15,4.5,changed;", query("select job_id, item_id, duration, qty, comment from item_records where _id = ?", id));

        table.deleteAsync(r, loader);
        idle();
        assertNull(table.getAllRecords(allTime(0, 9)));
        table.deleteForJob(10);
        assertEquals("", query("select * from item_records"));
    }

    @Test
    public void dayOffDocumentsAddReadUpdateDeleteAndRange() {
        long employer = App.getDatabase().insert("employers", null, new android.content.ContentValues());
        TrDocTable table = new TrDocTable();
        long t = System.currentTimeMillis();
        long id = table.add(new DocRecord(t, employer, 4, "sick", 0));
        DocRecord doc = table.getAll(allTime(employer, 0)).get(0);
        assertEquals(t + "," + employer + ",4,sick,Sick leave," + id, doc.getDate() + "," + doc.getEmployerId() + ","
                + doc.getTimeTypeId() + "," + doc.getComment() + "," + doc.getTimeType().getName() + "," + doc.getId());

        table.updateAsync(new DocRecord(t + 60000, employer, 5, "vacation", id), loader);
        idle();
        assertEquals((t + 60000) + "," + employer + ",5,vacation;", query("select doc_date, employer_id, time_type_id, comment from tr_doc"));
        table.deleteAsync(doc, loader);
        idle();
        assertNull(table.getAll(allTime(employer, 0)));

        // One row a day, both ends included.
        long start = Utils.startOfDay(System.currentTimeMillis());
        long end = Utils.addMinutes(start, 2 * 24 * 60);
        table.createRecordsForRange(new DocRecord(start, employer, 8, "", 0), start, Utils.startOfDay(end), loader);
        idle();
        assertEquals(3, table.getAll(allTime(employer, 0)).size());
    }
}
