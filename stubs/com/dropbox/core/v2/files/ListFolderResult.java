package com.dropbox.core.v2.files;

import java.util.List;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.v2.files.ListFolderResult: the whole folder in
 * one result.
 */
public class ListFolderResult {
    private final List<Metadata> entries;

    public ListFolderResult(List<Metadata> entries) {
        this.entries = entries;
    }

    public List<Metadata> getEntries() {
        return entries;
    }
}
