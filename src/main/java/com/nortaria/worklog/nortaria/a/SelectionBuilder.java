/*
 * Builds an SQL WHERE clause and its arguments from a Bundle. For each filter key whose long value
 * is nonzero, it adds "field =?" using the entry of fields at the same index. The conditions are
 * joined with AND, and each value becomes a decimal string. Example: filter {"a","b"}, fields
 * {"x","y"}, a=5, b=0 gives " where  x =? " and args ["5", then savedMonthCount nulls].
 */
package com.nortaria.worklog.nortaria.a;

import android.os.Bundle;

public class SelectionBuilder {
    private int filterCount = 0;
    private Bundle extras;
    private String selection;
    private String[] selectionArgs;

    public SelectionBuilder(Bundle args, String[] filter, String[] fields, int savedMonthCount) {
        extras = args;
        // fields must be at least as long as filter, since indexes are paired.
        for(int i=0; i<filter.length; i++) {
            if(!isUnset(filter[i])) {
                filterCount++;
            }
        }

        selection = "";
        // After the filter values, savedMonthCount slots are left null for the caller to fill.
        selectionArgs = new String[filterCount + savedMonthCount];

        if(filterCount > 0) {
            selection = " where ";
            int itemsAdded = 0;
            for(int i=0; i<filter.length; i++) {
                if(!isUnset(filter[i])) {
                    if(itemsAdded > 0) {
                        selection += " AND ";
                    }
                    String field = fields[i];
                    selection += (" " + field + " =? ");
                    selectionArgs[itemsAdded] = Long.toString(extras.getLong(filter[i]));
                    itemsAdded++;
                }
            }
        }
    }

    // A filter whose value is 0 is left out of the selection
    private boolean isUnset (String filter) {
        // Bundle.getLong returns 0 for a missing key, so an absent filter is treated like a zero
        // one.
        return extras.getLong (filter) == 0;
    }

    public String getSelection () {
        return selection;
    }

    public String[] getSelectionArgs () {
        return selectionArgs;
    }
}
