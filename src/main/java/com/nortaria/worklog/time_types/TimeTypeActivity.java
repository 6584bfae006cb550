/*
 * Editor screen for one time type, used both to create and to edit one. A nonzero "id" extra
 * switches it to edit mode and fills the name, code and color from the start intent. Saving checks
 * the name, then returns the name, code, color and id as a RESULT_OK intent. activityData carries
 * the id for the whole session and, across recreation, the chosen color, which onSaveInstanceState
 * writes and onRestoreInstanceState reads back.
 */
package com.nortaria.worklog.time_types;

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
import com.nortaria.worklog.nortaria.ColorImageButton;
import com.nortaria.worklog.nortaria.Utils;

public class TimeTypeActivity extends AppCompatActivity {

    /**
     * Holds "id" from the start intent, plus "color" once state is saved. After recreation it is
     * replaced by the restored bundle.
     */
    Bundle activityData;

    /**
     * The keyboard mode is changed only if the view actually took focus.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Trimming makes a whitespace-only name fail: "  " trims to empty, so the field shows the
     * error and gets focus with the keyboard. A valid name clears any earlier error.
     */
    private boolean validateName() {
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextInputLayout inputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_name);

        if (nameEdit.getText().toString().trim().isEmpty()) {
            inputLayoutName.setError(getString(R.string.err_msg_name));
            focusAndShowKeyboard(nameEdit);
            return false;
        } else {
            inputLayoutName.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_type);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The Up button shows a clear icon, and pressing it finishes without setting a result.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        // The subtitle starts as new item and is replaced below when an id is given.
        Utils.setActivityTitleAndSubtitle(this, getString(R.string.time_type), getString(R.string.new_item));

        activityData = new Bundle();
        final Intent intent = getIntent();
        // A missing id reads as 0, which means a new time type.
        activityData.putLong("id", intent.getLongExtra("id", 0));
        if (intent.getLongExtra("id", 0) != 0) {
            Utils.setActivityTitleAndSubtitle(this, getString(R.string.time_type), getString(R.string.editing_item));
            Handler handler = new Handler();
            // Name and code are filled 100 ms later, only when editing an existing item and only
            // on a fresh start: after recreation they keep their restored text.
            if (savedInstanceState == null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditText name = (EditText) findViewById(R.id.name_edit);
                        name.setText(intent.getStringExtra("name"));
                        EditText code = (EditText) findViewById(R.id.code_edit);
                        code.setText(intent.getStringExtra("code"));
                    }
                }, 100);
            }

            ColorImageButton colorBtn = (ColorImageButton) findViewById(R.id.colorButton);
            // In edit mode the color is set on every creation, even after recreation.
            // onRestoreInstanceState runs after onCreate and then sets the saved color over this
            // one.
            colorBtn.setColor(intent.getIntExtra("color", 0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialog_menu, menu);
        // Adds the dialog menu, which holds the save action.
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            if (!validateName()) {
                // An invalid name keeps the screen open; returning true marks the menu item as
                // handled.
                return true;
            }
            EditText name = (EditText) findViewById(R.id.name_edit);
            EditText code = (EditText) findViewById(R.id.code_edit);
            ColorImageButton colorButton = (ColorImageButton) findViewById(R.id.colorButton);

            Intent intent = new Intent();
            intent.putExtra("name", name.getText().toString());
            intent.putExtra("code", code.getText().toString());
            intent.putExtra("color", colorButton.getBtnColor());
            // 0 for a new item, otherwise the id from the start intent, kept through recreation by
            // activityData.
            intent.putExtra("id", activityData.getLong("id"));
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The bundle is found only when this class saved it. A missing "color" key gives 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            activityData = savedInstanceState.getBundle("activityData");
            if (activityData != null) {
                ColorImageButton colorBtn = (ColorImageButton) findViewById(R.id.colorButton);
                colorBtn.setColor(activityData.getInt("color", 0));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ColorImageButton colorBtn = (ColorImageButton) findViewById(R.id.colorButton);
        // The color is held only by the button, so it is copied into activityData to survive
        // recreation.
        activityData.putInt("color", colorBtn.getBtnColor());
        outState.putBundle("activityData", activityData);
        super.onSaveInstanceState(outState);
    }
}
