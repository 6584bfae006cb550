/*
 * Base type whose id and name subclasses set; it exposes only getters.
 */
package com.nortaria.worklog.nortaria;

public abstract class NamedEntity {
    protected long id;
    protected String name;

    public String getName() {
        return this.name;
    }

    public long getId() {
        return this.id;
    }
}
