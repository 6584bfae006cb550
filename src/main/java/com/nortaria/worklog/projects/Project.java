/*
 * A named entity that also carries a color int; its name and id are set in the constructor on
 * NamedEntity's fields.
 */
package com.nortaria.worklog.projects;

import com.nortaria.worklog.nortaria.NamedEntity;

public class Project extends NamedEntity {
    private int color;

    public Project(String mName, int mColor, long id) {
        name = mName;
        this.id = id;
        color = mColor;
    }

    public int getColor () {
        return color;
    }

}
