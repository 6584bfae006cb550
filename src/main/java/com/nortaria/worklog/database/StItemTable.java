/*
 * Reads and writes st_item link rows and turns them into TemplateItem objects. getAll and add run
 * on the caller's thread. addAsync, deleteAsync and deleteForTemplateAsync wrap writes in
 * BackgroundJob local classes and pass them to the inherited executeTask with a Loader callback.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.job_templates.items.TemplateItem;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for st_item, which links an st_id to an item_id. Each TemplateItem is loaded together
 * with its item.
 */
public class StItemTable extends TaskRunner<TemplateItem>{
    /**
     * Builds a TemplateItem from the current cursor row and attaches its item, which costs one
     * ItemTable.getRecord query per row.
     */
    private TemplateItem fromCursor(Cursor cursor, long employerId){
        long id=Utils.CursorHelper.getLong(cursor,"_id");
        long stId=Utils.CursorHelper.getLong(cursor, "st_id");
        long itemId=Utils.CursorHelper.getLong(cursor,  "item_id");
        TemplateItem t=new TemplateItem(stId,itemId,id);
        t.setItem(new ItemTable().getRecord(itemId));
        return t;
    }
    /**
     * Returns the new row id, or 0 if the insert throws and is logged; the TemplateItem's own id
     * is not written.
     */
    public long add(TemplateItem templateItem) {
        long id=0;
        ContentValues values = new ContentValues();
        // getTemplateId fills st_id and getItemId fills item_id. This matches the
        // TemplateItem(stId, itemId, id) order used when reading.
        values.put("st_id",templateItem.getTemplateId());
        values.put("item_id",templateItem.getItemId());
        try {
            id=App.getDatabase().insert("st_item", null, values);
        } catch (Exception e){
            Utils.logError("StItemTable.add",e);
        }
        return id;
    }

    /**
     * Always returns null, so no usage warning is produced for a link row.
     */
    public String getDeleteWarning(long id) {
        return null;
    }

    /**
     * Reads "stId" from args; a missing key reads as 0 through Bundle.getLong and matches no rows.
     * Returns null when args is null or the template has no links. If the read throws, the error
     * is logged and whatever list was built is returned. "employerId" is read and passed on to
     * fromCursor.
     */
    public List<TemplateItem> getAll(Bundle args) {
        Cursor cursor;
        ArrayList<TemplateItem> templateItems=null;
        String query=null;
        if(args!=null){
            long stId=args.getLong("stId");
            long employerId=args.getLong("employerId");
            try {
                query="select * from st_item where st_id = ? ";
                cursor=App.getDatabase().rawQuery(query,new String[]{Long.toString(stId)});
                if(cursor!=null && cursor.moveToFirst()){
                    templateItems=new ArrayList<>();
                    do {
                        TemplateItem t=fromCursor(cursor,employerId);
                        templateItems.add(t);
                    } while (cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }
            catch(Exception e){
                Utils.logError("StItemTable.getAllRecords",e);
            }
        }
        return templateItems;
    }

    /**
     * Removes every link row of the given template in one statement. Unlike the other tasks in
     * this class, it passes false as the last argument to executeTask.
     */
    public void deleteForTemplateAsync(long stId, final android.support.v4.content.Loader callback){
        class DeleteForTemplateTask implements BackgroundJob{
            private long templateId;
            public DeleteForTemplateTask(long templateId){
                this.templateId=templateId;
            }
            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("st_item" , " " +"st_id"+"=? ", new String[]{Long.toString(templateId) });
                } catch (Exception e){
                    Utils.logError("StItemTable.deleteForTemplate",e);
                }
            }
        }
        executeTask(new DeleteForTemplateTask(stId), callback,false);
    }

    /**
     * Deletes one link by its _id, then broadcasts an "updateTotals" Intent through the
     * application instance. Both calls sit in the same try, so the broadcast is skipped if the
     * delete throws.
     */
    public void deleteAsync(TemplateItem templateItem,final android.support.v4.content.Loader callback){
        class DeleteTask implements BackgroundJob{
            private TemplateItem templateItem;
            public DeleteTask(TemplateItem templateItem){
                this.templateItem=templateItem;
            }
            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("st_item", " _id=? ", new String[]{Long.toString(templateItem.getId())});
                    App.getInstance().sendBroadcast(new Intent("updateTotals"));
                } catch (Exception e) {
                    Utils.logError("StItemTable.delete_async", e);
                }
            }
        }
        executeTask(new DeleteTask(templateItem),callback, true);
    }

    /**
     * Calls add inside the job; the new id is not passed on, and add logs insert failures itself.
     */
    public void addAsync(TemplateItem templateItem,final android.support.v4.content.Loader callback){
        class AddTask implements BackgroundJob {
            private TemplateItem templateItem;
            public AddTask(TemplateItem templateItem){
                this.templateItem=templateItem;
            }
            @Override
            public void perform() {
                add(templateItem);
            }
        }
        executeTask(new AddTask(templateItem), callback, true);
    }
}
