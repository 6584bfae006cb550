/*
 * Builds a report on three levels, employer, project and, optionally, dated comments, from job
 * records. Employer and project ids plus a date range (left out when the filter is 8) become a
 * single WHERE clause and argument array. All three queries share that clause. Each employer row
 * runs a project query for that employer. When "showCommentsValue" is 20, each project row also
 * runs a comment query for that employer and project. Rows are appended in display order, so the
 * flat list already reads as a nested outline.
 */
package com.nortaria.worklog.report;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.nortaria.worklog.App;
import com.nortaria.worklog.BundleFilter;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.SelectionBuilder;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class EmployerProjectsReport extends TaskRunner<ReportRow> {

    /**
     * Reads "filter", "employerId", "projectId" and "showCommentsValue" from args. It returns null
     * if no employer row matches. An exception is logged, and the rows collected before it are
     * returned.
     */
    public List<ReportRow> loadRecords(Bundle args) {
        BundleFilter fArgs = new BundleFilter();
        fArgs.setBundle(args);

        int filter = fArgs.getInt("filter");
        Bundle filterArgs = new Bundle();

        long a_employerId = args.getLong("employerId", 0L);
        long a_projectId = args.getLong("projectId", 0L);

        String[] filterColumns = { "j.employer_id", "j.project_id" };
        String[] filterArgumentParts = { "employerId", "projectId" };
        filterArgs.putLong("employerId", a_employerId);
        filterArgs.putLong("projectId", a_projectId);

        // filter 8 adds no date range, otherwise two extra argument slots are reserved for it
        SelectionBuilder b = new SelectionBuilder(filterArgs, filterArgumentParts, filterColumns, filter == 8 ? 0 : 2);
        String where = b.getSelection();
        String[] whereArgs = b.getSelectionArgs();

        // Adds the date range after the builder's clause and fills the two argument slots the
        // builder reserved at the end of whereArgs. Unless the filter is 8, the query always gets
        // a start and end bound.
        if (filter != 8) {
            if (where.isEmpty()) where += " where (start_date >= ? AND start_date <= ?) ";
            else where += " AND (start_date >= ? AND start_date <= ?) ";
            long periodStart = Utils.getPeriodStart(filter, args);
            long periodEnd = Utils.getPeriodEnd(filter, args);

            whereArgs[whereArgs.length - 2 ] = Long.toString(periodStart);
            whereArgs[whereArgs.length - 1 ] = Long.toString(periodEnd);
        }

        List<ReportRow> reportRows = null;
        Cursor c = null, cC = null, cS = null;
        try {

            String sql = "select j.employer_id as employerId, e.name as employerName, " +
                    "SUM(duration) as duration, SUM(amount) as amount " +
                    "from jobs as j " +
                    " left join employers as e on e._id = j.employer_id" +
                    " left join projects_a as p on p._id = j.project_id" +
                    where + " group by j.employer_id order by e.name ";
            // Gives employer totals of duration and amount ordered by name; each row drives one
            // employer pass below.
            c = App.getDatabase().rawQuery(sql, whereArgs);

            // Grouped by project id and color, so each project gives one row that carries both its
            // totals and its color.
            String sqlProjects = "select j.project_id as projectId, p.name as projectName, " +
                    "p.color as color, " +
                    "SUM(duration) as duration, SUM(amount) as amount " +
                    "from jobs as j " +
                    " left join projects_a as p on p._id = j.project_id" +
                    where +
                    (where.isEmpty() ? " where j.employer_id=? " : " AND j.employer_id=?") +
                    " group by j.project_id, p.color";

            // Jobs with the same start date and comment are merged into one row and listed in date
            // order. The employer and project placeholders come last, and sArgs below follows that
            // order.
            String sqlComments = "select j.start_date as start_date, j.comment as comment, " +
                    "SUM(duration) as duration, SUM(amount) as amount " +
                    "from jobs as j " +
                    where +
                    (where.isEmpty() ? " where employer_id=? AND j.project_id=? " : " AND employer_id=? AND j.project_id=?") +
                    " group by start_date, j.comment " +
                    " order by start_date, comment";

            if (c != null && c.moveToFirst()) {
                reportRows = new ArrayList<>();
                do {
                    String employerName = Utils.CursorHelper.getString(c, "employerName");
                    long duration = Utils.CursorHelper.getLong(c, "duration");
                    long amount = Utils.CursorHelper.getLong(c, "amount");
                    long employerId = Utils.CursorHelper.getLong(c, "employerId");


                    // The employer header row is added only when the request is not limited to one
                    // employer (id 0). It shows both duration and amount.
                    if (fArgs.getLong("employerId") == 0L) {
                        ReportRow employerRow = new ReportRow(employerName, duration, amount, ReportAdapter.TYPE_EMPLOYER, 0, false, 0.0f, "");
                        reportRows.add(employerRow);
                    }

                    // The employer id goes after every WHERE argument to match the trailing
                    // employer_id=? placeholder. With an empty clause, it is the only argument.
                    String[] cArgs = new String[]{Long.toString(employerId) };
                    if (!where.isEmpty()) {
                        cArgs = new String[whereArgs.length + 1];
                        for(int i = 0; i < whereArgs.length; i++) {
                            cArgs[i] = whereArgs[i];
                        }
                        cArgs[cArgs.length - 1] = Long.toString(employerId);
                    }

                    cC = App.getDatabase().rawQuery(sqlProjects, cArgs);
                    if (cC != null && cC.moveToFirst()) {
                        do {
                            long projectId = Utils.CursorHelper.getLong(cC, "projectId");
                            String projectName = Utils.CursorHelper.getString(cC, "projectName");
                            long projectDuration = Utils.CursorHelper.getLong(cC, "duration");
                            long projectAmount = Utils.CursorHelper.getLong(cC, "amount");
                            int projectColor = Utils.CursorHelper.getInt(cC, "color");

                            // The project color is stored on this row and reused for the project's
                            // comment rows. The adapter turns it into a color strip and a
                            // highlight tint.
                            ReportRow projectRow = new ReportRow(projectName, projectDuration, projectAmount, ReportAdapter.TYPE_PROJECT, projectColor, false, 0.0f, "");
                            reportRows.add(projectRow);

                            // 20: list the dated comments under each project
                            if (fArgs.getInt("showCommentsValue") == 20) {
                                // The employer id comes first, then the project id, matching the
                                // placeholder order. For example, whereArgs [start, end] with
                                // employer 7 and project 3 gives [start, end, 7, 3].
                                String[] sArgs = new String[]{ Long.toString(employerId), Long.toString(projectId) };
                                if (!where.isEmpty()) {
                                    sArgs = new String[whereArgs.length + 2];
                                    for(int i = 0; i < whereArgs.length; i++) {
                                        sArgs[i] = whereArgs[i];
                                    }
                                    sArgs[sArgs.length - 2] = Long.toString(employerId);
                                    sArgs[sArgs.length - 1] = Long.toString(projectId);
                                }
                                cS = App.getDatabase().rawQuery(sqlComments, sArgs);
                                if (cS != null && cS.moveToFirst()) {
                                    do {
                                        String comment = Utils.CursorHelper.getString(cS, "comment");
                                        long commentDuration = Utils.CursorHelper.getLong(cS, "duration");
                                        long commentAmount = Utils.CursorHelper.getLong(cS, "amount");
                                        long commentDate = Utils.CursorHelper.getLong(cS, "start_date");
                                        // start_date is read as a long and passed to a java.text
                                        // DateFormat, which treats it as epoch milliseconds and
                                        // formats it in the device's medium date style.
                                        String dateS = DateFormat.getMediumDateFormat(App.getInstance()).format(commentDate);
                                        // The result is the formatted date, then " - ", then the
                                        // comment; when the comment is blank, the separator is
                                        // dropped and only the date remains.
                                        String commentText = dateS + (comment.trim().isEmpty() ? "" : " - ") + comment;

                                        ReportRow subCommentRow = new ReportRow(commentText, commentDuration, commentAmount, ReportAdapter.TYPE_COMMENT, projectColor, false, 0.0f, "");
                                        reportRows.add(subCommentRow);

                                    } while(cS.moveToNext());
                                }
                                // Closed after each project so the next project's comment query
                                // can reuse cS; the finally block covers an early exit.
                                if (cS != null) cS.close();
                            }
                        } while(cC.moveToNext());
                    }
                    // The project cursor for this employer is closed before the next employer's
                    // query reassigns cC.
                    if (cC != null) cC.close();


                } while(c != null && c.moveToNext());
            }
        } catch(Exception ex) {
            Utils.logError("ReportJobTable.getAllRecords", ex);
        } finally {
            if (c != null) c.close();
            if (cC != null) cC.close();
            if (cS != null) cS.close();
        }

        return reportRows;
    }
}
