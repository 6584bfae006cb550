package com.dropbox.core.v2.files;

import java.io.File;
import java.util.Date;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.v2.files.FileMetadata: a file of the app folder
 * with its modification time and size.
 */
public class FileMetadata extends Metadata {
    private final Date serverModified;
    private final long size;

    public FileMetadata(File file, String pathDisplay) {
        super(file.getName(), pathDisplay);
        serverModified = new Date(file.lastModified());
        size = file.length();
    }

    public Date getServerModified() {
        return serverModified;
    }

    public long getSize() {
        return size;
    }
}
