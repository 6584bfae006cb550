/*
 * Holds one item's name, id, two flags and a unit id; the MUnit object is not set by the
 * constructor and stays null until setUnit is called.
 */
package com.nortaria.worklog.items;

import com.nortaria.worklog.munits.MUnit;
import com.nortaria.worklog.nortaria.NamedEntity;

public class Item extends NamedEntity {

    public Item(String name, boolean duration, boolean pcWork, long unitId, long id) {
        this.name = name;
        this.duration = duration;
        this.pcWork = pcWork;
        this.unitId = unitId;
        this.id = id;
    }

    private boolean duration;
    private boolean pcWork;
    private long unitId;
    private MUnit unit;

    public void setUnit(MUnit val) { this.unit = val; };

    public boolean getDuration() {
        return duration;
    }

    public boolean getPcWork() {
        return pcWork;
    }

    public long getUnitId() {
        return unitId;
    }

    public MUnit getUnit() { return unit; };
}
