/*
 * Holds a measure unit: a name and an id kept in the NamedEntity fields, plus a short code.
 */
package com.nortaria.worklog.munits;

import com.nortaria.worklog.nortaria.NamedEntity;

public class MUnit extends NamedEntity {
    private String code;
    public MUnit(String aName, String aCode, long anId) {
        name = aName;
        code = aCode;
        id = anId;
    }
    public String getCode() {
        return code;
    }
}
