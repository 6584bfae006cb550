/*
 * Reads timesheet data for one employer from the app database with raw SQL, optionally limited to
 * a date range. Each of the four query methods builds the same employer filter from the
 * "employerId" argument. Unless the "filter" period is 8, each also appends an inclusive date
 * range whose bounds come from Utils.getPeriodStart and getPeriodEnd and fill the last two
 * selection arguments. getRecords merges jobs and tr_doc rows into one record per day, the two
 * ByTimeType methods aggregate per time type, and getData returns sums over all matching jobs.
 * Query errors are logged and swallowed, so a failed query yields an empty result, not null; only
 * a null args bundle returns null.
 */
package com.nortaria.worklog.timesheet;

import android.database.Cursor;
import android.os.Bundle;
import android.util.LongSparseArray;

import com.nortaria.worklog.App;
import com.nortaria.worklog.BundleFilter;
import com.nortaria.worklog.database.ProjectTable;
import com.nortaria.worklog.database.ShiftTypeTable;
import com.nortaria.worklog.database.TimeTypeTable;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.SelectionBuilder;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;
import com.nortaria.worklog.time_types.TimeType;
import com.nortaria.worklog.tr_doc.DocRecord;

import java.util.ArrayList;
import java.util.List;

public class TimesheetQueries {
	/**
	 * Returns a map from start-of-day time to the record shown for that day. Jobs are read first
	 * and tr_doc entries only fill days that have no job, so a day with both shows the job.
	 * Example: a job and a tr_doc entry on the same day leave the job; two tr_doc entries on a day
	 * with no job leave the first one read.
	 */
	public LongSparseArray<TimesheetRecord> getRecords(Bundle args) {
		LongSparseArray<TimesheetRecord> result = null;

		if (args == null)
			return null;
		
		BundleFilter filter = new BundleFilter();
		filter.setBundle(args);
		
		final int period = filter.getInt("filter");
		
		Bundle criteria = new Bundle();
		criteria.putLong("employerId", args.getLong("employerId", 0));

		String[] fields = { "employerId" };
		String[] cols = { "doc.employer_id" };
		// filter 8 means no date range; otherwise the last two selection args are left for the dates
		SelectionBuilder sbb = new SelectionBuilder(criteria, fields, cols,
				(period == 8 ? 0 : 2));
		String selection = sbb.getSelection();
		String[] selectionArgs = sbb.getSelectionArgs();
		// The jobs query filters on start_date and the tr_doc query on doc_date, so two selections
		// are built from the same employer clause; both are run with the one selectionArgs array,
		// since their placeholders line up.
		String docSelection = selection;
	
		long start = 0, end = 0;
		if (period != 8) {
			if (selection.isEmpty()) {
				docSelection = " where (doc.doc_date >= ? AND doc.doc_date <= ?) ";
				selection = " where (doc.start_date >= ? AND doc.start_date <= ?) ";
			} else {
				docSelection = selection + " AND (doc.doc_date >= ? AND doc.doc_date <= ?) ";
				selection += " AND (doc.start_date >= ? AND doc.start_date <= ?) ";
			}

			start = Utils.getPeriodStart(period, args);
			end = Utils.getPeriodEnd(period, args);

			// The bounds are passed as strings because rawQuery takes String arguments; both
			// bounds are inclusive, so a row stamped exactly at end is included.
			selectionArgs[selectionArgs.length - 2] = Long.toString(start);
			selectionArgs[selectionArgs.length - 1] = Long.toString(end);
		}

		// Created before the queries so that a failure in either one still returns a map, possibly
		// empty.
		result = new LongSparseArray<TimesheetRecord>();
		
		try {
			String rawQuery = "select doc._id as _id,"
					+ " doc.start_date as start_date, "
					+ " doc.employer_id as employer_id,"
					+ " doc.duration as duration, "
					+ " doc.shifttype_id as shifttype_id,"
					+ " doc.project_id as project_id, "
					+ " doc.comment as comment "
					+ " from jobs as doc "
					+ selection;
			Cursor cursor = App.getDatabase().rawQuery(rawQuery, selectionArgs);
			
			if (cursor != null && cursor.moveToFirst()) {
			
				do {
					long _id = Utils.CursorHelper.getLong(cursor, "_id");
					long employerId = Utils.CursorHelper.getLong(cursor,
							"employer_id");
					long date = Utils.CursorHelper.getLong(cursor,
							"start_date");
					long duration = Utils.CursorHelper.getLong(cursor,
							"duration");
					long shiftTypeId = Utils.CursorHelper.getLong(cursor,
							"shifttype_id");
					long projectId = Utils.CursorHelper.getLong(cursor,
							"project_id");					
					String comment = Utils.CursorHelper.getString(cursor,
							"comment");

					TimesheetRecord rec = new TimesheetRecord(date,
							employerId, duration, comment, _id);

					// Shift type and project are looked up by id for each row; the time type comes
					// from the shift type and stays null when there is no shift type.
					ShiftType st = new ShiftTypeTable().get(shiftTypeId);
					Project project = new ProjectTable().getRecord(projectId);
					
					TimeType tt = null;					
					if ((st != null) && (st.getTimeType() != null)) {
						tt = st.getTimeType();
					}					
					
					rec.setAssociations(tt, st, project);	
					
					// put replaces an existing key, so when several jobs fall on the same day the
					// last one the cursor returns is kept.
					result.put(Utils.startOfDay(date), rec);
				} while (cursor.moveToNext());
				
			}
			if (cursor != null) {
				cursor.close();
			}

		} catch (Exception e) {
			Utils.logError("TimesheetQueries.getRecords", e);
		}		
		
		// Runs in its own try block, so an error in the jobs query above does not stop tr_doc
		// entries from being added.
		try {
			String rawQuery = "select doc._id as _id,"
					+ " doc.doc_date as doc_date, "
					+ " doc.employer_id as employer_id,"
					+ " doc.time_type_id as time_type_id, "
					+ " doc.comment as comment "
					+ " from tr_doc as doc "
					+ docSelection;

			Cursor cursor = App.getDatabase().rawQuery(rawQuery, selectionArgs);
			
			if (cursor != null && cursor.moveToFirst()) {
			
				do {
					long _id = Utils.CursorHelper.getLong(cursor, "_id");
					long employerId = Utils.CursorHelper.getLong(cursor,
							"employer_id");
					long date = Utils.CursorHelper.getLong(cursor,
							"doc_date");
					long timeTypeId = Utils.CursorHelper.getLong(cursor,
							"time_type_id");
					String comment = Utils.CursorHelper.getString(cursor,
							"comment");

					// tr_doc entries carry no duration, shift type or project, so they are stored
					// with duration 0 and only a time type.
					TimesheetRecord rec = new TimesheetRecord(date,
							employerId, 0, comment, _id);

					TimeType tt = new TimeTypeTable().get(timeTypeId);											
					rec.setAssociations(tt, null, null);	
					
					// indexOfKey is negative when the day is absent, so a day already holding a
					// job or an earlier tr_doc entry is left as it is.
					if (result.indexOfKey(Utils.startOfDay(date)) < 0) {
						result.put(Utils.startOfDay(date), rec);
					}
				} while (cursor.moveToNext());
				
			}
			if (cursor != null) {
				cursor.close();
			}

		} catch (Exception e) {
			Utils.logError("TimesheetQueries.getRecords1", e);
		}		
		return result;
	}
	
	/**
	 * Counts tr_doc entries per time type in the period, ordered by time type name. The left join
	 * keeps entries whose time type row is missing; their name is null, which SQLite sorts first
	 * in ascending order.
	 */
	public List<DocRecord> getDocCountsByTimeType(Bundle args) {
		List<DocRecord> result = null;

		if (args == null)
			return null;
		
		BundleFilter filter = new BundleFilter();
		filter.setBundle(args);
		
		final int period = filter.getInt("filter");
		
		Bundle criteria = new Bundle();
		criteria.putLong("employerId", args.getLong("employerId", 0));

		String[] fields = { "employerId" };
		String[] cols = { "doc.employer_id" };
		SelectionBuilder sbb = new SelectionBuilder(criteria, fields, cols,
				(period == 8 ? 0 : 2));
		String selection = sbb.getSelection();
		String[] selectionArgs = sbb.getSelectionArgs();
	
		long start = 0, end = 0;
		if (period != 8) {
			if (selection.isEmpty()) {
				selection = " where (doc.doc_date >= ? AND doc.doc_date <= ?) ";
			} else {
				selection += " AND (doc.doc_date >= ? AND doc.doc_date <= ?) ";
			}

			start = Utils.getPeriodStart(period, args);
			end = Utils.getPeriodEnd(period, args);

			selectionArgs[selectionArgs.length - 2] = Long.toString(start);
			selectionArgs[selectionArgs.length - 1] = Long.toString(end);
		}

		result = new ArrayList<DocRecord>();
		
		try {
			String rawQuery = "select doc.time_type_id as time_type_id, "
					+ " COUNT(*) as days "
					+ " from tr_doc as doc "
					+ " left join time_types on doc.time_type_id = time_types._id "
					+ selection
					+ " group by doc.time_type_id "
					+ " order by time_types.name ASC "
					+ " ";
			Cursor cursor = App.getDatabase().rawQuery(rawQuery, selectionArgs);
			
			if (cursor != null && cursor.moveToFirst()) {
			
				do {
					long timeTypeId = Utils.CursorHelper.getLong(cursor,
							"time_type_id");
					long days = Utils.CursorHelper.getLong(cursor,
							"days");
					
					// Here the count is passed as the last argument; getJobTotalsByTimeType passes it as
					// the first.
					DocRecord rec = new DocRecord(0, 0, timeTypeId, "", days);
					TimeType tt = new TimeTypeTable().get(timeTypeId);					
					rec.setEmployerAndTimeType("", tt);
					result.add(rec);
				} while (cursor.moveToNext());
				
			}
			if (cursor != null) {
				cursor.close();
			}

		} catch (Exception e) {
			Utils.logError("TimesheetQueries.getDocCountsByTimeType", e);
		}
		return result;		
	}
	
	/**
	 * Aggregates jobs per time type, reached through each job's shift type. Jobs with no shift
	 * type, or whose shift type has no time type, all fall into one group with a null time type
	 * id. The days column counts job rows, not distinct dates, so two jobs on one date count as 2.
	 */
	public List<DocRecord> getJobTotalsByTimeType(Bundle args) {
		List<DocRecord> result = null;

		if (args == null)
			return null;
		
		BundleFilter filter = new BundleFilter();
		filter.setBundle(args);
		
		final int period = filter.getInt("filter");
		
		Bundle criteria = new Bundle();
		criteria.putLong("employerId", args.getLong("employerId", 0));

		String[] fields = { "employerId" };
		String[] cols = { "doc.employer_id" };
		SelectionBuilder sbb = new SelectionBuilder(criteria, fields, cols,
				(period == 8 ? 0 : 2));
		String selection = sbb.getSelection();
		String[] selectionArgs = sbb.getSelectionArgs();
	
		long start = 0, end = 0;
		if (period != 8) {
			if (selection.isEmpty()) {
				selection = " where (doc.start_date >= ? AND doc.start_date <= ?) ";
			} else {
				selection += " AND (doc.start_date >= ? AND doc.start_date <= ?) ";
			}

			start = Utils.getPeriodStart(period, args);
			end = Utils.getPeriodEnd(period, args);

			selectionArgs[selectionArgs.length - 2] = Long.toString(start);
			selectionArgs[selectionArgs.length - 1] = Long.toString(end);
		}

		result = new ArrayList<DocRecord>();
		
		try {
			String rawQuery = "select COUNT(*) as days,"
					+ " time_types._id as time_type_id, "
					+ " SUM(doc.duration) as duration "
					+ " from jobs as doc "
					+ " left join shift_types on doc.shifttype_id = shift_types._id "
					+ " left join time_types on shift_types.timetype_id = time_types._id "
					+ selection
					+ " group by time_types._id "
					+ " order by time_types.name ASC "
					+ " ";
			Cursor cursor = App.getDatabase().rawQuery(rawQuery, selectionArgs);
			
			if (cursor != null && cursor.moveToFirst()) {
			
				do {
					long timeTypeId = Utils.CursorHelper.getLong(cursor,
							"time_type_id");
					long duration = Utils.CursorHelper.getLong(cursor,
							"duration");
					long days = Utils.CursorHelper.getLong(cursor,
							"days");
					
					DocRecord rec = new DocRecord(days, 0, timeTypeId, "", duration);
					TimeType tt = new TimeTypeTable().get(timeTypeId);					
					rec.setEmployerAndTimeType("", tt);
					result.add(rec);
				} while (cursor.moveToNext());
				
			}
			if (cursor != null) {
				cursor.close();
			}

		} catch (Exception e) {
			Utils.logError("TimesheetQueries.getJobTotalsByTimeType", e);
		}
		return result;		
	}	

	/**
	 * Returns totals over all matching jobs under the keys "duration", "breaks", "overUnderTime"
	 * and "days". The bundle stays empty when the query fails, and null comes back only for null
	 * args.
	 */
	public Bundle getData(Bundle args) {
		Bundle result = new Bundle();

		if (args == null)
			return null;
		
		BundleFilter filter = new BundleFilter();
		filter.setBundle(args);
		
		final int period = filter.getInt("filter");
		
		Bundle criteria = new Bundle();
		criteria.putLong("employerId", args.getLong("employerId", 0));

		String[] fields = { "employerId" };
		String[] cols = { "doc.employer_id" };
		SelectionBuilder sbb = new SelectionBuilder(criteria, fields, cols,
				(period == 8 ? 0 : 2));
		String selection = sbb.getSelection();
		String[] selectionArgs = sbb.getSelectionArgs();
	
		long start = 0, end = 0;
		if (period != 8) {
			if (selection.isEmpty()) {
				selection = " where (doc.start_date >= ? AND doc.start_date <= ?) ";
			} else {
				selection += " AND (doc.start_date >= ? AND doc.start_date <= ?) ";
			}

			start = Utils.getPeriodStart(period, args);
			end = Utils.getPeriodEnd(period, args);

			selectionArgs[selectionArgs.length - 2] = Long.toString(start);
			selectionArgs[selectionArgs.length - 1] = Long.toString(end);
		}
		
		try {
			// An aggregate without group by yields exactly one row even when no job matches; COUNT
			// is then 0 and the SUM columns are null, so the getCount check passes whenever the
			// query runs.
			String rawQuery = "select COUNT(*) as days,"
					+ " SUM(doc.duration) as duration, "
					+ " SUM(doc.breaks) as breaks,"					
					+ " SUM(doc.overunder_time) as overunder_time "					
					+ " from jobs as doc "
					+ selection
					+ "  ";
			Cursor cursor = App.getDatabase().rawQuery(rawQuery, selectionArgs);
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				long days = Utils.CursorHelper.getLong(cursor,
						"days");
				long duration = Utils.CursorHelper.getLong(cursor,
						"duration");				
				long breaks = Utils.CursorHelper.getLong(cursor,
						"breaks");				
				long overunder_time = Utils.CursorHelper.getLong(cursor,
						"overunder_time");				
				
				result.putLong("duration", duration);
				result.putLong("breaks", breaks);
				result.putLong("overUnderTime", overunder_time);
				result.putLong("days", days);				
			}
			if (cursor != null) {
				cursor.close();
			}

		} catch (Exception e) {
			Utils.logError("TimesheetQueries.getData", e);
		}
		return result;		
	}
	
}
