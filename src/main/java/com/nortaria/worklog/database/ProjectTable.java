/*
 * Handles projects stored in the projects_a table, each with a name and an integer color. Besides
 * listing all projects, fetching one by id and counting them, it builds a warning text when jobs
 * still refer to a project that is about to be deleted. Add, update and delete run only as
 * BackgroundJob tasks passed with a Loader to the inherited executeTask.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.Utils.CursorHelper;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;
import com.nortaria.worklog.projects.Project;

import java.util.ArrayList;
import java.util.List;

public class ProjectTable extends TaskRunner<Project> {

    /**
     * Returns null when no job refers to the project or when the query throws; otherwise the text
     * opens with a line separator, and each row returned adds another separator followed by the
     * localized R.string.job text. With one returned row the result is separator, separator, job
     * label.
     */
    public String getDeleteWarning(long id) {
        String explanation = null;
        try {
            Cursor cursor = App.getDatabase().rawQuery(" select \"jobs\" as name" +
                            " from jobs" +
                            " where project_id = ?" +
                            " group by name ",
                    new String[]{Long.toString(id)});
            if (cursor != null && cursor.moveToFirst()) {

                explanation = System.getProperty("line.separator");
                do {
                    // Every row carries the literal "jobs" selected in the query, so this test
                    // holds for each row.
                    if (CursorHelper.getString(cursor, "name").equals("jobs"))
                        explanation = explanation + System.getProperty("line.separator") + App.getInstance().getString(R.string.job);
                }
                while (cursor.moveToNext());
            }
            else
                explanation = null;
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Utils.logError("ProjectATable.checkForDelete", ex);
        }

        return explanation;
    }

    /**
     * Ignores the bundle and returns all projects sorted by name, or null when there are none or
     * the query throws before the first row.
     */
    public List<Project> getAllRecords(Bundle bundle) {
        List<Project> records = null;

        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from projects_a order by name", null);
            if (cursor != null && cursor.moveToFirst()) {
                records = new ArrayList<>();
                do {

                    long id = CursorHelper.getLong(cursor, "_id");
                    int color = CursorHelper.getInt(cursor, "color");
                    String name = CursorHelper.getString(cursor, "name");
                    Project record = new Project(name, color, id);
                    records.add(record);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Utils.logError("ProjectATable.getAllRecords", ex);
        }
        return records;
    }


    public void deleteAsync(Project record, Loader loaderCallback) {
        executeTask(new DeleteProjectTask(record), loaderCallback, true);
    }


    private class DeleteProjectTask implements BackgroundJob {
        private Project record;

        public DeleteProjectTask(Project record) {

            this.record = record;
        }

        @Override
        public void perform() {
            try
            {
                // Deletes only the project row; jobs that still point to its id are left as they
                // are, which is what getDeleteWarning reports on.
                App.getDatabase().delete("projects_a", " _id=? ", new String[] {Long.toString(record.getId())});
            }
            catch (Exception ex)
            {
                Utils.logError("ProjectATable.delete", ex);
            }
        }

    }

    /**
     * count(*) yields one row, so this is the number of projects, or 0 if the query throws.
     */
    public long getCount() {
        long count = 0;
        try {
            Cursor cursor = App.getDatabase().rawQuery("select count(*) as count from projects_a", null);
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
            Utils.logError("ProjectATable.getCount", ex);
        }
        return count;
    }



    /**
     * Builds the Project with the requested id rather than reading _id back, and returns null when
     * no row matches or the query throws.
     */
    public Project getRecord(long recordId) {
        Project rec = null;

        try {
            Cursor cursor = App.getDatabase().rawQuery("select * from projects_a where _id = ?", new String[]{Long.toString(recordId)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int color = CursorHelper.getInt(cursor, "color");
                    String name = CursorHelper.getString(cursor, "name");
                    rec = new Project(name, color, recordId);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Utils.logError("ProjectATable.getRecord", ex);
        }
        return rec;
    }

    public void addAsync(Project project, Loader loaderCallback) {
        executeTask(new AddProjectTask(project), loaderCallback, true);
    }

    private class AddProjectTask implements BackgroundJob {
        private Project project;

        public AddProjectTask(Project project) {
            this.project = project;
        }

        @Override
        public void perform() {
            // Insertion is done inside the task and its returned id is dropped, so the new
            // project's key is not passed back to the caller.
            ContentValues cv = new ContentValues();

            cv.put("name", project.getName());
            cv.put("color", project.getColor());


            try
            {
                App.getDatabase().insert("projects_a", null, cv);
            }
            catch (Exception ex)
            {
                Utils.logError("ProjectATable.add",ex);
            }
        }
    }

    public void updateAsync(Project project, Loader loaderCallback) {
        executeTask(new UpdateProjectTask(project), loaderCallback, true);
    }

    private class UpdateProjectTask implements BackgroundJob {
        private Project project;

        public UpdateProjectTask(Project project) {
            this.project = project;
        }

        @Override
        public void perform() {
            // Writes the same two columns as AddProjectTask, keyed on the project's _id.
            ContentValues cv = new ContentValues();

            cv.put("name", project.getName());
            cv.put("color", project.getColor());

            try
            {
                App.getDatabase().update("projects_a", cv, " _id=? ",  new String[] {Long.toString(project.getId())});
            }
            catch (Exception ex)
            {
                Utils.logError("ProjectATable.update", ex);
            }
        }
    }
}
