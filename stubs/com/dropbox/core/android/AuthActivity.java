package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands in for the Dropbox SDK's com.dropbox.core.android.AuthActivity, which the manifest
 * declares; the sign-in stand-in (Auth) never needs it, so it just closes.
 */
public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
