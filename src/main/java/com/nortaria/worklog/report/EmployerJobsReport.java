/*
 * Loads an item breakdown from the local database and returns it as a flat list of display rows
 * for ReportAdapter. The filter bundle is first turned into one WHERE clause and argument array,
 * and a date range is added unless the filter is 8. The employer query runs with that clause, and
 * its rows drive the outer loop. For each employer, an item query reuses the same clause with that
 * employer's id appended. Rows are added to the list in the order they will be displayed, so an
 * employer header row comes before that employer's item rows.
 */
package com.nortaria.worklog.report;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;

import com.nortaria.worklog.App;
import com.nortaria.worklog.BundleFilter;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.SelectionBuilder;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a per-employer breakdown of item records. Each employer gets a header row, then one row
 * per item and item comment with summed duration and quantity.
 */
public class EmployerJobsReport extends TaskRunner<ReportRow> {

    /**
     * Reads "filter" and an optional "employerId" from args, where 0 means all employers. The
     * result is null when the employer query returns no rows. An exception is logged and does not
     * propagate, and whatever rows were collected before it are returned.
     */
    public List<ReportRow> loadRecords(Bundle args) {
        BundleFilter fArgs = new BundleFilter();
        fArgs.setBundle(args);

        int filter = fArgs.getInt("filter");
        Bundle filterArgs = new Bundle();

        long a_employerId = args.getLong("employerId", 0L);

        String[] filterColumns = { "j.employer_id" };
        String[] filterArgumentParts = { "employerId" };
        filterArgs.putLong("employerId", a_employerId);

        // filter 8 adds no date range, otherwise two extra argument slots are reserved for it
        SelectionBuilder b = new SelectionBuilder(filterArgs, filterArgumentParts, filterColumns, filter == 8 ? 0 : 2);
        String where = b.getSelection();
        String[] whereArgs = b.getSelectionArgs();

        // The date placeholders are added after the builder's own clause. Their values therefore
        // go into the last two slots of whereArgs, which are only reserved because 2 was passed as
        // the extra count above. For example, if the builder filled one slot, whereArgs ends as
        // [id, start, end].
        if (filter != 8) {
            // An empty builder clause means the date range has to open the WHERE itself; otherwise
            // it is joined to the existing clause with AND.
            if (where.isEmpty()) where += " where (start_date >= ? AND start_date <= ?) ";
            else where += " AND (start_date >= ? AND start_date <= ?) ";
            long periodStart = Utils.getPeriodStart(filter, args);
            long periodEnd = Utils.getPeriodEnd(filter, args);

            whereArgs[whereArgs.length - 2 ] = Long.toString(periodStart);
            whereArgs[whereArgs.length - 1 ] = Long.toString(periodEnd);
        }

        List<ReportRow> reportRows = null;
        Cursor c = null, cC = null;
        try {

            String sql = "select j.employer_id as employerId, e.name as employerName, SUM(p.duration) as duration, SUM(p.qty) as qty from jobs as j " +
                    " left join employers as e on e._id = j.employer_id" +
                    " left join item_records as p on p.job_id = j._id" +
                    where + " group by j.employer_id order by e.name ";
            // Gives one row per employer with summed item duration and quantity, ordered by
            // employer name; each row runs one pass of the loop below.
            c = App.getDatabase().rawQuery(sql, whereArgs);

            // Grouping by item and item comment gives one row per label, so the same item with the
            // same comment is summed across jobs.
            String sqlCategories = "select j.comment as comment, p.item_id as itemId, i.name as itemName, p.comment as itemComment, " +
                    "SUM(p.duration) as duration, SUM(p.qty) as qty, u.code as unitName " +
                    " from jobs as j " +
                    " left join item_records as p on p.job_id = j._id" +
                    " left join items as i on p.item_id = i._id" +
                    " left join m_units as u on i.m_unit_id = u._id" +
                    where +
                    (where.isEmpty() ? " where j.employer_id=? " : " AND j.employer_id=?") +
                    " group by p.item_id, p.comment";

            if (c != null && c.moveToFirst()) {
                reportRows = new ArrayList<>();
                do {
                    String employerName = Utils.CursorHelper.getString(c, "employerName");
                    long duration = Utils.CursorHelper.getLong(c, "duration");
                    float qty = Utils.CursorHelper.getFloat(c, "qty");
                    long employerId = Utils.CursorHelper.getLong(c, "employerId");

                    // A header row is only needed when the report spans all employers. Its amount
                    // is 0 because this report sums durations and quantities, not money.
                    if (fArgs.getLong("employerId") == 0L) {
                        ReportRow employerRow = new ReportRow(employerName, duration, 0L, ReportAdapter.TYPE_EMPLOYER, 0, false, 0.0f, "");
                        reportRows.add(employerRow);
                    }

                    // The item query's employer_id=? placeholder comes last, so the employer id
                    // goes after every WHERE argument. For example, [start, end] with employer 42
                    // becomes [start, end, 42]. With no WHERE clause, the id is the only argument.
                    String[] cArgs = new String[]{Long.toString(employerId) };
                    if (!where.isEmpty()) {
                        cArgs = new String[whereArgs.length + 1];
                        for(int i = 0; i < whereArgs.length; i++) {
                            cArgs[i] = whereArgs[i];
                        }
                        cArgs[cArgs.length - 1] = Long.toString(employerId);
                    }

                    cC = App.getDatabase().rawQuery(sqlCategories, cArgs);
                    if (cC != null && cC.moveToFirst()) {
                        do {
                            long itemId = Utils.CursorHelper.getLong(cC, "itemId");
                            String itemName = Utils.CursorHelper.getString(cC, "itemName");
                            long itemDuration = Utils.CursorHelper.getLong(cC, "duration");
                            float itemQty = Utils.CursorHelper.getFloat(cC, "qty");
                            String itemUnitName = Utils.CursorHelper.getString(cC, "unitName");
                            String itemComment = Utils.CursorHelper.getString(cC, "itemComment");

                            // Item "Paint" with comment "white" gives the label "Paint, white"; an
                            // empty comment gives just "Paint".
                            String itemCommentPart = itemName + "" +(itemComment.isEmpty() ? "" : ", " + itemComment);

                            // A group with zero duration, zero quantity and a blank item name adds
                            // no row, so jobs with no matching item record leave no empty line.
                            if(itemDuration != 0L || itemQty != 0 || !itemName.trim().isEmpty()) {
                                // TYPE_ITEM has the same value as TYPE_PROJECT, so the adapter
                                // inflates the project layout and paints colorPrimary into that
                                // row's color strip.
                                ReportRow itemRow = new ReportRow(itemCommentPart, itemDuration, 0, ReportAdapter.TYPE_ITEM, ResourcesCompat.getColor(App.getInstance().getResources(), R.color.colorPrimary, null), false, itemQty, itemUnitName);
                                reportRows.add(itemRow);
                            }

                        } while(cC.moveToNext());
                    }
                    // Closed once per employer before cC is reassigned on the next pass. The close
                    // in finally covers an exception thrown partway through the loop.
                    if (cC != null) cC.close();


                } while(c != null && c.moveToNext());
            }
        } catch(Exception ex) {
            Utils.logError("ReportJobTable.getAllRecords", ex);
        } finally {
            if (c != null) c.close();
            if (cC != null) cC.close();
        }

        return reportRows;
    }
}
