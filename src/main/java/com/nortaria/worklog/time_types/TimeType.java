/*
 * Holds a time type's name and id in the inherited NamedEntity fields, plus a short code and an
 * int color that the list rows show.
 */
package com.nortaria.worklog.time_types;

import com.nortaria.worklog.nortaria.NamedEntity;

public class TimeType extends NamedEntity {

    private String code;
    private int color;

    public TimeType(String name, String code, int color, long id) {
        this.name = name;
        this.id = id;
        this.code = code;
        this.color = color;
    }

    public String getCode() {
        return code;
    }

    public int getColor() {
        return color;
    }

}
