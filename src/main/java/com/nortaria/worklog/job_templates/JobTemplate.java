/*
 * Holds a job template's stored employer, shift type and project ids and its comment, all set once
 * by the constructor, next to display data (employer name and object, shift type, project, item
 * names) that a caller attaches later with setReferences. Until that call, every reference getter
 * returns null.
 */
package com.nortaria.worklog.job_templates;

import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;

/**
 * Template for a job: employer, shift type and project ids and a comment, plus shift type,
 * project and employer references.
 */
public class JobTemplate extends NamedEntity {
    private long employerId;
    private long shiftTypeId;
    private long projectId;
    private String comment;

    private String employerName;
    private ShiftType shiftType;

    private Project project;
    private String itemNames;
    private Employer employer;

    /**
     * Also assigns the id inherited from NamedEntity; none of the references are set here.
     */
    public JobTemplate(long employerId, long shiftTypeId, long projectId, String comment, long id) {
        this.id = id;
        this.employerId = employerId;
        this.shiftTypeId = shiftTypeId;
        this.projectId = projectId;
        this.comment = comment;
    }

    public long getEmployerId() {
        return employerId;
    }

    /**
     * Replaces all five references at once and leaves the ids unchanged, so getEmployerId and
     * getEmployer agree only if the caller passes a matching employer.
     */
    public void setReferences(String employerName, ShiftType shiftType, Project project, String itemNames, Employer employer) {
        this.employerName = employerName;
        this.shiftType = shiftType;
        this.project = project;
        this.itemNames = itemNames;
        this.employer = employer;
    }

    public long getShiftTypeId() {
        return shiftTypeId;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getComment() {
        return comment;
    }

    public ShiftType getShiftType() {
        return shiftType;
    }

    public Project getProject() {
        return project;
    }

    public String getEmployerName() {
        return employerName;
    }

    public String getItemNames() {
        return itemNames;
    }

    public Employer getEmployer() {
        return employer;
    }
}
