/*
 * Form for creating or editing a measure unit's name and code. The starting intent's "id" decides
 * the mode: 0 means a new unit, anything else means editing, with the fields filled from "name"
 * and "code". The id is kept in extras, which is saved and restored across recreation. Save checks
 * that neither field is blank, then returns name, code and id with RESULT_OK; Home closes without
 * setting a result.
 */
package com.nortaria.worklog.munits;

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
import android.widget.EditText;

import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Utils;

public class MUnitActivity extends AppCompatActivity {

    /**
     * Holds only "recordId", the id being edited (0 for a new unit); onRestoreInstanceState
     * replaces it with the saved copy.
     */
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_munit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        // The subtitle starts as the new-item text and is switched to the editing text below when
        // an id was given.
        Utils.setActivityTitleAndSubtitle(this, getString(R.string.m_unit), getString(R.string.new_item_fm));
        extras = new Bundle();

        final Intent intent = getIntent();
        // A missing id reads as 0, the same as creating a new unit.
        extras.putLong("recordId", intent.getLongExtra("id", 0));

        if (intent.getLongExtra("id", 0) != 0) {
            Utils.setActivityTitleAndSubtitle(this, getString(R.string.m_unit), getString(R.string.editing_item));
            // The fields are filled 100 ms later by the posted runnable, not directly in onCreate,
            // and only on a fresh start: after recreation they keep their restored text.
            if (savedInstanceState == null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EditText t = (EditText) findViewById(R.id.name_edit);
                        t.setText(intent.getStringExtra("name"));
                        t = (EditText) findViewById(R.id.code_edit);
                        t.setText(intent.getStringExtra("code"));
                    }
                }, 100);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        Intent intent;
        EditText t;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Name is checked first; if it is blank the code is not checked, so at most one error
        // shows per save attempt, and the form stays open.
        if (id == R.id.action_save) {
            if (!validateName()) {
                return true;
            }
            if (!validateCode()) {
                return true;
            }

            t = (EditText) findViewById(R.id.name_edit);
            EditText c = (EditText) findViewById(R.id.code_edit);

            intent = new Intent();
            intent.putExtra("name", t.getText().toString());
            // The id comes from extras, not from the current intent, so it is the one restored
            // after recreation.
            intent.putExtra("id", extras.getLong("recordId"));
            intent.putExtra("code", c.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean validateName() {
        EditText t = (EditText) findViewById(R.id.name_edit);
        TextInputLayout til = (TextInputLayout) findViewById(R.id.input_layout_name);

        // Whitespace-only text counts as empty. On success the error line is turned off, clearing
        // any message left from an earlier attempt.
        if (t.getText().toString().trim().isEmpty()) {
            til.setError(getString(R.string.err_msg_name));
            focusView(t);
            return false;
        } else {
            til.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateCode() {
        EditText t = (EditText) findViewById(R.id.code_edit);
        TextInputLayout til = (TextInputLayout) findViewById(R.id.input_layout_code);

        // Same rule as validateName, applied to the code field with its own error text.
        if (t.getText().toString().trim().isEmpty()) {
            til.setError(getString(R.string.err_msg_code));
            focusView(t);
            return false;
        } else {
            til.setErrorEnabled(false);
        }
        return true;
    }

    private void focusView(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restores the bundle saved by onSaveInstanceState, replacing the one onCreate just
        // rebuilt from the intent.
        if (savedState != null && savedState.containsKey("activityData")) {
            extras = savedState.getBundle("activityData");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before calling super so the bundle goes into the same saved state.
        outState.putBundle("activityData", extras);
        super.onSaveInstanceState(outState);
    }
}
