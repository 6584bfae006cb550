package com.nortaria.worklog.jobs;

import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;

/**
 * A logged shift. The employer, shift type, project and item record objects stay null until
 * setLinks and setItemRecord are called; the constructor stores only ids and values.
 */
public class JobRecord extends NamedEntity {

    private long id2;
    private long employerId;
    private long shiftTypeId;
    private long startTime;
    private long endTime;

    private long breakTime;
    private long breaks;
    private long otHours;
    private long amount;
    private long rate;
    private String note;

    private Employer employer;
    private ShiftType shiftType;
    private Project project;
    private ItemRecord itemRecord;

    /**
     * The id inherited from NamedEntity is the last parameter, after note, not the first.
     */
    public JobRecord(long id2, long employerId, long shiftTypeId, long startTime, long endTime,
                     long breakTime, long breaks, long otHours, long amount, long rate, String note, long id) {
        this.id = id;
        this.id2 = id2;
        this.employerId = employerId;
        this.shiftTypeId = shiftTypeId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.breakTime = breakTime;
        this.breaks = breaks;
        this.otHours = otHours;
        this.amount = amount;
        this.note = note;
        this.rate = rate;
    }

    public ItemRecord getItemRecord() {
        return itemRecord;
    }

    /**
     * The project is passed here only; this class keeps no project id to check it against.
     */
    public void setLinks(Employer employer, ShiftType shiftType, Project project) {
        this.employer = employer;
        this.shiftType = shiftType;
        this.project = project;
    }

    public void setItemRecord(ItemRecord itemRecord) {
        this.itemRecord = itemRecord;
    }

    public long getRate() {
        return rate;
    }

    public long getId2() {
        return id2;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getShiftTypeId() {
        return shiftTypeId;
    }

    /**
     * Start and end are epoch milliseconds; JobsAdapter formats them directly as date and time.
     */
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * JobsAdapter shows this value and getBreaks through the same formatter it uses for minute
     * counts.
     */
    public long getOtHours() {
        return otHours;
    }

    public long getAmount() {
        return amount;
    }

    public long getBreakTime() {
        return breakTime;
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

    public String getNote() {
        return note;
    }
}
