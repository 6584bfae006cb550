/*
 * Static helpers grouped into duration and date arithmetic, reporting periods, preferences,
 * dialogs and theme colours, form binding, and image and file handling. Most reach the app through
 * App.getInstance() rather than a passed Context, so the App must already exist. Period bounds
 * chain startOfDay and startOfWeek into getPeriodBounds, which getPeriodStart, getPeriodEnd and
 * getPeriodLabel share. The form binders write each edit into a caller's Bundle and notify a
 * PositionListener. Image loading runs a bounds-only decode before the real one to pick a sample
 * size.
 */
package com.nortaria.worklog.nortaria;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.spinner.SpinnerPlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shared helpers. Durations are minutes, dates are epoch milliseconds in the local time zone, and
 * preferences are the default SharedPreferences of the App.
 */
public class Utils {

    /**
     * Authority used by shareFile and openFile; FileProvider.getUriForFile throws
     * IllegalArgumentException when no provider with this authority covers the file.
     */
    private static final String FILE_PROVIDER = "com.nortaria.worklog.fileprovider";

    public static void logError(String tag, Exception e) {
        // The message is e.toString() and the throwable is passed too, so the stack trace is
        // logged; a null e gives the message "null".
        Log.e(tag, String.valueOf(e), e);
    }

    // No analytics service is used.
    public static void initAnalytics(Activity activity) {
    }

    public static boolean isRussian() {
        // Compares only the language part of the default locale, so every Russian-language locale
        // matches whatever its country.
        return Locale.getDefault().getLanguage().equals("ru");
    }

    /**
     * Reads columns by name. A missing column or SQL NULL gives 0, false or "".
     */
    public static class CursorHelper {
        public static long getLong(Cursor c, String column) {
            // getColumnIndex returns -1 for an unknown name, which the ternary turns into the
            // default instead of letting getLong fail on a bad index.
            int i = c.getColumnIndex(column);
            return (i < 0) ? 0 : c.getLong(i);
        }

        public static int getInt(Cursor c, String column) {
            int i = c.getColumnIndex(column);
            return (i < 0) ? 0 : c.getInt(i);
        }

        public static float getFloat(Cursor c, String column) {
            int i = c.getColumnIndex(column);
            return (i < 0) ? 0 : c.getFloat(i);
        }

        public static boolean getBoolean(Cursor c, String column) {
            // Any non-zero stored integer counts as true, so 2 and -1 both give true.
            return getInt(c, column) != 0;
        }

        public static String getString(Cursor c, String column) {
            int i = c.getColumnIndex(column);
            // isNull is checked before getString, so a NULL field reaches callers as "" rather
            // than null.
            return (i < 0 || c.isNull(i)) ? "" : c.getString(i);
        }
    }

    public static int dpToPx(float dp) {
        // density is the pixel size of one dp. At density 2.0, 8 dp gives 16 px; at 0.75, 3 dp is
        // 2.25 and Math.round gives 2.
        return Math.round(dp * App.getInstance().getResources().getDisplayMetrics().density);
    }

    // Durations and times

    /**
     * H:MM, e.g. 510 gives "8:30" and -30 gives "-0:30"; decimal hours ("8.50") when
     * pref_DurationFormat holds the decimal format.
     */
    public static String formatDuration(long minutes) {
        // The sign is kept apart so that m / 60 and m % 60 work on a positive value. For -90 that
        // gives "-", 1 and 30, which is "-1:30"; dividing -90 directly would yield -1 and -30.
        String sign = (minutes < 0) ? "-" : "";
        long m = Math.abs(minutes);
        // Read on every call, so a changed setting applies on the next format without any restart.
        String format = prefs().getString("pref_DurationFormat", "");
        // The stored value is compared with the localized label of the decimal format, so the
        // setting must be saved from that same string resource.
        if (format.equals(App.getInstance().getString(R.string.duration_format_decimal)))
            return String.format(Locale.US, "%s%.2f", sign, m / 60.0);
        // Locale.US keeps ASCII digits and a dot whatever the device language; %02d pads the
        // minutes, so 485 gives "8:05".
        return String.format(Locale.US, "%s%d:%02d", sign, m / 60, m % 60);
    }

    public static String formatHours(long minutes) {
        // Same output as formatDuration, including the decimal setting.
        return formatDuration(minutes);
    }

    public static String formatTime(long millis) {
        // Follows the device's 12- or 24-hour setting.
        return DateFormat.getTimeFormat(App.getInstance()).format(new Date(millis));
    }

    public static String formatDayOfWeek(long millis) {
        // Gives the short weekday name, such as "Mon" in English. It uses the locale CurrencyInfo
        // reports, not the default one.
        return new SimpleDateFormat("EEE", new CurrencyInfo().getLocale()).format(new Date(millis));
    }

    public static long minutesBetween(long start, long end) {
        // Integer division drops partial minutes toward zero: 150 000 ms gives 2, and -150 000 ms
        // gives -2.
        return (end - start) / 60000;
    }

    public static long addMinutes(long millis, int minutes) {
        // The long literal makes the product long. With int arithmetic, anything past 35 791
        // minutes (about 24.8 days) would overflow.
        return millis + minutes * 60000L;
    }

    public static long truncateSeconds(long millis) {
        // Drops seconds and milliseconds, so 90 500 ms gives 60 000 ms.
        return millis - millis % 60000;
    }

    public static long parseLongSafe(String s) {
        try {
            // Any failure returns 0. That includes a null s (trim throws NullPointerException), ""
            // and "4.5". Spaces are trimmed first, so " 42 " gives 42.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    // Takes the date from date and the hour and minute from time.
    public static long combineDateAndTime(long date, long time) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(time);
        d.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        d.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        // Seconds and milliseconds are zeroed rather than taken from either input, so the result
        // always lies on a whole minute.
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }

    public static Calendar truncateToDay(Calendar c) {
        // Mutates and returns the same Calendar, so callers can chain getTimeInMillis on it.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static long startOfDay(long millis) {
        // Gives midnight, in the default time zone, of the day that holds millis.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return truncateToDay(c).getTimeInMillis();
    }

    // 00:00 of the calendar's first day of the week holding millis.
    public static long startOfWeek(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(millis));
        // Steps back (day - first + 7) % 7 days; the + 7 keeps the value non-negative. With Monday
        // (2) as first day, Thursday (5) goes back (5 - 2 + 7) % 7 = 3 days and Sunday (1) goes
        // back 6.
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
        return c.getTimeInMillis();
    }

    // The last millisecond of the week holding millis.
    public static long endOfWeek(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfWeek(millis));
        // Adds calendar days rather than 7 x 86 400 000 ms, so a week spanning a daylight-saving
        // change still ends at midnight. Subtracting 1 ms ends the week just before the next one
        // starts.
        c.add(Calendar.DAY_OF_MONTH, 7);
        return c.getTimeInMillis() - 1;
    }

    // Periods: 0 today, 1 this week, 2 this month, 3 this year, 4 yesterday, 5 last week,
    // 6 last month, 7 last year, 8 all time, 9 custom (startDate/endDate of the bundle)

    public static ArrayList<String> getPeriodNames() {
        // An index in this array is the period number, so getPeriodLabel can call get(period); the
        // order must follow the numbering above.
        int[] ids = {R.string.period_today, R.string.period_this_week, R.string.period_this_month,
                R.string.period_this_year, R.string.period_yesterday, R.string.period_last_week,
                R.string.period_last_month, R.string.period_last_year, R.string.period_all,
                R.string.period_custom};
        ArrayList<String> names = new ArrayList<>();
        for (int id : ids)
            names.add(App.getInstance().getString(id));
        return names;
    }

    // The first millisecond of the period, or 0 when it can't be resolved.
    public static long getPeriodStart(int period, Bundle args) {
        // Each call recomputes both bounds from the current time and keeps one of them.
        return getPeriodBounds(period, args)[0];
    }

    // The last millisecond of the period, or 0 when it can't be resolved.
    public static long getPeriodEnd(int period, Bundle args) {
        return getPeriodBounds(period, args)[1];
    }

    /**
     * Returns {first ms, last ms}. c is left at the period's first instant and unit holds its
     * length; the shared tail then adds one unit and subtracts 1 ms. Period 8 (all time) and
     * numbers outside 0..9 reach the final else and give {0, 0}.
     */
    private static long[] getPeriodBounds(int period, Bundle args) {
        Calendar c = Calendar.getInstance();
        int unit = Calendar.DAY_OF_MONTH;
        long start;
        if (period == 9) {
            // A custom period needs both dates. A missing bundle or a date of 0 gives {0, 0},
            // which getPeriodLabel shows as the period's name.
            if (args == null || args.getLong("startDate") == 0 || args.getLong("endDate") == 0)
                return new long[]{0, 0};
            start = startOfDay(args.getLong("startDate"));
            // c starts at the end date's midnight and the tail adds one day, so the whole end date
            // is included.
            c.setTimeInMillis(startOfDay(args.getLong("endDate")));
        } else if (period >= 0 && period < 8) {
            long now = System.currentTimeMillis();
            c.setTimeInMillis(startOfDay(now));
            // period % 4 picks the length for both the "this" and the "last" form, since they
            // differ by 4: 0 is a day, 1 a week, 2 a month, 3 a year.
            if (period % 4 == 1) {
                unit = Calendar.WEEK_OF_YEAR;
                c.setTimeInMillis(startOfWeek(now));
            } else if (period % 4 == 2) {
                unit = Calendar.MONTH;
                c.set(Calendar.DAY_OF_MONTH, 1);
            } else if (period % 4 == 3) {
                unit = Calendar.YEAR;
                c.set(Calendar.DAY_OF_YEAR, 1);
            }
            // Periods 4 to 7 step one unit back. For last week (5), c moves from this week's start
            // back a week and that becomes start; the tail adds the week again, so the end is 1 ms
            // before this week began.
            if (period >= 4)
                c.add(unit, -1);
            start = c.getTimeInMillis();
        } else {
            return new long[]{0, 0};
        }
        // Adding the unit rather than a fixed count of ms gives months of 28 to 31 days and years
        // of 365 or 366.
        c.add(unit, 1);
        return new long[]{start, c.getTimeInMillis() - 1};
    }

    // The dates of the bundle's period ("filter"), or its name when it has no dates.
    public static String getPeriodLabel(Context ctx, Bundle args) {
        // getPeriodNames().get(period) below needs a period in 0..9.
        int period = args.getInt("filter");
        long start = getPeriodStart(period, args);
        long end = getPeriodEnd(period, args);
        // A start of 0 marks all time or an incomplete custom period; both are shown by name
        // instead of dates.
        if (start == 0)
            return getPeriodNames().get(period);
        java.text.DateFormat f = DateFormat.getDateFormat(ctx != null ? ctx : App.getInstance());
        // A one-day period (today, yesterday, or a custom range within one day) shows a single
        // date instead of a range.
        if (startOfDay(end) == start)
            return f.format(new Date(start));
        return f.format(new Date(start)) + " - " + f.format(new Date(end));
    }

    /**
     * Asks for the start and end dates of a custom period. On OK both are stored (00:00 of each
     * day, earlier one first) and the callback gets this dialog; a cancel calls nothing.
     */
    public static class CustomPeriodDialog extends DialogFragment {
        /**
         * An explicitly set listener; when present it is used instead of the activity.
         */
        private FragmentSelectListener callback;
        /**
         * When true, the activity is never used as a fallback listener, even if it implements
         * FragmentSelectListener.
         */
        private boolean ownerIsFragment;
        /**
         * Carried so the listener can read it back through getExtras; the dialog itself never
         * reads it, and the same goes for spinner.
         */
        private Bundle extras;
        /**
         * Set before showing to preselect the pickers, where 0 shows today; OK overwrites both
         * fields with midnight of the chosen days.
         */
        private long startMillis;
        private long endMillis;
        private SpinnerPlus spinner;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inflated with a null parent because the AlertDialog hosts the view itself.
            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_period_dialog, null);
            final DatePicker from = view.findViewById(R.id.period_start_picker);
            final DatePicker to = view.findViewById(R.id.period_end_picker);
            // The pickers are filled before the dialog is built, so it opens on startMillis and
            // endMillis.
            showDate(from, startMillis);
            showDate(to, endMillis);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.period_custom)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // GregorianCalendar(year, month, day) is midnight in the default zone.
                            // DatePicker and Calendar both use zero-based months, so the month
                            // passes through unchanged.
                            long start = new GregorianCalendar(from.getYear(), from.getMonth(), from.getDayOfMonth()).getTimeInMillis();
                            long end = new GregorianCalendar(to.getYear(), to.getMonth(), to.getDayOfMonth()).getTimeInMillis();
                            // min and max let the user pick the dates in either order: choosing 10
                            // March then 2 March stores 2 March as the start.
                            startMillis = Math.min(start, end);
                            endMillis = Math.max(start, end);
                            // The listener is resolved at click time, so the activity checked is
                            // the one hosting the dialog then.
                            FragmentSelectListener listener = callback;
                            if (listener == null && !ownerIsFragment && getActivity() instanceof FragmentSelectListener)
                                listener = (FragmentSelectListener) getActivity();
                            if (listener != null)
                                listener.onFragmentSelected(CustomPeriodDialog.this);
                        }
                    })
                    .create();
        }

        // Today when millis is 0.
        private void showDate(DatePicker picker, long millis) {
            // Calendar.getInstance() already holds the current time, which is why a 0 can simply
            // skip setTimeInMillis.
            Calendar c = Calendar.getInstance();
            if (millis != 0)
                c.setTimeInMillis(millis);
            // updateDate takes the same zero-based month that Calendar returns.
            picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        public void setCallback(FragmentSelectListener callback) {
            this.callback = callback;
        }

        public void setOwnerIsFragment(boolean ownerIsFragment) {
            this.ownerIsFragment = ownerIsFragment;
        }

        public Bundle getExtras() {
            return extras;
        }

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }

        public long getStartMillis() {
            return startMillis;
        }

        public void setStartMillis(long startMillis) {
            this.startMillis = startMillis;
        }

        public long getEndMillis() {
            return endMillis;
        }

        public void setEndMillis(long endMillis) {
            this.endMillis = endMillis;
        }

        public SpinnerPlus getSpinner() {
            return spinner;
        }

        public void setSpinner(SpinnerPlus spinner) {
            this.spinner = spinner;
        }
    }

    // Preferences (a missing key gives 0)

    private static SharedPreferences prefs() {
        // Fetched on every call; this one default file backs every pref helper below.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static void saveLongPref(String key, long value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getPref right after sees the new value.
        prefs().edit().putLong(key, value).apply();
    }

    public static long getPrefLong(String key) {
        return prefs().getLong(key, 0);
    }

    public static void saveIntPref(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getPrefInt(String key) {
        return prefs().getInt(key, 0);
    }

    // Adds one and returns the new count, so the first call gives 1.
    public static int incrementCounter(String key) {
        int count = getPrefInt(key) + 1;
        saveIntPref(key, count);
        return count;
    }

    public static int incrementLaunchCount() {
        return incrementCounter("launchCount");
    }

    // Titles, dialogs, theme

    public static void setActivityTitleAndSubtitle(Activity activity, String title, String subtitle) {
        // Only an AppCompatActivity with a support action bar is changed. Any other activity, or
        // one without a bar, is left as it is.
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setTitle(title);
                bar.setSubtitle(subtitle);
            }
        }
    }

    public static void setActivityTitle(Activity activity, String title) {
        // A null subtitle clears any subtitle shown before.
        setActivityTitleAndSubtitle(activity, title, null);
    }

    // An empty title shows none.
    public static void showSimpleDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        // show() builds and displays the dialog in one step. The OK button has no listener, so it
        // only dismisses.
        builder.show();
    }

    // The message ends with the link of the app, opened by the positive button.
    public static void showGreenTimesheetDialog(final Activity activity, String title, final String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.open_link, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link runs from the last "http" in the message to its end, trimmed.
                        // So the message must contain "http", and no text after the link may
                        // contain it.
                        String link = message.substring(message.lastIndexOf("http")).trim();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                })
                .show();
    }

    public static boolean isNightMode(Context context) {
        // uiMode packs several fields; the mask keeps only the night bits, so an undefined night
        // setting counts as day.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        // A one-attribute array puts the colour at index 0; recycle() hands the TypedArray back
        // once the value is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // defaultColor is returned when the theme does not define the attribute as a colour.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    public static int getThemeTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getTextColor(Context context) {
        // Same theme text colour as getThemeTextColor.
        return getThemeTextColor(context);
    }

    public static int getDefaultTextColor(Context context) {
        return getThemeTextColor(context);
    }

    // The card surface: white by day, dark grey at night.
    public static int getCardForegroundColor(Context context) {
        return isNightMode(context) ? 0xFF424242 : Color.WHITE;
    }

    // The theme's background behind forms.
    public static int getCardBackgroundColor(Context context) {
        return getThemeColor(context, android.R.attr.colorBackground, Color.WHITE);
    }

    // Tints a black icon with the theme text colour.
    public static void tintIcon(Context context, ImageView view) {
        // SRC_IN keeps the icon's alpha and replaces its colour, so only the shape of the black
        // icon survives. A null view is ignored.
        if (view != null)
            view.setColorFilter(getThemeTextColor(context), PorterDuff.Mode.SRC_IN);
    }

    // Form binders: each edit writes the value into state under key and tells the listener the
    // view's id.

    private static abstract class FieldWatcher implements TextWatcher {
        /**
         * Empty before and on callbacks, so each binder overrides only afterTextChanged.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    // Hours and minutes of totalMinutes; state gets hours * 60 + minutes.
    public static void bindHoursMinutesFields(final EditText hours, final EditText minutes, long totalMinutes,
                                              final Bundle state, final String key, final PositionListener listener) {
        // The fields are filled before any watcher is added, so the starting text neither writes
        // state nor calls the listener. With the order swapped, every bind would report a change.
        // 510 shows "8" and "30".
        hours.setText(Long.toString(totalMinutes / 60));
        minutes.setText(Long.toString(totalMinutes % 60));
        // Both fields get the same watcher, which recomputes the total from both, so editing
        // either stores the full value. "1" and "90" give 150, since minutes may exceed 59.
        for (final EditText edit : new EditText[]{hours, minutes}) {
            edit.addTextChangedListener(new FieldWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    state.putLong(key, parseLongSafe(hours.getText().toString()) * 60
                            + parseLongSafe(minutes.getText().toString()));
                    // The listener gets the id of the view that was edited, not the id of its
                    // partner field.
                    if (listener != null)
                        listener.onFieldChanged(edit.getId());
                }
            });
        }
    }

    // An amount in cents, edited in currency units; blank or invalid text gives 0.
    public static void bindAmountField(final EditText edit, long value, final Bundle state, final String key,
                                         final PositionListener listener) {
        // The filter is set before the text, so the starting text also passes through it.
        edit.setFilters(new InputFilter[]{new DecimalInputFilter(10, new CurrencyInfo().getFractionDigits())});
        // 0 shows as an empty field rather than a zero amount. setText runs before the watcher
        // exists, so it writes nothing to state.
        edit.setText((value == 0) ? "" : new Money(value).asText());
        edit.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Starts at 0, so blank or unparsable text, whose exception is swallowed, still
                // stores 0 and still notifies.
                long cents = 0;
                try {
                    cents = new Money(s.toString().trim()).getCents();
                } catch (Exception e) {
                }
                state.putLong(key, cents);
                if (listener != null)
                    listener.onFieldChanged(edit.getId());
            }
        });
    }

    // Blank or invalid text gives 0.
    public static void bindDecimalField(final EditText edit, float value, final Bundle state, final String key,
                                        final PositionListener listener) {
        // Going through Float.toString keeps the short form: 0.1f gives "0.1", not the binary
        // expansion new BigDecimal(0.1f) would give. Stripping zeros turns "2.0" into "2", and
        // toPlainString turns 1.0E7f into "10000000" rather than "1E+7".
        edit.setText((value == 0) ? "" : new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString());
        edit.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                float parsed = 0;
                try {
                    parsed = Float.parseFloat(s.toString().trim());
                } catch (Exception e) {
                }
                // putFloat replaces the key on each edit, so state holds the value of the latest
                // text.
                state.putFloat(key, parsed);
                if (listener != null)
                    listener.onFieldChanged(edit.getId());
            }
        });
    }

    // Files and images

    // null for null or blank text
    public static Uri parseUri(String s) {
        // Blank means empty after trimming, so "  " also gives null. Any other text goes to
        // Uri.parse untrimmed.
        return (s == null || s.trim().isEmpty()) ? null : Uri.parse(s);
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    private static int sampleSize(BitmapFactory.Options o, int width, int height) {
        int size = 1;
        // Doubles the sample size while both sides would stay at or above the request. For 4000 x
        // 3000 and 512 x 512, size 2 (2000 x 1500) and 4 (1000 x 750) pass, but 8 would give 500 <
        // 512, so 4 is returned.
        while (o.outWidth / (size * 2) >= width && o.outHeight / (size * 2) >= height)
            size *= 2;
        return size;
    }

    // Decodes the file at the uri's path, subsampled to about width x height; null on failure.
    public static Bitmap loadScaledBitmap(Uri uri, int width, int height) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // In this bounds-only pass the decode returns no bitmap and only fills outWidth and
            // outHeight, which sampleSize reads.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), o);
            o.inSampleSize = sampleSize(o, width, height);
            // This must be reset, or the second decode would again return only bounds.
            o.inJustDecodeBounds = false;
            // BitmapFactory returns null for a file it cannot read; any exception from either pass
            // is logged and also gives null.
            return BitmapFactory.decodeFile(uri.getPath(), o);
        } catch (Exception e) {
            logError("Utils.loadScaledBitmap", e);
            return null;
        }
    }

    private static Bitmap decodeStream(InputStream in, BitmapFactory.Options o) {
        try {
            // The stream is closed in every case, so each decode pass needs a newly opened stream.
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logError("Utils.decodeStream", e);
            }
        }
    }

    // A picked or contact photo through the ContentResolver, scaled down to about 512 px.
    public static Bitmap decodeUri(Uri uri) throws FileNotFoundException {
        ContentResolver resolver = App.getInstance().getContentResolver();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The first stream only measures the picture and is closed afterwards, which is why the
        // uri is opened a second time below.
        decodeStream(resolver.openInputStream(uri), o);
        // 512 is the lower bound per side: a 3000 x 2000 photo gets sample 2 (1500 x 1000),
        // because sample 4 would give 750 x 500 with height below 512.
        o.inSampleSize = sampleSize(o, 512, 512);
        o.inJustDecodeBounds = false;
        return decodeStream(resolver.openInputStream(uri), o);
    }

    // Writes a JPEG into the app's private directory dirName; the absolute path, or null.
    public static String saveBitmap(Bitmap bitmap, String dirName, String fileName) {
        // getDir creates the private directory when missing; an existing file with the same name
        // is overwritten.
        File file = new File(App.getInstance().getDir(dirName, Context.MODE_PRIVATE), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100. A null bitmap fails here, is caught and gives null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            logError("Utils.saveBitmap", e);
            return null;
        }
    }

    public static void deleteFile(String path) {
        // A null path does nothing; whether delete() succeeded is not reported.
        if (path != null)
            new File(path).delete();
    }

    public static boolean copyFile(File src, File dst) {
        // try-with-resources closes both channels even on failure; the FileOutputStream creates
        // dst, or truncates it if it exists.
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(dst).getChannel()) {
            in.transferTo(0, in.size(), out);
            // Any IOException, including a missing source, is logged and gives false.
            return true;
        } catch (IOException e) {
            logError("Utils.copyFile", e);
            return false;
        }
    }

    // Shares a file of the app's files dir through the FileProvider. Runs off the UI thread too.
    public static void shareFile(Activity activity, File file, String subject, String mimeType) {
        // A null activity returns at once.
        if (activity == null)
            return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // The content uri hides the real path, and FLAG_GRANT_READ_URI_PERMISSION lets the chosen
        // app read it.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, FILE_PROVIDER, file));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // createChooser shows the app picker every time, titled with the subject.
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void openFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type is guessed from the file extension. Data and type are set in one call because
        // setData and setType each clear the other.
        intent.setDataAndType(FileProvider.getUriForFile(activity, FILE_PROVIDER, file),
                URLConnection.guessContentTypeFromName(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    // Copies the file to <external storage>/<app name>/ and tells where on the UI thread.
    public static void copyToExternalStorage(final Activity activity, File file) {
        // The folder is named after app_name, so it follows the app's displayed name.
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        dir.mkdirs();
        File copy = new File(dir, file.getName());
        // Copying runs on the calling thread and only the Toast is posted to the UI thread, so a
        // worker thread can call this. If mkdirs failed, the copy fails and save_failed is shown.
        final String message = copyFile(file, copy) ? activity.getString(R.string.saved_to, copy.getPath())
                : activity.getString(R.string.save_failed);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The shared text is the app name followed by its store page address, built from the
        // package name.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app)));
    }

    // An e-mail whose subject is the app name followed by extra.
    public static void sendFeedback(Activity activity, String extra) {
        // ACTION_SENDTO with a mailto uri lets only mail apps answer.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        // extra is appended with no separator, so callers must supply any leading space.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + extra);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_feedback)));
    }
}
