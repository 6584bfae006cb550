package com.dropbox.core.v2.files;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.v2.files.WriteMode; only OVERWRITE is used.
 */
public class WriteMode {
    public static final WriteMode OVERWRITE = new WriteMode();
}
