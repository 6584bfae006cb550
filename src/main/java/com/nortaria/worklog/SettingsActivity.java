/*
 * Settings screen hosting a preference fragment built from the same preference XML that App loads
 * defaults from. When created, the fragment fills each summary from stored values and builds the
 * currency list from CurrencyInfo's locale map. While resumed it listens for preference changes,
 * refreshing summaries and applying a new theme through AppCompatDelegate.
 */
package com.nortaria.worklog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.nortaria.worklog.nortaria.CurrencyInfo;

import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;

public class SettingsActivity extends BaseActivity
{
    /**
     * Masks screenLayout down to its size bits and compares them with the extra-large constant.
     * onIsMultiPane uses this, so only extra-large screens report a multi-pane layout.
     */
    private static boolean isXLargeScreen(Context c)
    {
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupActionBar();

        // The platform fragment manager is used because SettingsFragment extends the framework
        // PreferenceFragment, not a support fragment. The fragment replaces the whole content
        // area.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onIsMultiPane()
    {
        return isXLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasApplied = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                wasApplied = super.onOptionsItemSelected(item);
                break;
        }
        return wasApplied;
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            Preference theme_preference = findPreference("pref_theme");
            String theme = sharedPreferences.getString("pref_theme", "");
            // The auto theme shows a separate explanatory summary; any other stored value is shown
            // as it is.
            theme_preference.setSummary(theme.equals(getString(R.string.theme_auto))?getString(R.string.theme_auto_summary):theme);
            findPreference("pref_DurationFormat").setSummary(sharedPreferences.getString("pref_DurationFormat", ""));
            findPreference("pref_FIO").setSummary
                    (sharedPreferences.getString("pref_FIO", getString(R.string.employee_name_hint)));
            ListPreference currencyPreference = (ListPreference) findPreference("pref_Currency");
            SortedMap<String, Locale> localeMap = CurrencyInfo.getLocaleMap();
            // A null map leaves the currency list as defined in the XML.
            if(localeMap!=null)
            {
                CharSequence[] entries = new CharSequence[localeMap.size()];
                CharSequence[] entryValues = new CharSequence[localeMap.size()];
                try
                {
                    int i=0;
                    // Entries and values share index i, so the label at a position selects the map
                    // key at that same position. Iteration follows the SortedMap key order.
                    for (String key : localeMap.keySet())
                    {
                        Locale locale = localeMap.get(key);

                        // Currency.getInstance throws for a locale whose country has no currency.
                        // That jumps to the catch before setEntries runs, so no generated entries
                        // or values are applied.
                        String entry = Currency.getInstance(locale).getSymbol()
                                + " " + locale.getDisplayLanguage()
                                + " (" + locale.getDisplayCountry() + ")";
                        entries[i] = entry;
                        entryValues[i] = key;
                        i++;
                    }
                    currencyPreference.setEntries(entries);
                    currencyPreference.setEntryValues(entryValues);

                    if (new CurrencyInfo().getLocale()!=null)
                    {
                        // The value is built as language_country, so it selects an entry only if
                        // the map keys use that same form.
                        currencyPreference.setValue(
                                new CurrencyInfo().getLocale().getLanguage()
                                        +"_"+ new CurrencyInfo().getLocale().getCountry()
                        );
                        currencyPreference.setSummary(new CurrencyInfo().getDisplayLabel());
                    }
                }
                catch(Exception ignored)
                {}
            }
        }

        /**
         * Unregistering in onPause and registering in onResume means changes are handled only
         * while the fragment is resumed. The summaries set in onCreate cover values changed at
         * other times.
         */
        @Override
        public void onPause()
        {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (key.equals("pref_theme"))
            {
                Preference theme_preference = findPreference(key);
                String theme = sharedPreferences.getString(key, "");
                theme_preference.setSummary(theme.equals(getString(R.string.theme_auto))?getString(R.string.theme_auto_summary):theme);

                // Uses the same theme-to-night-mode mapping as App.onCreate, applied as soon as
                // the value changes. Anything other than the dark or light string falls back to
                // auto.
                if(sharedPreferences.getString(key, "").equals(getString(R.string.theme_dark)))
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                else
                if(sharedPreferences.getString(key, "").equals(getString(R.string.theme_light)))
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
            else
            if(key.equals("pref_DurationFormat"))
            {
                Preference durationFormatPreference = findPreference(key);
                durationFormatPreference.setSummary(sharedPreferences.getString(key, ""));
            }
            else
            if(key.equals("pref_FIO"))
            {
                findPreference(key).setSummary(sharedPreferences.getString(key, getString(R.string.employee_name_hint)));
            }
            else
            if(key.equals("pref_Currency"))
            {
                // The currency summary is read back through CurrencyInfo, not taken from the raw
                // stored value.
                findPreference(key).setSummary(new CurrencyInfo().getDisplayLabel());
            }
        }
    }
}
