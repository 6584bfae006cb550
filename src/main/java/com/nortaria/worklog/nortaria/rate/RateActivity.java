/*
 * Shows a rating screen with three panels: a starting prompt, a good-mood panel and a bad-mood
 * panel. Tapping one of two image buttons hides the prompt and shows the matching mood panel. From
 * the good-mood panel the user either opens this app's Play Store listing or sends feedback
 * through Utils, and both choices close the activity. The toolbar's close icon also just finishes
 * it.
 */
package com.nortaria.worklog.nortaria.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Utils;

public class RateActivity extends AppCompatActivity {

    /**
     * Builds a Play Store details web URL from this app's own package name and starts an
     * ACTION_VIEW for it. Any exception from startActivity, such as no activity being able to
     * handle the intent, is swallowed, so the tap then does nothing.
     */
    private void openStorePage() {
        String myPackageName = getPackageName();
        try {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName));
            startActivity(storeIntent);
        } catch (Exception e) {
            // can't open google play on device
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        toolbar.setBackground(android.support.v4.content.ContextCompat.getDrawable(this, R.color.colorPrimary));
        Utils.setActivityTitleAndSubtitle(this, "", getString(R.string.nortaria_like_app));

        final LinearLayout llMain = (LinearLayout) findViewById(R.id.ll); // starting dialog
        final LinearLayout llMood = (LinearLayout) findViewById(R.id.ll_mood);  // good mood
        final LinearLayout llMoodBad = (LinearLayout) findViewById(R.id.ll_mood_bad); // bad mood

        // Only the starting panel shows on create. Each listener below sets all three panels, so
        // exactly one stays visible after any tap.
        llMain.setVisibility(View.VISIBLE);
        llMood.setVisibility(View.GONE);
        llMoodBad.setVisibility(View.GONE);

        // option - smiley or angry
        ImageButton ibMood = (ImageButton) findViewById(R.id.mood);
        ibMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMain.setVisibility(View.GONE);
                llMoodBad.setVisibility(View.GONE);
                llMood.setVisibility(View.VISIBLE);
            }
        });
        ImageButton ibMoodBad = (ImageButton) findViewById(R.id.mood_bad);
        ibMoodBad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMain.setVisibility(View.GONE);
                llMoodBad.setVisibility(View.VISIBLE);
                llMood.setVisibility(View.GONE);
            }
        });

        // 2 options if mood good: rate or feedback
        Button ibRate = (Button) findViewById(R.id.rate);
        ibRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() does not end this handler, so the store intent is still started from
                // this activity as it closes.
                finish();
                openStorePage();
            }
        });
        Button ibReport = (Button) findViewById(R.id.report);
        ibReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback is sent with an empty second argument, after the activity is marked to
                // finish.
                finish();
                Utils.sendFeedback(RateActivity.this, "");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the close icon set on the action bar in onCreate.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
