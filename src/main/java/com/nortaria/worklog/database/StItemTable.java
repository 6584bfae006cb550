package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.job_templates.items.JobTemplate;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for st_item, which links an st_id to an item_id. Each JobTemplate is loaded together
 * with its item.
 */
public class StItemTable extends TaskRunner<JobTemplate>{
    /**
     * employerId is not read here. The item is fetched with a separate query for every row.
     */
    private JobTemplate fromCursor(Cursor cursor, long employerId){
        long docId=Utils.CursorHelper.getLong2(cursor,"_id");
        long stId=Utils.CursorHelper.getLong2(cursor, "st_id");
        long itemId=Utils.CursorHelper.getLong2(cursor,  "item_id");
        JobTemplate t=new JobTemplate(stId,itemId,docId);
        t.setItem(new ItemTable().getRecord(itemId));
        return t;
    }
    public long add(JobTemplate jobTemplate) {
        long id=0;
        ContentValues values = new ContentValues();
        // getEmployerId fills st_id and getShiftTypeId fills item_id. This matches the
        // JobTemplate(stId, itemId, id) order used when reading.
        values.put("st_id",jobTemplate.getEmployerId());
        values.put("item_id",jobTemplate.getShiftTypeId());
        try {
            id=App.getDatabase().insert("st_item", null, values);
        } catch (Exception e){
            Utils.logError("StItemTable.add",e);
        }
        return id;
    }

    /**
     * Nothing here blocks deleting a link row, so there is never a warning.
     */
    public String getDeleteWarning(long id) {
        return null;
    }

    /**
     * Requires args holding "stId"; a missing key reads as 0. Returns null for null args, for no
     * matching rows, or on a query error.
     */
    public List<JobTemplate> getAll(Bundle args) {
        Cursor cursor;
        ArrayList<JobTemplate> retJobTemplates=null;
        String query=null;
        if(args!=null){
            long stId=args.getLong("stId");
            long employerId=args.getLong("employerId");
            try {
                query="select * from st_item where st_id = ? ";
                cursor=App.getDatabase().rawQuery(query,new String[]{Long.toString(stId)});
                if(cursor!=null && cursor.moveToFirst()){
                    retJobTemplates=new ArrayList<>();
                    do {
                        JobTemplate t=fromCursor(cursor,employerId);
                        retJobTemplates.add(t);
                    } while (cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }
            catch(Exception e){
                Utils.logError("StItemTable.getAllRecords",e);
            }
        }
        return retJobTemplates;
    }

    public void deleteForJobAsync(long stId, final android.support.v4.content.c callback){
        class DeleteForJobTask implements BackgroundJob{
            private long jobId;
            public DeleteForJobTask(long jobId){
                this.jobId=jobId;
            }
            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("st_item" , " " +"st_id"+"=? ", new String[]{Long.toString(jobId) });
                } catch (Exception e){
                    Utils.logError("StItemTable.deleteForJob",e);
                }
            }
        }
        // Removes every link row with this st_id in one statement.
        executeTask(new DeleteForJobTask(stId), callback,false);
    }

    public void deleteAsync(JobTemplate jobTemplate,final android.support.v4.content.c callback){
        class DeleteTask implements BackgroundJob{
            private JobTemplate jobTemplate;
            public DeleteTask(JobTemplate jobTemplate){
                this.jobTemplate=jobTemplate;
            }
            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("st_item", " _id=? ", new String[]{Long.toString(jobTemplate.getId())});
                    // Sent only after the delete returns without error, so updateTotals listeners
                    // see the row already gone.
                    App.getInstance().sendBroadcast(new Intent("updateTotals"));
                } catch (Exception e) {
                    Utils.logError("StItemTable.delete_async", e);
                }
            }
        }
        executeTask(new DeleteTask(jobTemplate),callback, true);
    }

    public void addAsync(JobTemplate jobTemplate,final android.support.v4.content.c callback){
        class AddTask implements BackgroundJob {
            private JobTemplate jobTemplate;
            public AddTask(JobTemplate jobTemplate){
                this.jobTemplate=jobTemplate;
            }
            @Override
            public void perform() {
                add(jobTemplate);
            }
        }
        executeTask(new AddTask(jobTemplate), callback, true);
    }
}
