package com.nortaria.worklog.job_templates;

import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.shift_types.ShiftType;

/**
 * Template for a job: start, end, duration and comment, plus shift type, project and employer
 * references.
 */
public class JobTemplate extends NamedEntity {
    private long startDate;
    private long endDate;
    private long duration;
    private String comment;

    private String shiftTypeName;
    private ShiftType shiftType;

    private Project project;
    private String projectName;
    private Employer employer;

    /**
     * Only the scalar fields are set here. The references and names stay null until setReferences
     * is called.
     */
    public JobTemplate(long startDate, long endDate, long duration, String comment, long id) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.duration = duration;
        this.comment = comment;
    }

    public long getStartDate() {
        return startDate;
    }

    /**
     * Names are stored separately from the objects and are not derived from them.
     */
    public void setReferences(String shiftTypeName, ShiftType shiftType, Project project, String projectName, Employer employer) {
        this.shiftTypeName = shiftTypeName;
        this.shiftType = shiftType;
        this.project = project;
        this.projectName = projectName;
        this.employer = employer;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getDuration() {
        return duration;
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

    public String getShiftTypeName() {
        return shiftTypeName;
    }

    public String getProjectName() {
        return projectName;
    }

    public Employer getEmployer() {
        return employer;
    }
}
