package com.dropbox.core.v2;

import android.app.ActivityThread;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.v2.DbxClientV2. Dropbox can't be reached, so the
 * app folder is the local directory <app files dir>/dropbox/Apps/<client identifier>.
 */
public class DbxClientV2 {
    private final File appFolder;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        appFolder = new File(ActivityThread.currentApplication().getFilesDir(),
                "dropbox/Apps/" + config.getClientIdentifier());
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(appFolder);
    }
}
