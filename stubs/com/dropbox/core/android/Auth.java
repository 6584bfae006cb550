package com.dropbox.core.android;

import android.content.Context;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.android.Auth. Dropbox's sign-in can't be
 * reached: starting authentication records a token for the app key, which getOAuth2Token then
 * returns (null before).
 */
public class Auth {
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "local-" + appKey;
    }

    public static String getOAuth2Token() {
        return token;
    }
}
