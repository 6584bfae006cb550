/*
 * Makes a PreferenceActivity behave like an AppCompat screen by routing its content views, menu
 * inflater, title, action bar and lifecycle events through one AppCompatDelegate. The delegate is
 * created on first use and kept for the life of the activity, so every override talks to the same
 * instance. Each lifecycle override forwards the event to the delegate next to the platform call.
 * The delegate must be set up in onCreate before the platform creates anything, and layouts set
 * later go into the delegate's own decor, where the support action bar lives.
 */
package com.nortaria.worklog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.ViewGroup;

public abstract class BaseActivity extends PreferenceActivity {
    /**
     * Null until getDelegate first runs; after that the same delegate serves every call.
     */
    private AppCompatDelegate delegate;

    /**
     * Creates the delegate lazily, so it works even if a subclass calls in before onCreate; the
     * null callback means no AppCompatCallback receives action mode events.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(android.view.View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and delegate creation must come before super.onCreate, so AppCompat's
        // inflater is installed before any layout is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies every title change into the delegate so the support action bar shows the same
        // title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Layouts go through the delegate, which wraps them in its decor with the support action
        // bar instead of the plain PreferenceActivity window.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(android.view.View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(android.view.View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
