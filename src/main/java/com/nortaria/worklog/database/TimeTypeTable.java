/*
 * Reads and writes rows of the time_types table, each holding a name, code and color, as TimeType
 * objects built by one shared cursor mapper. get is also used by ShiftTypeTable and TrDocTable to
 * attach a TimeType to their own records. getUsageDescription reports whether shift_types or
 * tr_doc rows still refer to a type. Writes go through addAsync, updateAsync and deleteAsync.
 * These pass BackgroundJob local classes to the inherited executeTask with a Loader callback.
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
import com.nortaria.worklog.time_types.TimeType;

import java.util.ArrayList;
import java.util.List;

public class TimeTypeTable extends TaskRunner<TimeType> {

    /**
     * Maps the current cursor row, so the caller must already have moved the cursor onto a row.
     */
    private TimeType fromCursor(Cursor cursor){
        long id=Utils.CursorHelper.getLong(cursor,"_id");
        int color=Utils.CursorHelper.getInt(cursor,"color");
        String name=Utils.CursorHelper.getString(cursor,"name");
        String code=Utils.CursorHelper.getString(cursor,"code");
        return new TimeType(name,code,color,id);
    }
    /**
     * Returns the new id, or 0 when the insert throws and is logged.
     */
    public long add(TimeType timeType){
        long newId=0;
        ContentValues values=new ContentValues();
        values.put("name", timeType.getName());
        values.put("code", timeType.getCode());
        values.put("color", timeType.getColor());
        try {
            newId=App.getDatabase().insert("time_types", null, values);
        }catch(Exception e){
            Utils.logError("TimeTypeTable.add",e);
        }
        return newId;
    }

    //get description of places, for which this type is used
    public String getUsageDescription(long id){
        String delWarning=null;
        try {
            String query=" select \"shiftType\" as name from shift_types where timetype_id = ? UNION "+
                    " select \"trDoc\" as name from tr_doc where time_type_id = ? group by name ";
            Cursor cursor=App.getDatabase().rawQuery(query, new String[]{Long.toString(id), Long.toString(id)});
            if(cursor!=null && cursor.moveToFirst()){
                delWarning = System.getProperty("line.separator");
                do{
                    String name=Utils.CursorHelper.getString(cursor,"name");
                    if(name.equals("shiftType")){
                        delWarning+=System.getProperty("line.separator")+ App.getInstance().getString(R.string.shift_types);
                    } else if(name.equals("trDoc")){
                        delWarning+=System.getProperty("line.separator")+ App.getInstance().getString(R.string.timesheet_record);
                    }
                }while(cursor.moveToNext());
            }
            else{
                delWarning=null;
            }
            if(cursor!=null) cursor.close();
        } catch (Exception e){
            Utils.logError("TimeTypeTable.checkForDelete",e);
        }
        return delWarning;
    }
    //get all
    public List<TimeType> getAll(Bundle args){
        Cursor cursor;
        ArrayList<TimeType> timeTypes=null;
        String query="select * from time_types order by name";
        try {
            cursor=App.getDatabase().rawQuery(query, null);
            if(cursor!=null && cursor.moveToFirst()){
                timeTypes=new ArrayList<>();
                do{
                    TimeType tt=fromCursor(cursor);
                    timeTypes.add(tt);
                }while(cursor.moveToNext());
            }
            else{
                timeTypes=null;
            }
            if(cursor!=null) cursor.close();
        } catch (Exception e){
            Utils.logError("TimeTypeTable.getAllRecords",e);
        }
        return timeTypes;
    }

    /**
     * Deletes only the time_types row by _id. This statement does not touch the shift_types or
     * tr_doc rows that refer to the type, which getUsageDescription can list.
     */
    public void deleteAsync(TimeType timeType,final android.support.v4.content.Loader callback){
        class DeleteTask implements BackgroundJob {
            private TimeType timeType;
            public DeleteTask(TimeType timeType){
                this.timeType=timeType;
            }
            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("time_types" , " _id=? ", new String[]{Long.toString(timeType.getId()) });
                } catch (Exception e) {
                    Utils.logError("TimeTypeTable.delete", e);
                }
            }
        }
        executeTask(new DeleteTask(timeType),callback, true);
    }

    /**
     * Returns null when no row has this _id or when the read throws. Unlike ShiftTypeTable.get,
     * the returned id comes from the stored _id through fromCursor.
     */
    public TimeType get(long id) {
        TimeType t=null;
        Cursor cursor;
        String query="select * from time_types where _id = ?";
        try {
            cursor=App.getDatabase().rawQuery(query, new String[]{Long.toString(id)});
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                t=fromCursor(cursor);
            }
            else t=null;
            if(cursor!=null) cursor.close();
        }catch(Exception e){
            Utils.logError("TimeTypeTable.getRecord",e);
        }
        return t;
    }

    public void addAsync(TimeType timeType, final android.support.v4.content.Loader callback){
        class AddTask implements BackgroundJob {
            private TimeType timeType;

            public AddTask(TimeType timeType){
                this.timeType=timeType;
            }

            @Override
            public void perform() {
                add(timeType);
            }
        }
        executeTask(new AddTask(timeType), callback, true);
    }

    /**
     * Rewrites name, code and color for the row with the object's id, reading the fields when the
     * job runs.
     */
    public void updateAsync(TimeType timeType, final android.support.v4.content.Loader callback){
        class UpdateTask implements BackgroundJob {
            private TimeType timeType;

            public UpdateTask(TimeType timeType){
                this.timeType=timeType;
            }

            @Override
            public void perform() {
                ContentValues values=new ContentValues();
                values.put("name", timeType.getName());
                values.put("code", timeType.getCode());
                values.put("color", timeType.getColor());
                try {
                    App.getDatabase().update("time_types", values, " _id=? ", new String[]{Long.toString(timeType.getId())});
                } catch (Exception e) {
                    Utils.logError("TimeTypeTable.update", e);
                }
            }
        }
        executeTask(new UpdateTask(timeType), callback, true);
    }
}
