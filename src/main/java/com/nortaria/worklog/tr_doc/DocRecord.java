package com.nortaria.worklog.tr_doc;

import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.time_types.TimeType;

/**
 * One timesheet record with its dates and comment. The employer name and time type are attached
 * separately.
 */
public class DocRecord extends NamedEntity {
    private long docDate;
    private long startDate;
    private long endDate;
    private String comment;
    private String employerName;
    private TimeType timeType;

    /**
     * itemRecordId becomes the inherited id. employerName and timeType stay null until
     * setEmployerAndTimeType is called.
     */
    public DocRecord(long docDate, long startDate, long endDate, String comment, long itemRecordId) {
        super();

        this.id = itemRecordId;
        this.docDate = docDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.comment = comment;
    }

    public long getDocDate() {
        return docDate;
    }

    public void setDocDate(long docDate) {
        this.docDate = docDate;
    }

    public void setEmployerAndTimeType(String employerName, TimeType timeType) {
        this.employerName = employerName;
        this.timeType = timeType;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getComment() {
        return comment;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public String getEmployerName() {
        return employerName;
    }
}
