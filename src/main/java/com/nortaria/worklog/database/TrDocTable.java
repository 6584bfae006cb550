/*
 * Stores timesheet records in tr_doc and reads them back as DocRecord objects that carry the
 * employer's name and a TimeType. getAll works out a date range from a filter code in its Bundle.
 * It returns one employer's records in that range, newest first, joined with employers so
 * fromCursor can read employer_name. Writes run through BackgroundJob local classes given to the
 * inherited executeTask. createRecordsForRange inserts one row per calendar day by reusing add.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.worklog.App;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.BackgroundJob;
import com.nortaria.worklog.nortaria.a.TaskRunner;
import com.nortaria.worklog.time_types.TimeType;
import com.nortaria.worklog.tr_doc.DocRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class    TrDocTable extends TaskRunner<DocRecord>{
    /**
     * Needs a cursor that includes an employer_name column, which the joined query in getAll
     * supplies; each row also triggers one TimeTypeTable lookup.
     */
    private DocRecord fromCursor(Cursor cursor){
        long docId=Utils.CursorHelper.getLong(cursor,"_id");
        long date=Utils.CursorHelper.getLong(cursor, "doc_date");
        long employerId=Utils.CursorHelper.getLong(cursor,  "employer_id");
        long timeTypeId=Utils.CursorHelper.getLong(cursor,  "time_type_id");
        String comments=Utils.CursorHelper.getString(cursor,  "comment");
        String employerName=Utils.CursorHelper.getString(cursor,  "employer_name");
        DocRecord t=new DocRecord(date, employerId, timeTypeId, comments, docId);
        TimeType tt=new TimeTypeTable().get(timeTypeId);
        t.setEmployerAndTimeType(employerName, tt);
        return t;
    }
    //----------------------------------------------
    //add
    public long add(DocRecord docRecord) {
        long docId=0;
        ContentValues values=new ContentValues();
        values.put("doc_date",docRecord.getDate());
        values.put("employer_id", docRecord.getEmployerId());
        values.put("time_type_id", docRecord.getTimeTypeId());
        values.put("comment", docRecord.getComment());
        try {
            docId=App.getDatabase().insert("tr_doc", null, values);
        } catch (Exception e){
            Utils.logError("TrDocTable.add",e);
        }
        return docId;
    }

    //get all
    public List<DocRecord> getAll(Bundle args) {
        ArrayList<DocRecord> docRecords=null;
        if(args!=null){
            long employerId=args.getLong("employerId");
            //check bounds
            long startDate=args.getLong("startDate");
            long endDate=args.getLong("endDate");
            int period=args.getInt("filter");
            //filter 8: from 1970 up to a hundred years ahead
            if(period== 8){
                // Only YEAR, MONTH and DATE are set, so the start keeps the current time of day in
                // the default time zone; the end is now plus 100 years.
                Calendar absoluteStart=GregorianCalendar.getInstance();
                absoluteStart.set(Calendar.YEAR,1970);
                absoluteStart.set(Calendar.MONTH,0);
                absoluteStart.set(Calendar.DATE,1);
                startDate = absoluteStart.getTimeInMillis();
                Calendar end=GregorianCalendar.getInstance();
                end.add(Calendar.YEAR, 100);
                endDate=end.getTimeInMillis();
            }
            else {
                // Every other filter value is resolved by Utils from the same args.
                startDate = Utils.getPeriodStart(period, args);
                endDate = Utils.getPeriodEnd(period, args);
            }
            if (startDate == 0 || endDate == 0 || employerId == 0) return null;

                //set selection
            String[] selectionArgs=new String[]{Long.toString(employerId),Long.toString(startDate),Long.toString(endDate)};
            String query=null;
            Cursor cursor;
            try {
                // Both bounds are inclusive. The left join keeps records whose employer row is
                // missing and gives them a null employer_name.
                query="select tr._id as _id, tr.doc_date as doc_date,  tr.employer_id as employer_id, tr.time_type_id as time_type_id, tr.comment as comment, employers.name as employer_name  from tr_doc as tr "+
                " left join employers on tr.employer_id = employers._id "+
                " where employer_id = ? AND doc_date >= ? AND doc_date <= ?"+ " order by tr.doc_date DESC";
                cursor=App.getDatabase().rawQuery(query, selectionArgs);
                if(cursor!=null && cursor.moveToFirst()){
                    docRecords=new ArrayList<>();
                    do {
                        DocRecord t = fromCursor(cursor);
                        docRecords.add(t);
                    } while (cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }
            catch(Exception e){
                Utils.logError("TrDocTable.getAllRecords", e);
            }
        }
        return docRecords;
    }

    //----------------------------------------------
    //update handlers
    //---------------------------------------------
    public void createRecordsForRange(final DocRecord docRecord, final long startDate, final long endDate, final android.support.v4.content.Loader<?> callback){
        class CreateRecordsTask implements BackgroundJob {
            private DocRecord docRecord;

            public CreateRecordsTask(DocRecord docRecord) {
                this.docRecord = docRecord;
            }
            @Override
            public void perform() {
                try {
                    Calendar start=GregorianCalendar.getInstance();
                    start.setTimeInMillis(startDate);
                    Calendar end=GregorianCalendar.getInstance();
                    end.setTimeInMillis(endDate);
                    // Stepping back one day first lets the loop add a day before each insert, so
                    // the first row falls on startDate itself. For example, a start of Monday
                    // 10:00 and an end of Wednesday 08:00 insert Monday, Tuesday and Wednesday,
                    // each at 10:00.
                    start.add(Calendar.DATE,-1);
                    do{
                        start.add(Calendar.DATE,1);
                        // The shared docRecord is changed in place, so after the job it holds the
                        // last inserted date. add catches its own insert errors, so a failed day
                        // does not stop the loop.
                        docRecord.setDate(start.getTimeInMillis());
                        add(docRecord);
                    }
                    // Compared by calendar day, so the loop ends whatever the times of day, and
                    // after the first row when the end lies before the start.
                    while (Utils.startOfDay(start.getTimeInMillis()) < Utils.startOfDay(end.getTimeInMillis()));
                } catch (Exception e) {
                    Utils.logError("TrDocTable.createRecords", e);
                }
            }
        }
        executeTask(new CreateRecordsTask(docRecord), callback, true);
    }

    public void deleteAsync(final DocRecord docRecord, final android.support.v4.content.Loader<?> callback){
        class DeleteTask implements BackgroundJob {
            private DocRecord docRecord;
            public DeleteTask(DocRecord docRecord){
                this.docRecord=docRecord;
            }
            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("tr_doc", " _id=? ", new String[]{Long.toString(docRecord.getId())});
                } catch (Exception e) {
                    Utils.logError("TrDocTable.delete_async", e);
                }
            }
        }
        executeTask(new DeleteTask(docRecord),callback, true);
    }

    /**
     * Overwrites the four data columns of the row with docRecord's id, reading the values from the
     * object when the job runs.
     */
    public void updateAsync(DocRecord docRecord, final android.support.v4.content.Loader<?> callback){
        class UpdateTask implements BackgroundJob {
            private DocRecord docRecord;

            public UpdateTask(DocRecord docRecord){
                this.docRecord=docRecord;
            }

            @Override
            public void perform() {
                ContentValues values=new ContentValues();
                values.put("doc_date", docRecord.getDate());
                values.put("employer_id", docRecord.getEmployerId());
                values.put("time_type_id", docRecord.getTimeTypeId());
                values.put("comment", docRecord.getComment());
                try {
                    App.getDatabase().update("tr_doc", values, " _id=? ", new String[]{Long.toString(docRecord.getId())});
                } catch (Exception e){
                    Utils.logError("TrDocTable.update", e);
                }
            }
        }
        executeTask(new UpdateTask(docRecord),callback,true);
    }
}
