/*
 * Form for adding or editing an item: a name, two switches and a unit spinner filled from
 * MUnitTable. An id extra other than 0 selects edit mode and preloads the fields from extras;
 * saving validates the name and returns every value as result extras with RESULT_OK. The record id
 * and the chosen unit id are kept in stateBundle, which is saved under "activityData" and replaces
 * the fresh bundle on restore, so both survive recreation. The spinner is visible only while the
 * pc-work switch is on.
 */
package com.nortaria.worklog.items;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.nortaria.worklog.R;
import com.nortaria.worklog.database.MUnitTable;
import com.nortaria.worklog.munits.MUnit;
import com.nortaria.worklog.nortaria.Utils;

import java.util.ArrayList;
import java.util.List;

public class ItemActivity extends AppCompatActivity {
    /**
     * Holds "recordId" and "m_unit_id", the two values that are not read back from views on save.
     */
    Bundle stateBundle;
    /**
     * Spinner positions match indexes in this list, because the codes are added in list order.
     */
    private List<MUnit> units;

    private void requestFocusAndShowKeyboard (View view) {
        // The keyboard is forced visible only when the view actually takes focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Walks the list to the given index and returns that unit's id; for ids 5, 8, 9 position 2
     * gives 9. A position past the end yields the last id, an empty list 0, and a null list
     * returns 0 without storing anything.
     */
    private long storeSelectedUnitId(int position) {
        long unitId = 0;
        if (this.units != null) {
            int i = 0;
            for(MUnit row : this.units) {
                unitId = row.getId();
                if (i == position) break;
                i++;
            }
            stateBundle.putLong("m_unit_id", unitId);
        }
        return unitId;
    }

    private void updateUnitVisibility() {
        Switch s_pcwork = findViewById(R.id.sPcWork);
        Spinner sp = findViewById(R.id.m_unit_spinner);
        if (s_pcwork.isChecked()) {
            sp.setVisibility(View.VISIBLE);
        } else {
            sp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // display the home icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // set the up icon.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        // set toolbar title
        Utils.setActivityTitleAndSubtitle(this,
                getString(R.string.item), getString(R.string.new_item));
        // Created before any listener can write to it; onRestoreInstanceState may later swap it
        // for the saved bundle.
        stateBundle = new Bundle();
        final Switch s_duration = findViewById(R.id.sDuration);
        final Switch s_pcwork = findViewById(R.id.sPcWork);
        final Spinner sp = findViewById(R.id.m_unit_spinner);
        final List<String> spinnerArray =  new ArrayList<>();
        MUnitTable mt = new MUnitTable();
        units = mt.getAllRecords(null);
        if (units != null) {
            for(MUnit row : units) {
                spinnerArray.add(row.getCode());
            }
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
                R.layout.nortaria_spinner_item_normal, spinnerArray);
        // Support night mode
        if (Utils.isNightMode(this)) {
            ArrayAdapter<String> spinnerArrayAdapterWhite =
            new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
                    R.layout.nortaria_spinner_item_normal_white, spinnerArray);
            sp.setAdapter(spinnerArrayAdapterWhite);
        } else {
            sp.setAdapter(spinnerArrayAdapter);
        }
        // Get params
        final Intent intent = getIntent();
        // A missing id stays 0, which means add mode here and is echoed back on save.
        stateBundle.putLong("recordId", intent.getLongExtra("id", 0));
        if (intent.getLongExtra("id", 0) != 0) {
            // Edit mode
            Utils.setActivityTitleAndSubtitle(this,
                    getString(R.string.item), getString(R.string.editing_item));
            // set the value
            Handler handler = new Handler();
            // The name is filled in 100 ms later through a Handler on the main thread, not at
            // once. Only on a fresh start: after recreation the field keeps the restored edit.
            if (savedInstanceState == null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        EditText t_name = findViewById(
                                R.id.name_edit);
                        t_name.setText(intent.getStringExtra("name"));
                    }
                }, 100);
            }
            // In edit mode missing switch extras default to off, whereas add mode defaults the
            // duration switch to on.
            s_duration.setChecked(intent.getBooleanExtra("s_duration", false));
            s_pcwork.setChecked(intent.getBooleanExtra("s_pcwork", false));
            stateBundle.putLong("m_unit_id", intent.getLongExtra("m_unit_id", 0));
            // init units
            if ((stateBundle.getLong("m_unit_id") > 0) &&  (units != null)) {
                int i = 0;
                for (MUnit row : units) {
                    if (row.getId() == stateBundle.getLong("m_unit_id")) break;
                    i++;
                }
                if ((units.size() > 0) && (i < units.size())) {
                    sp.setSelection(i);
                }
            }
        } else {
            // Add mode
            s_duration.setChecked(intent.getBooleanExtra("s_duration", true));
            s_pcwork.setChecked(intent.getBooleanExtra("s_pcwork", false));
        }
        // Every selection, including the one the spinner reports for its starting position,
        // overwrites m_unit_id, so add mode also stores the first unit's id.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v,
                                       int pos, long id) {
                stateBundle.putLong("m_unit_id", storeSelectedUnitId(pos));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        s_pcwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean b) {
                updateUnitVisibility();
            }
        });
        // Applies the switch state set above, since setChecked ran before the change listener was
        // attached.
        updateUnitVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    private boolean validateName() {
        boolean result = true;
        EditText t_field = findViewById(R.id.name_edit);
        TextInputLayout til_field = findViewById(R.id.input_layout_name);
        // Trimming makes a whitespace-only name fail; the error is shown and the field takes
        // focus.
        if (t_field.getText().toString().trim().isEmpty()) {
            til_field.setError(getString(R.string.err_msg_name));
            result = false;
            requestFocusAndShowKeyboard(t_field);
        } else {
            til_field.setErrorEnabled(false);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Closing without setResult leaves the caller with RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save) {
            // An invalid name consumes the click and keeps the form open.
            if (!validateName()) {
                return result;
            }
            EditText t_name = findViewById(R.id.name_edit);
            Switch s_duration = findViewById(R.id.sDuration);
            Switch s_pcwork = findViewById(R.id.sPcWork);
            Intent i = new Intent();
            i.putExtra("name", t_name.getText().toString());
            i.putExtra("id", stateBundle.getLong("recordId"));
            i.putExtra("s_duration", s_duration.isChecked());
            i.putExtra("s_pcwork", s_pcwork.isChecked());
            // The unit id is returned even when pc-work is off and the spinner hidden; these keys
            // match the extras onCreate reads for editing.
            i.putExtra("m_unit_id", stateBundle.getLong("m_unit_id"));
            setResult(Activity.RESULT_OK, i);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                // Runs after onCreate, so the saved bundle replaces the one onCreate filled from
                // the intent.
                stateBundle = savedInstanceState.getBundle("activityData");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the bundle is part of the saved state.
        outState.putBundle("activityData", stateBundle);
        super.onSaveInstanceState(outState);
    }
}
