/*
 * Sets up the about screen: a toolbar with an up arrow, the app name, version and plan labels, and
 * click handlers on text views. The handlers share the app, send feedback tagged with the current
 * plan name, open the privacy policy, a demo video or the social page in a viewer, or show a
 * licenses dialog. The up arrow closes the activity through onOptionsItemSelected, and the icons
 * next to the entries are tinted with the same helper.
 */
package com.nortaria.worklog.nortaria.about;

import de.psdev.licensesdialog.LicensesDialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.purchase.PurchaseChecker;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is shown here, but pressing it is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.about));
        ((TextView) findViewById(R.id.app_name)).setText(getString(R.string.app_name) + " - " + getString(R.string.app_description));
        ((TextView) findViewById(R.id.app_ver)).setText(getString(R.string.app_version) + ". 1.24");
        ((TextView) findViewById(R.id.app_fversion)).setText(new PurchaseChecker().getPlanName());

        TextView share = (TextView) findViewById(R.id.share_text);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.shareApp(AboutActivity.this);
            }
        });
        TextView report = (TextView) findViewById(R.id.report_text);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Feedback gets a comma followed by the plan name as extra text, read at click
                // time through a new PurchaseChecker.
                Utils.sendFeedback(AboutActivity.this, "," + new PurchaseChecker().getPlanName());
            }
        });
        TextView appPolicy = (TextView) findViewById(R.id.app_policy);
        appPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/privacy-policy.html"));
                startActivity(i);
            }
        });
        TextView demoVideo = (TextView) findViewById(R.id.demo_video);
        demoVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Utils.isRussian() picks which of the two demo video links is opened.
                if (Utils.isRussian()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=yVWkV1utRpA"));
                    startActivity(i);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=WlNhYUYp_lA"));
                    startActivity(i);
                }
            }
        });
        TextView fb = (TextView) findViewById(R.id.fb_text);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from building or starting the view intent is swallowed, so the
                // click then does nothing.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sample-app-page/"));
                    startActivity(i);
                } catch (Exception ignored) {
                }
            }
        });
        TextView license = (TextView) findViewById(R.id.license_text);
        license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notice list is rebuilt on every click and holds one entry, and
                // setIncludeOwnLicense(true) adds the dialog library's own notice to it.
                de.psdev.licensesdialog.model.Notices mLibsConfiguration = new de.psdev.licensesdialog.model.Notices();
                mLibsConfiguration.addNotice(new de.psdev.licensesdialog.model.Notice("FloatingActionButton", "https://github.com/futuresimple/android-floating-action-button", "Copyright (C) 2014 Sample Author", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

                new LicensesDialog.Builder(AboutActivity.this)
                        .setNotices(mLibsConfiguration).setIncludeOwnLicense(true).setThemeResourceId(R.style.AppTheme)
                        .setDividerColorId(R.color.colorAccent).build()
                        .show();
            }
        });
        // Each cast assumes the layout declares these ids as ImageViews.
        Utils.tintIcon(this, (ImageView) findViewById(R.id.report));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.share));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.app_policy_img));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.license));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.demo_video_img));
    }

    /**
     * The home item, which is the toolbar's up arrow, finishes the activity instead of navigating
     * to a parent, and any other item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
