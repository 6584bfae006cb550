/*
 * Named entity that adds a timestamp; its constructor sets the inherited id and name fields
 * directly.
 */
package com.nortaria.worklog;

import com.nortaria.worklog.nortaria.NamedEntity;

public class Tuning extends NamedEntity {
    private long timestamp;

    public Tuning(String name, long timestamp, long id) {
        super();

        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
