/*
 * Holds one logged shift as plain values: ids of its employer, shift type and project, start and
 * end times, durations, an amount and a note. The linked objects are attached afterwards through
 * the setters, and JobsAdapter reads both the values and the links to draw a row.
 */
package com.nortaria.worklog.jobs;

import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;

/**
 * A logged shift. The employer, shift type, project and item record objects stay null until
 * setReferences and setItemRecord are called; the constructor stores only ids and values.
 */
public class JobRecord extends NamedEntity {

    private long employerId;
    private long shiftTypeId;
    private long projectId;
    /**
     * JobsAdapter passes startTime and endTime to java.text date formats, which read a long as
     * epoch milliseconds, and it also measures the shift length between them.
     */
    private long startTime;
    private long endTime;

    /**
     * JobsAdapter passes duration, breaks and otHours to Utils.formatDuration, and wraps amount in
     * Money for display.
     */
    private long duration;
    private long breaks;
    private long otHours;
    private long amount;
    private long overUnder;
    private String comment;

    private Employer employer;
    private ShiftType shiftType;
    private Project project;
    private ItemRecord itemRecord;

    /**
     * The argument order differs from the field order: overUnder sits between amount and comment,
     * and id comes last, so swapping two long arguments still compiles.
     */
    public JobRecord(long employerId, long shiftTypeId, long projectId, long startTime, long endTime,
                     long duration, long breaks, long otHours, long amount, long overUnder, String comment, long id) {
        this.id = id;
        this.employerId = employerId;
        this.shiftTypeId = shiftTypeId;
        this.projectId = projectId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.breaks = breaks;
        this.otHours = otHours;
        this.amount = amount;
        this.comment = comment;
        this.overUnder = overUnder;
    }

    public ItemRecord getItemRecord() {
        return itemRecord;
    }

    /**
     * Sets all three links at once, and any of them may be null. JobsAdapter then uses a
     * transparent strip, a blank project line or shows every value column.
     */
    public void setReferences(Employer employer, ShiftType shiftType, Project project) {
        this.employer = employer;
        this.shiftType = shiftType;
        this.project = project;
    }

    public void setItemRecord(ItemRecord itemRecord) {
        this.itemRecord = itemRecord;
    }

    public long getOverUnder() {
        return overUnder;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getShiftTypeId() {
        return shiftTypeId;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getOtHours() {
        return otHours;
    }

    public long getAmount() {
        return amount;
    }

    public long getDuration() {
        return duration;
    }

    public long getBreaks() {
        return breaks;
    }

    public Employer getEmployer() {
        return employer;
    }

    public ShiftType getShiftType() {
        return shiftType;
    }

    public Project getProject() {
        return project;
    }

    public String getComment() {
        return comment;
    }
}
