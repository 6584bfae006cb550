/*
 * Reads and writes rows of the shift_types table and turns them into ShiftType objects. Each
 * ShiftType gets its TimeType from a separate TimeTypeTable lookup by timetype_id. The reads and
 * the plain add and delete run on the caller's thread. addAsync, updateAsync and deleteAsync wrap
 * that work in BackgroundJob local classes and pass them, with a Loader callback, to the inherited
 * executeTask. getDeleteWarning checks the jobs table for rows that still refer to a shift type.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;
import com.nortaria.worklog.shift_types.ShiftType;
import com.nortaria.worklog.time_types.TimeType;

import java.util.ArrayList;
import java.util.List;

public class ShiftTypeTable extends TaskRunner<ShiftType> {
    /*Вспомогательная функция для сбора и оповещения пользователя
    * об исключении, если запись используется в текущей работе.*/
    public String getDeleteWarning(long id){
        String delWarning=null;
        try {
            String query=" select \"jobs\" as name from jobs where shifttype_id = ? group by name ";
            Cursor cursor=App.getDatabase().rawQuery(query, new String[]{Long.toString(id)});
            if(cursor!=null && cursor.moveToFirst()){
                delWarning = System.getProperty("line.separator");
                do{
                    String name=Utils.CursorHelper.getString(cursor,"name");
                    if(name.equals("jobs")){
                        delWarning+=System.getProperty("line.separator")+ App.getInstance().getString(R.string.job);
                    }
                }while(cursor.moveToNext());
            }
            else{
                delWarning=null;
            }
            if(cursor!=null) cursor.close();
        } catch (Exception e){
            Utils.logError("ShiftTypeTable.checkForDelete",e);
        }
        return delWarning;
    }
    //get all
    public List<ShiftType> getAll(Bundle args){
        Cursor cursor;
        ArrayList<ShiftType> shiftTypes=null;
        String query="select * from shift_types order by name";
        try {
            cursor=App.getDatabase().rawQuery(query, null);
            if(cursor!=null && cursor.moveToFirst()){
                shiftTypes=new ArrayList<>();
                do{
                    long id=Utils.CursorHelper.getLong(cursor, "_id");
                    String name=Utils.CursorHelper.getString(cursor,   "name");
                    long duration=Utils.CursorHelper.getLong(cursor,   "duration");
                    long typeId=Utils.CursorHelper.getLong(cursor,     "timetype_id");
                    long startTime=Utils.CursorHelper.getLong(cursor,  "starttime");
                    long breaksLong=Utils.CursorHelper.getLong(cursor, "breaks");
                    ShiftType t=new ShiftType(name,duration,typeId,startTime,breaksLong,id);
                    TimeType tt=new TimeTypeTable().get(typeId);
                    t.setTimeType(tt);
                    shiftTypes.add(t);
                }while(cursor.moveToNext());
            }
            else{
                shiftTypes=null;
            }
            if(cursor!=null) cursor.close();
        } catch (Exception e){
            Utils.logError("ShiftTypeTable.getAllRecords",e);
        }
        return shiftTypes;
    }

    /**
     * Deletes by _id with no exception handling, so failures reach the caller; deleteAsync wraps
     * this call and logs them instead.
     */
    public void delete(ShiftType shiftType){
        App.getDatabase().delete(
                "shift_types", " _id=? ", new String[]{Long.toString(shiftType.getId())});
    }

    /**
     * Queues delete through executeTask with the Loader callback; an exception from the delete is
     * caught and logged inside perform.
     */
    public void deleteAsync(ShiftType shiftType, final android.support.v4.content.Loader callback){
        class DeleteTask implements BackgroundJob {
            private ShiftType shiftType;

            public DeleteTask(ShiftType shiftType){
                this.shiftType=shiftType;
            }

            @Override
            public void perform() {
                try {
                    delete(shiftType);
                } catch (Exception e){
                    Utils.logError("ShiftTypeTable.delete",e);
                }
            }
        };
        executeTask(new DeleteTask(shiftType),callback,true);
    }

    /**
     * Inserts name, duration, timetype_id, starttime and breaks and returns the id the database
     * gives back. The object's own id is neither written to the row nor set on shiftType. If the
     * insert throws, the error is logged and 0 is returned.
     */
    public long add(ShiftType shiftType){
        long newId=0;
        ContentValues values=new ContentValues();
        values.put("name", shiftType.getName());
        values.put("duration", shiftType.getDuration());
        values.put("timetype_id", shiftType.getTimeTypeId());
        values.put("starttime", shiftType.getStartTime());
        values.put("breaks",shiftType.getBreaks());
        try {
            newId=App.getDatabase().insert("shift_types", null, values);
        }catch(Exception e){
            Utils.logError("ShiftTypeTable.add",e);
        }
        return newId;
    }

    /**
     * Loads one shift type by _id, or returns null when no row matches or the read throws. The
     * returned object takes the id argument rather than reading _id back. Its TimeType comes from
     * a second lookup, which returns null when timetype_id matches no time type.
     */
    public ShiftType get(long id) {
        ShiftType t=null;
        Cursor cursor;
        String query="select * from shift_types where _id = ?";
        try {
            cursor=App.getDatabase().rawQuery(query, new String[]{Long.toString(id)});
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                String name=Utils.CursorHelper.getString(cursor,   "name");
                long duration=Utils.CursorHelper.getLong(cursor,   "duration");
                long typeId=Utils.CursorHelper.getLong(cursor,     "timetype_id");
                long startTime=Utils.CursorHelper.getLong(cursor,  "starttime");
                long breaksLong=Utils.CursorHelper.getLong(cursor, "breaks");
                t=new ShiftType(name,duration,typeId,startTime,breaksLong,id);
                TimeType tt=new TimeTypeTable().get(typeId);
                t.setTimeType(tt);
            }
            else t=null;
            if(cursor!=null) cursor.close();
        }catch(Exception e){
            Utils.logError("ShiftTypeTable.getRecord",e);
        }
        return t;
    }


    /**
     * AddTask discards the new id that add returns; add catches and logs insert failures itself.
     */
    public void addAsync(ShiftType shiftType, final android.support.v4.content.Loader callback){
        class AddTask implements BackgroundJob {
            private ShiftType shiftType;

            public AddTask(ShiftType shiftType){
                this.shiftType=shiftType;
            }

            @Override
            public void perform() {
                add(shiftType);
            }
        };
        executeTask(new AddTask(shiftType),callback,true);
    }

    /**
     * Rewrites all five data columns of the row whose _id equals shiftType.getId(); if no row has
     * that id, nothing changes. The ContentValues are built inside perform, so they reflect the
     * object's fields when the job runs, not when updateAsync is called.
     */
    public void updateAsync(ShiftType shiftType, final android.support.v4.content.Loader callback){
        class UpdateTask implements BackgroundJob {
            private ShiftType shiftType;

            public UpdateTask(ShiftType shiftType){
                this.shiftType=shiftType;
            }

            @Override
            public void perform() {
                ContentValues values=new ContentValues();
                values.put("name", shiftType.getName());
                values.put("duration", shiftType.getDuration());
                values.put("timetype_id", shiftType.getTimeTypeId());
                values.put("starttime", shiftType.getStartTime());
                values.put("breaks",shiftType.getBreaks());
                try {
                    App.getDatabase().update("shift_types", values, " _id=? ", new String[]{Long.toString(shiftType.getId())});
                } catch (Exception e){
                    Utils.logError("ShiftTypeTable.update",e);
                }
            }
        };
        executeTask(new UpdateTask(shiftType),callback,true);
    }
}
