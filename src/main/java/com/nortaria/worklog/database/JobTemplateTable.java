/*
 * Manages the job_template table, where each template pairs an employer with a shift type, a
 * project and a comment. getAllRecords loads one employer's templates with the employer name
 * joined in, and fromCursor completes each one with its shift type, project, employer and a
 * comma-separated list of the names of the template's items read through StItemTable. add, update
 * and delete each send TemplateAppWidgetProvider.sendUpdateBroadcast after a successful write, and
 * each is also available as a BackgroundJob run by the inherited executeTask.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.worklog.App;
import com.nortaria.worklog.TemplateAppWidgetProvider;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.job_templates.JobTemplate;
import com.nortaria.worklog.job_templates.items.TemplateItem;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.Utils.CursorHelper;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;

import java.util.ArrayList;
import java.util.List;

public class JobTemplateTable extends TaskRunner<JobTemplate> {


    /**
     * Returns null for a null bundle, for an employer with no templates, or when the query throws
     * before any row is read.
     */
    public List<JobTemplate> getAllRecords(Bundle bundle) {
        List<JobTemplate> records = null;


        if (bundle != null) {
            // Bundle.getLong yields 0 when the key is missing, so a bundle without employerId
            // queries employer 0.
            String employerIdStr = Long.toString(bundle.getLong("employerId"));

            try {
                // The left join keeps templates whose employer row is gone, with employer_name
                // read as null; rows are sorted by employer, then shift type, then project id.
                Cursor cursor = App.getDatabase().rawQuery("select st._id as _id, st.employer_id as employer_id,  st.shift_type_id as shift_type_id, st.project_id as project_id,  st.comment as comment, employers.name as employer_name " +
                                " from " + "job_template" + " as st " +
                                " left join employers on st.employer_id = employers._id " +
                                " where employer_id = ? " +
                                " order by employer_id ASC, shift_type_id ASC, project_id ASC ",
                                new String[]{employerIdStr});

                if (cursor != null && cursor.moveToFirst()) {
                    records = new ArrayList<>();
                    do {
                        JobTemplate rec = fromCursor(cursor);
                        records.add(rec);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex) {
                Utils.logError("JobTemplateTable.getAllRecords", ex);
            }
        }
        return records;
    }

    /**
     * Builds one JobTemplate from the current cursor row, then runs three single-record lookups
     * plus one item query per row, so loading N templates costs 4N extra queries.
     */
    private JobTemplate fromCursor(Cursor cursor)
    {

        long id = CursorHelper.getLong(cursor, "_id");
        long employer_id = CursorHelper.getLong(cursor, "employer_id");
        long shift_type_id = CursorHelper.getLong(cursor, "shift_type_id");
        long project_id = CursorHelper.getLong(cursor, "project_id");
        String comment = CursorHelper.getString(cursor, "comment");
        String employer_name = CursorHelper.getString(cursor, "employer_name");


        JobTemplate record = new JobTemplate(employer_id, shift_type_id, project_id,
                 comment, id);

        ShiftType st = new ShiftTypeTable().get(shift_type_id);
        Project project = new ProjectTable().getRecord(project_id);
        Employer employer = new EmployerTable().getRecord(employer_id);


        // StItemTable receives the template's own _id under stId, together with its employer id,
        // to pick the items that belong to this template.
        Bundle b=new Bundle();

        b.putLong("stId", id);
        b.putLong("employerId", employer_id);
        String itemNames="";
        List<TemplateItem> templateItems = new StItemTable().getAll(b);

        // comma-separated list of the item names
        if (templateItems != null) {
            // first keeps a separator from preceding the first name, so names A, B, C give "A, B, C".
            // A null or empty list leaves "".
            boolean first = true;
            for (TemplateItem templateItem: templateItems) {
                // Items with no linked object are skipped without clearing first, so a skipped
                // leading item never causes a leading separator.
                if (templateItem.getItem() == null) continue;

                if (first) {

                    itemNames = itemNames + templateItem.getItem().getName();
                    first=false;
                }
                else
                    itemNames = itemNames +", " + templateItem.getItem().getName();

            }

        }

        // The joined employer_name and the separately loaded Employer are both passed on; the name
        // is null if the join found no employer row.
        record.setReferences(employer_name, st,  project, itemNames, employer);

        return record;
    }

    /**
     * Catches and logs its own exceptions; if the delete throws, the widget broadcast is skipped.
     */
    public void delete(JobTemplate record) {
        try
        {
            App.getDatabase().delete("job_template", " _id=? ", new String[]{Long.toString(record.getId())});
            TemplateAppWidgetProvider.sendUpdateBroadcast();
        } catch (Exception ex) {
            Utils.logError("JobTemplateTable.delete", ex);
        }
    }

    public void deleteAsync(JobTemplate record, Loader loaderCallback) {
        executeTask(new DeleteTemplateTask(record), loaderCallback, true);
    }

    private class DeleteTemplateTask implements BackgroundJob {
        private JobTemplate record;

        public DeleteTemplateTask(JobTemplate record) {
            this.record = record;
        }

        @Override
        public void perform() {
            delete(record);
        }
    }

    /**
     * Returns the new row id, 0 if insert throws, or -1 from SQLiteDatabase.insert when it fails
     * without throwing; the broadcast goes out whenever insert returns.
     */
    public long add(JobTemplate record) {
        ContentValues cv = new ContentValues();
        cv.put("employer_id", record.getEmployerId());
        cv.put("shift_type_id", record.getShiftTypeId());
        cv.put("project_id", record.getProjectId());
        cv.put("comment", record.getComment());
        long id = 0;

        try {
            id = App.getDatabase().insert("job_template", null, cv);
            TemplateAppWidgetProvider.sendUpdateBroadcast();
        } catch (Exception ex) {
            Utils.logError("JobTemplateTable.add", ex);
        }
        return id;
    }

    /**
     * The id from add is discarded here, just as DeleteTemplateTask ignores the outcome of delete.
     */
    public void addAsync(JobTemplate record, Loader loaderCallback) {
        executeTask(new AddTemplateTask(record), loaderCallback, true);
    }

    private class AddTemplateTask implements BackgroundJob {
        private JobTemplate record;

        public AddTemplateTask(JobTemplate record) {
            this.record = record;
        }

        @Override
        public void perform() {
            add(record);
        }
    }

    public void updateAsync(JobTemplate record, Loader loaderCallback) {
        executeTask(new UpdateTemplateTask(record), loaderCallback, true);
    }

    private class UpdateTemplateTask implements BackgroundJob {
        private JobTemplate record;

        public UpdateTemplateTask(JobTemplate record) {
            this.record = record;
        }

        @Override
        public void perform() {
            // Writes the same four columns as add, keyed on the template's _id.
            ContentValues cv = new ContentValues();
            cv.put("employer_id", record.getEmployerId());
            cv.put("shift_type_id", record.getShiftTypeId());
            cv.put("project_id", record.getProjectId());
            cv.put("comment", record.getComment());

            try {
                App.getDatabase().update("job_template", cv, " _id=? ", new String[]{Long.toString(record.getId())});
                TemplateAppWidgetProvider.sendUpdateBroadcast();
            } catch (Exception ex) {
                Utils.logError("JobTemplateTable.update", ex);
            }
        }
    }

    public String getDeleteWarning(long id) {
        return null;
    }

    /**
     * count(*) always yields exactly one row, so this returns the table's row count, or 0 if the
     * query throws.
     */
    public long getCount() {
        long count = 0;
        try {
            Cursor cursor = App.getDatabase().rawQuery("select count(*) as count from job_template", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = CursorHelper.getLong(cursor, "count");
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Utils.logError("JobTemplateTable.getCount", ex);
        }
        return count;
    }
}
