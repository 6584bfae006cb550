/*
 * Builds the two filtered report lists with raw SQL over the app database: jobs with their summed
 * times, and transport documents with their employer name. Each query method copies the bundle's
 * id filters into a fresh bundle and passes it to SelectionBuilder, which yields a WHERE fragment
 * and an argument array. Unless the period filter is 8, each method appends a date range and fills
 * the last two arguments. Rows are read by column alias into records, and related employer, shift
 * type, project and time type objects are attached by id. Errors are logged, not thrown, and the
 * cursor is always closed.
 */
package com.nortaria.worklog.billing;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.BundleFilter;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.ItemRecordTable;
import com.nortaria.worklog.database.ProjectTable;
import com.nortaria.worklog.database.ShiftTypeTable;
import com.nortaria.worklog.database.TimeTypeTable;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.SelectionBuilder;
import com.nortaria.worklog.tr_doc.DocRecord;

import java.util.ArrayList;
import java.util.List;

public class ReportQuery {

    /**
     * Reads one row of the getTrDocs query by its column aliases, so those aliases must stay in
     * step with that SQL; doc_date becomes the record's start date. The time type object is
     * fetched by id from a new TimeTypeTable for every row.
     */
    private DocRecord readTrDoc(Cursor cursor)
    {
        long id = Utils.CursorHelper.getLong(cursor, "_id");
        long startDate = Utils.CursorHelper.getLong(cursor, "doc_date");
        long employerId = Utils.CursorHelper.getLong(cursor, "employer_id");
        long timetypeId = Utils.CursorHelper.getLong(cursor, "time_type_id");

        String comment = Utils.CursorHelper.getString(cursor, "comment");

        String employer = Utils.CursorHelper.getString(cursor, "employer_name");

        DocRecord result = new DocRecord(startDate, employerId, timetypeId, comment, id);
        result.setEmployerAndTimeType(employer, new TimeTypeTable().get(timetypeId));
        return result;
    }

    /**
     * Returns null for a null bundle, otherwise a list that is empty when nothing matches. The
     * "filter" value picks the period, and "showItems" equal to 20 adds item rows after each job.
     */
    public List<JobRecord> getJobs(Bundle reportBundle)
    {
        List<JobRecord> allRecords = new ArrayList<>();

        if(reportBundle == null)
            return null;

        // Missing id filters default to 0 in the copied bundle, so SelectionBuilder only sees
        // these three keys and never the period settings.
        BundleFilter bf = new BundleFilter();
        bf.setBundle(reportBundle);
        int selectedItem = bf.getInt("filter");

        Bundle bundle = new Bundle();
        bundle.putLong("employerId", reportBundle.getLong("employerId", 0));
        bundle.putLong("projectId", reportBundle.getLong("projectId", 0));
        bundle.putLong("shiftTypeId", reportBundle.getLong("shiftTypeId", 0));

        String filterKeys[] = {
                "employerId",
                "projectId",
                "shiftTypeId"
        };
        String filterColumns[] = {
                "doc.employer_id",
                "doc.project_id",
                "doc.shifttype_id"
        };
        // Passes 0 when the period is 8 and 2 otherwise. The code below writes the last two
        // entries of the returned argument array, so with 2 that array must end in two entries not
        // used by the id filters.
        SelectionBuilder builder = new SelectionBuilder(bundle, filterKeys, filterColumns, (selectedItem == 8) ? 0 : 2);
        String selection = builder.getSelection();
        String selectionArgs[] = builder.getSelectionArgs();

        if (selectedItem != 8)
        {
            // An empty builder selection has no WHERE yet, so the range opens one; otherwise it is
            // joined with AND. Both forms keep the two placeholders last, matching the two last
            // arguments.
            if (selection.isEmpty())
            {
                selection += " where (start_date >= ? AND start_date <= ?) ";
            } else
            {
                selection += " AND (start_date >= ? AND start_date <= ?) ";
            }
            // For an argument array of length n, entries n-2 and n-1 receive minDate and maxDate
            // as decimal strings, bound to the lower and upper start_date bounds. Both bounds are
            // inclusive.
            long minDate = Utils.getPeriodStart(selectedItem, reportBundle);
            long maxDate = Utils.getPeriodEnd(selectedItem, reportBundle);

            // for two '?' in selection above
            selectionArgs[selectionArgs.length-2] = Long.toString(minDate);
            selectionArgs[selectionArgs.length-1] = Long.toString(maxDate);
        }

        int breakdownCode = bf.getInt("showItems"); // by item or simple

        Cursor cur = null;
        try {
            // Left joins keep jobs whose employer, project or shift type row is absent, with null
            // names. Grouping by doc._id gives one row per job, so the SUMs are that job's own
            // totals. Rows come oldest first.
            String query =
            "select doc._id as _id, doc.start_date as start_date, doc.end_date as end_date," +
                    "doc.shifttype_id as shift_type_id, " +
                    " doc.project_id as project_id, doc.comment as comment, " +
                    "time_types.color as timeTypeColor, " +
                    "shift_types.name as shiftTypeName, " +
                    " projects_a.name as projectName, doc.employer_id as employer_id, " +
                    " SUM(doc.duration) as duration, SUM(doc.breaks) as breaks, " +
                    "SUM(doc.ot_hours) as ot_hours, SUM(doc.overunder_time) as overunder_time " +
                    " from jobs as doc " +
                    " left join employers on doc.employer_id = employers._id " +
                    "  left join projects_a on doc.project_id = projects_a._id " +
                    " left join shift_types on doc.shifttype_id = shift_types._id " +
                    " left join time_types on shift_types.timetype_id = time_types._id "
                + selection +
                    " group by doc._id "
                + " order by doc.start_date ASC ";

            cur = App.getDatabase().rawQuery(query, selectionArgs);

            // A null cursor or no rows leaves the empty list created at the start.
            if(cur != null && cur.moveToFirst())
            {
                allRecords = new ArrayList<>();

                do {
                    long id = Utils.CursorHelper.getLong(cur, "_id");
                    long startDate = Utils.CursorHelper.getLong(cur, "start_date");
                    long endDate = Utils.CursorHelper.getLong(cur, "end_date");
                    long shiftTypeId = Utils.CursorHelper.getLong(cur, "shift_type_id");
                    long projectId = Utils.CursorHelper.getLong(cur, "project_id");
                    long employerId = Utils.CursorHelper.getLong(cur, "employer_id");
                    String comment = Utils.CursorHelper.getString(cur, "comment");
                    long duration = Utils.CursorHelper.getLong(cur, "duration");
                    long breaks = Utils.CursorHelper.getLong(cur, "breaks");
                    long ot_hours = Utils.CursorHelper.getLong(cur, "ot_hours");
                    long overunder_time = Utils.CursorHelper.getLong(cur, "overunder_time");

                    JobRecord jr = new JobRecord(employerId, shiftTypeId, projectId, startDate, endDate, duration, breaks,
                        ot_hours, 0, overunder_time, comment, id);

                    // Three lookups per job, each made through a new table object.
                    jr.setReferences(
                            new EmployerTable().getRecord(employerId),
                            new ShiftTypeTable().get(shiftTypeId),
                            new ProjectTable().getRecord(projectId)
                            );

                    allRecords.add(jr);

                    // Each item row is added straight after its job, so the list interleaves jobs
                    // and items, for example job A, A's items, then job B.
                    if(breakdownCode == 20)
                    {
                        Bundle bundleItems = new Bundle();
                        bundleItems.putLong("jobId", id);
                        List<ItemRecord> itemRecords = new ItemRecordTable().getAllRecords(bundleItems);
                        if(itemRecords != null)
                        {
                            for(ItemRecord ir : itemRecords)
                            {
                                // The item row is an empty JobRecord carrying only the parent's
                                // start date and id, with the item attached.
                                JobRecord jr2 = new JobRecord(0, 0, 0, startDate, 0, 0, 0,
                                        0, 0, 0, "", id);
                                jr2.setItemRecord(ir);
                                allRecords.add(jr2);
                            }
                        }
                    }
                }while(cur.moveToNext());
            }
        } catch (Exception ex)
        {
            // Records added before the failure stay in the list, so a failed read can return a
            // partial list rather than null.
            Utils.logError("WorklogQueries.getJobs", ex);
        } finally
        {
            if (cur != null)
                cur.close();
        }

        return allRecords;
    }

    /**
     * Returns transport documents newest first, filtered only by employer and, unless the period
     * is 8, by doc_date. A null bundle yields null.
     */
    public List<DocRecord> getTrDocs(Bundle basicFilters)
    {
        List<DocRecord> allRecords = new ArrayList<>();

        if(basicFilters == null)
            return null;

        BundleFilter bf = new BundleFilter();
        bf.setBundle(basicFilters);
        int selectedItem = bf.getInt("filter");

        Bundle bundle = new Bundle();
        bundle.putLong("employerId", basicFilters.getLong("employerId", 0));

        String filterKeys[] = {
                "employerId"
        };
        String filterColumns[] = {
                "doc.employer_id"
        };
        // The same two-slot rule as in getJobs applies; the range below targets doc.doc_date
        // instead of start_date.
        SelectionBuilder builder = new SelectionBuilder(bundle, filterKeys, filterColumns,  (selectedItem == 8) ? 0 : 2);
        String selection = builder.getSelection();
        String selectionArgs[] = builder.getSelectionArgs();

        if (selectedItem != 8)
        {
            if (selection.isEmpty())
            {
                selection += " where (doc.doc_date >= ? AND doc.doc_date <= ?) ";
            } else
            {
                selection += " AND (doc.doc_date >= ? AND doc.doc_date <= ?) ";
            }
            // The period bounds come from the full input bundle, not the copied filter bundle.
            long minDate = Utils.getPeriodStart(selectedItem, basicFilters);
            long maxDate = Utils.getPeriodEnd(selectedItem, basicFilters);

            // for two '?' in selection above
            selectionArgs[selectionArgs.length-2] = Long.toString(minDate);
            selectionArgs[selectionArgs.length-1] = Long.toString(maxDate);
        }

        Cursor cur = null;
        try {
            // The left join keeps documents without a matching employer; employer_name is then
            // null.
            String query =
                    "select doc._id as _id, doc.doc_date as doc_date, " +
                            " doc.employer_id as employer_id, doc.time_type_id as time_type_id, doc.comment as comment, " +
                            "employers.name as employer_name " +
                            " from tr_doc as doc " +
                            " left join employers on doc.employer_id = employers._id "
                            + selection + " order by doc.doc_date DESC";

            cur = App.getDatabase().rawQuery(query, selectionArgs);

            if(cur != null && cur.moveToFirst())
            {
                allRecords = new ArrayList<>();

                do {
                    allRecords.add(readTrDoc(cur));

                }while(cur.moveToNext());
            }
        } catch (Exception ex)
        {
            Utils.logError("TrDocTable.getAllRecords", ex);
        } finally
        {
            if (cur != null)
                cur.close();
        }

        return allRecords;
    }
}
