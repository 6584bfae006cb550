/*
 * Resolves the user's currency preference to a Locale and a Currency. loadLocales fills a static
 * map keyed "language_country", and it must run before construction, or the constructor skips the
 * lookup. The constructor reads the preference, looks the key up, and falls back to the default
 * locale and then Locale.US. The currency comes from that locale, falling back to USD. If even
 * that fails, currency stays null and getFractionDigits reports 2.
 */
package com.nortaria.worklog.nortaria;

import android.preference.PreferenceManager;

import com.nortaria.worklog.App;

import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class CurrencyInfo extends NamedEntity {

    private Locale locale;
    static private SortedMap<String, Locale> localeMap;
    private Currency currency;

    public CurrencyInfo() {
        // The stored value is a map key such as "en_US"; an empty string means no currency was
        // chosen.
        String code = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("pref_Currency", "");
        // localeMap stays null until loadLocales has run, so the lookup is skipped before then.
        if (code != null && !code.isEmpty() && (localeMap != null)) {
            locale = localeMap.get(code);
        }
        if (locale == null) {
            locale = Locale.getDefault();
            if(locale==null) {
                locale = Locale.US;
            }
        }

        try {
            // Currency.getInstance throws IllegalArgumentException for a locale whose country has
            // no supported currency; the catch then falls back to USD.
            currency = Currency.getInstance(locale);
            if (currency==null) {
                currency = Currency.getInstance("USD");
            }
        }catch (Exception e) {
            try {
                currency = Currency.getInstance("USD");
            }catch (Exception ex) {
                //do nothing
            }
        }
    }

    public int getFractionDigits() {
        if(currency==null)
            return 2;
        return currency.getDefaultFractionDigits();
    }

    /**
     * Keys are language_country, e.g. "en_US". Only locales with both a language and a country,
     * and with a known currency, are kept.
     */
    static public void loadLocales() {
        // This comparator matches natural String order, so keys are sorted alphabetically.
        localeMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String e1, String e2) {
                return e1.compareTo(e2);
            }
        });

        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                // throws for locales without a currency, which are skipped
                Currency.getInstance(locale);
                if(!locale.getLanguage().isEmpty() && !locale.getCountry().isEmpty()) {
                    String key = locale.getLanguage() + "_" + locale.getCountry();
                    // The first locale seen for a language_country key wins; later locales that
                    // share it, such as variants, are skipped.
                    if(!localeMap.containsKey(key)) {
                        localeMap.put(key, locale);
                    }
                }
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public String getDisplayLabel() {
        if (currency!=null && locale!=null) {
            // Yields the symbol, a space, the language name and the country name in parentheses,
            // or an empty string when either part is missing.
            return currency.getSymbol() + " " + locale.getDisplayLanguage() + " (" + locale.getDisplayCountry() + ")";
        }
        return "";
    }

    public static SortedMap<String, Locale> getLocaleMap() {
        return localeMap;
    }
}
