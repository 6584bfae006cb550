/*
 * Edits or creates a project through a name EditText and a ColorImageButton. An _id extra other
 * than 0 means editing, and then the name, color and subtitle come from the intent extras. The
 * save menu action checks that the trimmed name is not empty, then returns _id, name and color to
 * the caller with RESULT_OK. The extras bundle carries the id, and across recreation the chosen
 * color, through onSaveInstanceState and onRestoreInstanceState.
 */
package com.nortaria.worklog.projects;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.ColorImageButton;
import com.nortaria.worklog.nortaria.Utils;

public class ProjectAActivity extends android.support.v7.app.AppCompatActivity {

    Bundle extras;

    private void showKeyboard(View view) {
        // requestFocus returns whether focus was taken, and only then is the keyboard forced
        // visible.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A name that trims to empty, such as "   ", sets the layout error, raises the keyboard and
     * returns false. Any other text clears the error and returns true.
     */
    private boolean validateName() {
        boolean result = true;
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextInputLayout editLayout = (TextInputLayout) findViewById(R.id.input_layout_name);
        if (nameEdit.getText().toString().trim().isEmpty()) {
            editLayout.setError(getString(R.string.err_msg_name));
            result = false;
            showKeyboard(nameEdit);
        } else {
            editLayout.setErrorEnabled(false);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_a);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        extras = new Bundle();
        Intent intent = getIntent();
        // extras always holds _id, and it is 0 for a new project, so save returns 0 in that case.
        extras.putLong("_id", intent.getLongExtra("_id", 0));
        if (intent.getLongExtra("_id", 0) != 0) {
            final Intent fIntent = intent;
            // Runs on this thread's looper 100 ms after onCreate. It sets the name from the extra
            // only on a fresh start, so a recreated activity keeps the restored name.
            if (savedInstanceState == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
                        nameEdit.setText(fIntent.getStringExtra("projectName"));
                    }
                }, 100);
            }
            ColorImageButton colorButton = (ColorImageButton) findViewById(R.id.colorButton);
            // Color falls back to 0 when the extra is absent. For a new project the button keeps
            // the color it had from its layout.
            colorButton.setColor(intent.getIntExtra("color", 0));
            Utils.setActivityTitleAndSubtitle(this, getString(R.string.project), getString(R.string.editing_item));
        } else {
            Utils.setActivityTitleAndSubtitle(this, getString(R.string.project), getString(R.string.new_item));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // A failed check still returns true, so the menu event is consumed and the screen
            // stays open with the error.
            boolean validationPass = validateName();
            if (validationPass) {
                EditText eText = (EditText) findViewById(R.id.name_edit);
                ColorImageButton colorButton = (ColorImageButton) findViewById(R.id.colorButton);
                Intent intent = new Intent();
                // extras may have been replaced by the restored bundle, which still holds the same
                // _id because onSaveInstanceState saved this very bundle.
                intent.putExtra("_id", extras.getLong("_id"));
                // The name is returned untrimmed; trimming happened only for the check.
                intent.putExtra("name", eText.getText().toString());
                intent.putExtra("color", colorButton.getBtnColor());
                setResult(RESULT_OK, intent);
                finish();
                return true;
            } else {
                return true;
            }
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so the saved color overrides the one read
        // from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            extras = savedInstanceState.getBundle("activityData");
            if (extras != null) {
                ColorImageButton colorButton = (ColorImageButton) findViewById(R.id.colorButton);
                colorButton.setColor(extras.getInt("color", 0));
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ColorImageButton colorButton = (ColorImageButton) findViewById(R.id.colorButton);
        // Only the color is added here. The name is left to the EditText's own saved state, as the
        // comment in onCreate relies on.
        extras.putInt("color", colorButton.getBtnColor());
        outState.putBundle("activityData", extras);
        super.onSaveInstanceState(outState);
    }
}
