/*
 * Holds one timesheet entry for a day, built from either a job or a tr_doc row. The constructor
 * stores the scalar fields and puts the id in the inherited id field, while the time type, shift
 * type and project are attached afterwards through setAssociations and may each be null.
 */
package com.nortaria.worklog.timesheet;

import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;
import com.nortaria.worklog.time_types.TimeType;

public class TimesheetRecord extends NamedEntity {
	private long date;
	private long employerId;
	private long duration;
	private String comment;

	private TimeType timeType;
	private ShiftType shiftType;
	private Project project;
	
	public TimesheetRecord(long date, long employerId, long duration, String comment, long id) {
		this.id = id;
		this.date = date;
		this.employerId = employerId;
		this.duration = duration;
		this.comment = comment;
	}
	
	public long getDuration() { return duration; }
	
	public void setAssociations (TimeType tt, ShiftType st, Project project) {
		this.timeType = tt;
		this.shiftType = st;
		this.project = project;
	}
	
	public String getComment() { return comment; }
	
	public TimeType getTimeType() { return timeType; }

	public ShiftType getShiftType() { return shiftType; }

	public Project getProject() { return project; }
}
