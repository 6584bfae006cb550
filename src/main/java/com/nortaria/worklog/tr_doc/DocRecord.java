/*
 * Holds one record with a date, an employer id, a time type id, a comment and the inherited id,
 * all fixed at construction except the date. The employer name and TimeType object are attached
 * later in one call to setEmployerAndTimeType, so their getters return null until then.
 */
package com.nortaria.worklog.tr_doc;

import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.time_types.TimeType;

public class DocRecord extends NamedEntity {
    private long docDate;
    private long employerId;
    private long timeTypeId;
    private String comment;
    /**
     * These display values are set apart from employerId and timeTypeId, and nothing here checks
     * that they describe the same employer and time type.
     */
    private String employerName;
    private TimeType timeType;

    /**
     * id becomes the inherited id. employerName and timeType stay null until
     * setEmployerAndTimeType is called.
     */
    public DocRecord(long docDate, long employerId, long timeTypeId, String comment, long id) {
        super();

        this.id = id;
        this.docDate = docDate;
        this.employerId = employerId;
        this.timeTypeId = timeTypeId;
        this.comment = comment;
    }

    public long getDate() {
        return docDate;
    }

    /**
     * The date is the only value that can change after construction, because the ids and the
     * comment have no setters.
     */
    public void setDate(long docDate) {
        this.docDate = docDate;
    }

    public void setEmployerAndTimeType(String employerName, TimeType timeType) {
        this.employerName = employerName;
        this.timeType = timeType;
    }

    public long getEmployerId() {
        return employerId;
    }

    public long getTimeTypeId() {
        return timeTypeId;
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
