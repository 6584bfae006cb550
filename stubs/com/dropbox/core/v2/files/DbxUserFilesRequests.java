package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.v2.files.DbxUserFilesRequests: the file calls
 * work on the local app folder; paths are "/name", and "" is the folder itself.
 */
public class DbxUserFilesRequests {
    private final File appFolder;

    public DbxUserFilesRequests(File appFolder) {
        this.appFolder = appFolder;
    }

    private File file(String path) {
        return new File(appFolder, path);
    }

    public ListFolderResult listFolder(String path) throws IOException {
        File[] children = file(path).listFiles();
        List<Metadata> entries = new ArrayList<Metadata>();
        if (children != null) {
            for (File child : children) {
                String childPath = path + "/" + child.getName();
                entries.add(child.isFile() ? new FileMetadata(child, childPath) : new Metadata(child.getName(), childPath));
            }
        }
        return new ListFolderResult(entries);
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(file(path), path);
    }

    public DbxDownloader download(String path) throws IOException {
        if (!file(path).isFile()) throw new FileNotFoundException(path);
        return new DbxDownloader(file(path), path);
    }

    public Metadata delete(String path) throws IOException {
        File f = file(path);
        if (!f.delete()) throw new FileNotFoundException(path);
        return new Metadata(f.getName(), path);
    }
}
