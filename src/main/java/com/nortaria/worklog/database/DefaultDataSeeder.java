/*
 * Fills a freshly created database with default time types, two shift types and measurement units,
 * reading every name and code from string resources. The local SeedTask class holds one helper per
 * kind of row. Its doInBackground adds the time types first, because the day and night shift types
 * need the ids that two of those inserts return. A resource whose text is "_" is skipped, which
 * lets a locale leave out a default.
 */
package com.nortaria.worklog.database;

import android.os.AsyncTask;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.munits.MUnit;
import com.nortaria.worklog.nortaria.ColorPickerDialog;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.shift_types.ShiftType;
import com.nortaria.worklog.time_types.TimeType;

import java.util.Calendar;
import java.util.GregorianCalendar;

// Seeds default data
public class DefaultDataSeeder {
    /**
     * Inserts the rows on the calling thread. Nothing checks for existing rows, so a second call
     * inserts a second copy of every default.
     */
    public void seedDefaults() {
        class SeedTask extends AsyncTask<Void, Void, Void> {
            /**
             * Returns the new row id, or 0 when the name resource reads "_" and no row is added.
             */
            private long addTimeType(int stringResourceId, int stringCodeResourceId, int color) {
                String tTypeName = App.getInstance().getString(stringResourceId);
                String tTypeCode = App.getInstance().getString(stringCodeResourceId);
                long tTypeId = 0;
                if (isValid(tTypeName)) {
                    TimeTypeTable tTypeTable = new TimeTypeTable();
                    TimeType tType = new TimeType(tTypeName, tTypeCode, color, 0);
                    tTypeId = tTypeTable.add(tType);
                }
                return tTypeId;
            }

            /**
             * Unlike addTimeType, the code arrives already resolved, so the caller looks up its
             * string resource; the result is 0 for a skipped name.
             */
            private long addMUnit(int stringResourceId, String code) {
                String mUnitName = App.getInstance().getString(stringResourceId);
                long mUnitId = 0;
                if (isValid(mUnitName)) {
                    MUnitTable mUnitTable = new MUnitTable();
                    MUnit mUnit = new MUnit(mUnitName, code, 0);
                    mUnitId = mUnitTable.add(mUnit);
                }
                return mUnitId;
            }

            /**
             * Adds nothing when the name resource reads "_". The time type id is stored as given,
             * so a skipped time type passes 0 through to the shift type.
             */
            private void addShiftType(int stringResourceId, long duration, long timeTypeId, long startTime) {
                String shiftTypeName = App.getInstance().getString(stringResourceId);
                if (isValid(shiftTypeName)) {
                    ShiftTypeTable stTable = new ShiftTypeTable();
                    ShiftType st = new ShiftType(shiftTypeName, duration, timeTypeId, startTime, 60, 0);
                    stTable.add(st);
                }
            }


            /**
             * Only a name equal to "_" marks a default to leave out; any other text, even an empty
             * one, is accepted.
             */
            private boolean isValid(String name) {
                return (name.equals("_") ? false : true);
            }

            @Override
            protected Void doInBackground(Void... varargs) {
                long timeTypeId = addTimeType(R.string.time_type_day,
                        R.string.time_type_day_code, ColorPickerDialog.GREEN_100);

                long timeTypeNightId = addTimeType(R.string.time_type_night,
                        R.string.time_type_night_code, ColorPickerDialog.BLUE_GREY_100);

                addTimeType(R.string.time_type_trip,
                        R.string.time_type_trip_code, ColorPickerDialog.ORANGE_100);

                addTimeType(R.string.time_type_sick,
                        R.string.time_type_sick_code, ColorPickerDialog.INDIGO_100);

                addTimeType(R.string.time_type_vacation,
                        R.string.time_type_vacation_code, ColorPickerDialog.PURPLE_100);

                addTimeType(R.string.time_type_vacationWP,
                        R.string.time_type_vacationWP_code, ColorPickerDialog.TEAL_100);

                addTimeType(R.string.time_type_HO,
                        R.string.time_type_HO_code, ColorPickerDialog.RED_100);

                addTimeType(R.string.time_type_DO,
                        R.string.time_type_DO_code, ColorPickerDialog.PINK_100);

                // Both shift starts are today's date at a fixed hour: 08:00 for the day shift and,
                // after the same Calendar is moved on, 20:00 for the night shift.
                Calendar startTime = Utils.truncateToDay(new GregorianCalendar());
                startTime.set(Calendar.HOUR_OF_DAY, 8);
                // The millis are read before the hour is changed for the night shift, so the two
                // rows get different starts even though they share one Calendar.
                addShiftType(R.string.shift_type_day, 540, timeTypeId, startTime.getTimeInMillis());
                startTime.set(Calendar.HOUR_OF_DAY, 20);
                addShiftType(R.string.shift_type_night, 480, timeTypeNightId, startTime.getTimeInMillis());
                addMUnit(R.string.m_unit_mi, App.getInstance().getString(R.string.m_unit_mi_code));
                addMUnit(R.string.m_unit_km, App.getInstance().getString(R.string.m_unit_km_code));
                addMUnit(R.string.m_unit_pc, App.getInstance().getString(R.string.m_unit_pc_code));
                addMUnit(R.string.m_unit_h, App.getInstance().getString(R.string.m_unit_h_code));
                return null;
            }
        }

        // Calling doInBackground directly instead of execute means every default row exists by the
        // time seedDefaults returns.
        new SeedTask().doInBackground();
    }

}
