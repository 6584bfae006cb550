package com.dropbox.core;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.DbxRequestConfig: keeps the client identifier,
 * which names the local app folder (see DbxClientV2).
 */
public class DbxRequestConfig {
    private final String clientIdentifier;

    public DbxRequestConfig(String clientIdentifier, String userLocale) {
        this.clientIdentifier = clientIdentifier;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }
}
