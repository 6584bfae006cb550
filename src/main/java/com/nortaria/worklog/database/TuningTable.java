/*
 * Stores named Tuning values in the tunings table, writing the timestamp into long_value and
 * reading it back by _id.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.nortaria.worklog.App;
import com.nortaria.worklog.Tuning;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.TaskRunner;

public class TuningTable extends TaskRunner<Tuning> {
    /**
     * Returns the new row id, or 0 if the insert throws and is logged.
     */
    public long add(Tuning tuning){
        long newId=0;
        ContentValues values=new ContentValues();
        values.put("name", tuning.getName());
        values.put("long_value", tuning.getTimestamp());
        try {
            newId=App.getDatabase().insert("tunings", null, values);
        }catch(Exception e){
            Utils.logError("TuningTable.add",e);
        }
        return newId;
    }
    /**
     * Returns null when no row has this _id or the read throws. The Tuning is built from the
     * requested id plus the stored name and long_value.
     */
    public Tuning get(long id) {
        Tuning t=null;
        Cursor cursor;
        String query="select * from tunings where _id = ?";
        try {
            cursor=App.getDatabase().rawQuery(query, new String[]{Long.toString(id)});
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                long longValue=Utils.CursorHelper.getLong(cursor,   "long_value");
                String name=Utils.CursorHelper.getString(cursor,  "name");
                t=new Tuning(name,longValue,id);
            }
            else t=null;
            if(cursor!=null) cursor.close();
        }catch(Exception e){
            Utils.logError("TimeTypeTable.getRecord",e);
        }
        return t;
    }
}
