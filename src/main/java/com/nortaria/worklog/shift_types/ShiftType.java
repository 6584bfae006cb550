/*
 * Holds a shift template: name, id, start time, duration, breaks and the id of its time type. The
 * constructor takes the time type only by id; the TimeType object stays null until setTimeType is
 * called.
 */
package com.nortaria.worklog.shift_types;

import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.time_types.TimeType;

/**
 * Shift type
 */

public class ShiftType extends NamedEntity {

    private long startTime;
    private long duration;
    private long breaks;
    private long timeTypeId;

    /**
     * This class does not keep it in step with timeTypeId.
     */
    private TimeType timeType;


    public ShiftType(String text, long duration, long timeTypeId, long startTime, long breaks, long id) {
        this.name = text;
        this.id = id;
        this.startTime = startTime;
        this.duration = duration;
        this.breaks = breaks;
        this.timeTypeId = timeTypeId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }

    public long getDuration() {
        return duration;
    }

    public long getBreaks() {
        return breaks;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public long getTimeTypeId() {
        return timeTypeId;
    }

}
