/*
 * Wraps one SQLite database file, opening it through a private SQLiteOpenHelper and exposing
 * query, insert, update and delete calls that quietly do nothing when the connection is not open.
 * On first open the helper creates every table and raises a flag. open() sees the flag afterwards
 * and runs DefaultDataSeeder, so default rows are written only when the file was just created.
 * Callers must call open() before any other method returns data.
 */
package com.nortaria.worklog.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortaria.worklog.App;

public class WorkDatabase {
    private SQLiteDatabase database;
    private OpenHelper helper;
    public static String getDatabaseName() {
        return "worklog.db";
    }

    public static int getVersion() {
        return 1;
    }

    /**
     * Only builds the helper; no file is touched until open().
     */
    public WorkDatabase() {
        helper = new OpenHelper(App.getInstance().getApplicationContext());
    }

    public void open() {
        try {
            // getWritableDatabase creates the file and runs onCreate on first use; a connection
            // that is already open is reused.
            if (database == null || !database.isOpen()) database = helper.getWritableDatabase();
        }  catch (SQLiteException ex) {
            // If the writable open throws SQLiteException, a readable connection is tried instead
            // so reads can still work.
            database = helper.getReadableDatabase();
        }
        // A new file gets its default rows once the helper has finished creating it.
        if (helper.seedPending) {
            // The flag is cleared before seeding, so a later open() on the same file does not seed
            // again.
            helper.seedPending = false;
            // Seeding comes after database is assigned, since the wrapper methods below do nothing
            // while it is null.
            new DefaultDataSeeder().seedDefaults();
        }
    }

    /**
     * Closing the helper closes its connection. The database field keeps the closed object, and
     * open() replaces it because isOpen() then reports false.
     */
    public void close() {
        if (helper != null ) helper.close();
    }

    /**
     * Returns null rather than a cursor when sql is empty or the connection is not open, which is
     * why the table classes test the cursor for null.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        Cursor data = null;
        if (!sql.isEmpty() && database != null && database.isOpen()) {
            data = database.rawQuery(sql, selectionArgs);
        }
        return data;
    }

    /**
     * Returns -1 both for an SQLite insert failure and when no insert was attempted.
     */
    public long insert(final String table, final String nullColumnHack, final ContentValues values)
    {
        long res = -1;
        if (!table.isEmpty() && database != null && database.isOpen()) {
            res = database.insert(table, nullColumnHack, values);
        }
        return res;
    }

    /**
     * The changed-row count from SQLite is dropped, so callers cannot tell whether any row
     * matched.
     */
    public void update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
        if (!table.isEmpty() && database != null && database.isOpen()) {
            database.update(table, values, whereClause, whereArgs);
        }
    }

    public void delete(final String table, final String whereClause, final String[] whereArgs) {
        if (!table.isEmpty() && database != null && database.isOpen()) {
            database.delete(table,whereClause,whereArgs);
        }
    }

    private class OpenHelper extends SQLiteOpenHelper {
        /**
         * Set by onCreate, then read and cleared by open().
         */
        boolean seedPending;
        public OpenHelper(Context context) {
            super(context, WorkDatabase.getDatabaseName(), null, WorkDatabase.getVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table and column names here are the ones the table classes use in raw SQL and
            // ContentValues, so renaming one means changing both.
            db.execSQL("CREATE TABLE projects_a (_id INTEGER PRIMARY KEY,name TEXT ,color INTEGER )");
            db.execSQL("CREATE TABLE m_units (_id INTEGER PRIMARY KEY,code TEXT,name TEXT )");
            db.execSQL("CREATE TABLE time_types (_id INTEGER PRIMARY KEY,name TEXT ,code TEXT ,color INTEGER )");
            db.execSQL("CREATE TABLE employers (_id INTEGER PRIMARY KEY,name TEXT ,track_breaks INTEGER ,track_ot_hours INTEGER ,track_amount INTEGER ,photouri TEXT )");
            db.execSQL("CREATE TABLE shift_types (_id INTEGER PRIMARY KEY,name TEXT ,duration INTEGER ,timetype_id INTEGER ,breaks INTEGER ,starttime INTEGER )");
            db.execSQL("CREATE TABLE jobs (_id INTEGER PRIMARY KEY,name TEXT ,employer_id INTEGER ,shifttype_id INTEGER ,project_id INTEGER ,start_date INTEGER ,end_date INTEGER ,duration INTEGER ,breaks INTEGER ,amount INTEGER ,ot_hours INTEGER ,overunder_time INTEGER ,comment TEXT )");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY,s_duration INTEGER,s_pcwork INTEGER,m_unit_id INTEGER,name TEXT )");
            db.execSQL("CREATE TABLE item_records (_id INTEGER PRIMARY KEY,job_id INTEGER,item_id INTEGER,duration INTEGER,qty REAL,comment TEXT,name TEXT )");
            db.execSQL("CREATE TABLE tr_doc (_id INTEGER PRIMARY KEY,name TEXT ,doc_date INTEGER ,employer_id INTEGER ,comment TEXT ,time_type_id INTEGER )");
            db.execSQL("CREATE TABLE job_template (_id INTEGER PRIMARY KEY,name TEXT ,employer_id INTEGER ,comment TEXT ,shift_type_id INTEGER ,project_id INTEGER )");
            db.execSQL("CREATE TABLE st_item (_id INTEGER PRIMARY KEY,name TEXT ,st_id INTEGER ,item_id INTEGER )");
            db.execSQL("CREATE TABLE tunings (_id INTEGER PRIMARY KEY,name TEXT ,long_value INTEGER )");
            // The defaults are seeded by open() once the new file is ready.
            seedPending = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The tables of version 1 are the only schema so far, so an existing file keeps its
            // tables and rows; onCreate would fail on them and seed its defaults a second time.
        }
    }
}
