/*
 * Opens the app's secondary screens (settings, about, more apps, rating and the shift type editor)
 * as a person would and checks what each one shows and starts. Most screens are reached through
 * the main screen's options menu via TestSupport, and the intents they fire are read back from the
 * activity's shadow, with choosers unwrapped. The last test saves and restores a shift type screen
 * while its time picker is open.
 */
package com.nortaria.worklog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nortaria.worklog.nortaria.Money;
import com.nortaria.worklog.nortaria.about.AboutActivity;
import com.nortaria.worklog.nortaria.apps.AppsActivity;
import com.nortaria.worklog.nortaria.rate.RateActivity;
import com.nortaria.worklog.shift_types.ShiftTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own activities, so the tests share no state apart from the preferences they
 * write.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    // opens a screen from the main screen's options menu, as a person does
    private static <T extends android.app.Activity> T openFromMenu(int itemId, Class<T> screen) {
        // Starts the main screen and taps the menu item, returning the activity that the tap
        // opened.
        return TestSupport.openFromMenu(startMain(), itemId, screen).get();
    }

    // the intent a tap started; a chooser is unwrapped
    private static Intent started(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Share actions wrap their intent in a chooser, so the inner intent is returned to let
        // tests check its action and data.
        return Intent.ACTION_CHOOSER.equals(next.getAction()) ? (Intent) next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    @Test
    public void settingsSummariesFollowChangesAndFormatsFollowSettings() {
        SettingsActivity settings = openFromMenu(R.id.action_settings, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // With nothing stored, the name and theme summaries fall back to their hint texts.
        assertEquals(settings.getString(R.string.employee_name_hint), fragment.findPreference("pref_FIO").getSummary());
        assertEquals(settings.getString(R.string.theme_auto_summary), fragment.findPreference("pref_theme").getSummary());
        // The currency list is built with many entries, not a few fixed ones.
        assertTrue(((ListPreference) fragment.findPreference("pref_Currency")).getEntries().length > 10);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // commit writes synchronously, so the summaries, the night mode and the formats are
        // checked right after it.
        prefs.edit().putString("pref_FIO", "Ann Lee").putString("pref_theme", settings.getString(R.string.theme_dark))
                .putString("pref_DurationFormat", settings.getString(R.string.duration_format_decimal))
                .putString("pref_Currency", "de_DE").commit();
        assertEquals("Ann Lee", fragment.findPreference("pref_FIO").getSummary());
        // Choosing the dark theme switches the app-wide night mode at once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A catalog row opened after the switch is drawn with a black background under the dark
        // theme.
        View row = row(openCatalog(3).findViewById(R.id.rv), "Day").findViewById(R.id.swipable_content);
        assertEquals(Color.BLACK, ((ColorDrawable) row.getBackground().getCurrent()).getColor());
        // Summary examples follow the stored format: the decimal duration format reads as 8.50.
        assertEquals("8.50", fragment.findPreference("pref_DurationFormat").getSummary());
        // The de_DE locale gives a summary that starts with the euro sign and the language name,
        // and Money then formats with that sign.
        assertTrue(fragment.findPreference("pref_Currency").getSummary().toString().startsWith("€ German"));
        assertTrue(new Money(12345).formatCurrency().contains("€"));

        prefs.edit().putString("pref_theme", settings.getString(R.string.theme_light)).commit();
        // Switching back to light turns night mode off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The home arrow finishes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndStartsItsLinksAndLicences() {
        AboutActivity about = openFromMenu(R.id.action_about, AboutActivity.class);
        // The version line is the app_version label followed by the version text, and the edition
        // line is the trial label.
        assertEquals(about.getString(R.string.app_version) + ". 1.24", text(about, R.id.app_ver));
        assertEquals(about.getString(R.string.trial_ver), text(about, R.id.app_fversion));

        about.findViewById(R.id.share_text).performClick();
        assertEquals(Intent.ACTION_SEND, started(about).getAction());
        about.findViewById(R.id.report_text).performClick();
        Intent feedback = started(about);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The feedback subject ends with the edition label after a comma.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("," + about.getString(R.string.trial_ver)));
        about.findViewById(R.id.app_policy).performClick();
        // The policy and demo rows each start a view intent on a fixed address.
        assertEquals("http://vendor.example/privacy-policy.html", started(about).getDataString());
        about.findViewById(R.id.demo_video).performClick();
        assertEquals("https://www.youtube.com/watch?v=WlNhYUYp_lA", started(about).getDataString());
        about.findViewById(R.id.fb_text).performClick();
        assertEquals(Intent.ACTION_VIEW, started(about).getAction());

        about.findViewById(R.id.license_text).performClick();
        // Lets the licence dialog finish showing before the latest dialog is read.
        idle();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        WebView web = findWebView(licences.getWindow().getDecorView());
        // The licence text is loaded into a WebView as data, and its HTML names the libraries and
        // their licence.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("FloatingActionButton") && html.contains("Apache"));
    }

    /**
     * Depth-first search for the first WebView under view, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void moreAppsRowOpensItsLink() {
        AppsActivity apps = openFromMenu(R.id.action_more, AppsActivity.class);
        RecyclerView list = (RecyclerView) apps.findViewById(R.id.rv);
        // The more-apps list holds exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(apps.getString(R.string.app_green_timesheet), text(row, R.id.name));
        // The tap target is the row's swipable_content, not the row itself.
        row.findViewById(R.id.swipable_content).performClick();
        Intent link = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://other-app.example", link.getDataString());
    }

    @Test
    public void rateShowsTheMoodPanels() {
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        View start = rate.findViewById(R.id.ll), good = rate.findViewById(R.id.ll_mood), bad = rate.findViewById(R.id.ll_mood_bad);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, good.getVisibility());
        // The start panel gives way to the bad-mood panel, and the good-mood panel replaces the
        // bad one in turn.
        rate.findViewById(R.id.mood_bad).performClick();
        assertEquals(View.VISIBLE, bad.getVisibility());
        assertEquals(View.GONE, start.getVisibility());
        rate.findViewById(R.id.mood).performClick();
        assertEquals(View.VISIBLE, good.getVisibility());
        assertEquals(View.GONE, bad.getVisibility());

        // Rating finishes the screen and opens the store page for this package.
        rate.findViewById(R.id.rate).performClick();
        assertTrue(rate.isFinishing());
        assertEquals("https://play.google.com/store/apps/details?id=" + rate.getPackageName(), started(rate).getDataString());
        rate.findViewById(R.id.report).performClick();
        assertEquals(Intent.ACTION_SENDTO, started(rate).getAction());

        // A second instance checks that the home arrow alone closes the screen.
        RateActivity closed = Robolectric.buildActivity(RateActivity.class).setup().get();
        shadowOf(closed).clickMenuItem(android.R.id.home);
        assertTrue(closed.isFinishing());
    }

    @Test
    public void timePickerOpenWhenTheScreenIsRebuiltClosesAndOpensAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShiftTypeActivity.class);
        ActivityController<ShiftTypeActivity> controller = Robolectric.buildActivity(ShiftTypeActivity.class, intent).setup();
        // Opens the start time picker before the state is saved.
        controller.get().findViewById(R.id.start_time_edit).performClick();
        idle();
        // rebuilt from its saved state, as after its process was ended in the background
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Builds a new activity from the saved bundle, as the system does after ending the
        // process.
        ShiftTypeActivity rebuilt = Robolectric.buildActivity(ShiftTypeActivity.class, intent).setup(saved).get();
        idle();
        // The restored screen must not bring back the old picker under its tag.
        assertNull(rebuilt.getSupportFragmentManager().findFragmentByTag("start time picker"));
        // The picker must open again on a new tap and apply 6:30.
        pickTime(rebuilt, R.id.start_time_edit, 6, 30);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 30);
        // The expected text uses the locale's time format, so the test holds under 12-hour and
        // 24-hour settings.
        assertEquals(DateFormat.getTimeFormat(rebuilt).format(c.getTime()), text(rebuilt, R.id.start_time_edit));
    }
}
