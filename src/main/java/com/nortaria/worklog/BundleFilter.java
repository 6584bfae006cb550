/*
 * Wraps a Bundle with typed setters and getters whose lookups return a fixed default when the key
 * is absent: an empty string for strings and 0 for int and long. setBundle keeps the given Bundle
 * object itself, so later puts write straight into the caller's bundle and getBundle hands that
 * same object back.
 */
package com.nortaria.worklog;

import android.os.Bundle;

public class BundleFilter {
    private Bundle bundle;

    public BundleFilter() {
        bundle = new Bundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * A missing key gives "", so callers can put the result straight into a text field; a key that
     * is present with a null value still returns null.
     */
    public String getString(String name) {
        if (bundle.containsKey(name)) {
            return bundle.getString(name);
        } else {
            return "";
        }
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void putInt(String name, int value) {
        bundle.putInt(name, value);
    }

    public void putLong(String name, long value) {
        bundle.putLong(name, value);
    }

    public void putString(String name, String value) {
        bundle.putString(name, value);
    }

    public void putBoolean(String name, boolean value) {
        bundle.putBoolean(name, value);
    }

    /**
     * Absent keys read as 0, so callers cannot tell "never set" from an explicit 0.
     */
    public long getLong(String name) {
        if (bundle.containsKey(name)) {
            return bundle.getLong(name);
        } else {
            return 0;
        }
    }

    public int getInt(String name) {
        if (bundle.containsKey(name)) {
            return bundle.getInt(name);
        } else {
            return 0;
        }
    }
}
