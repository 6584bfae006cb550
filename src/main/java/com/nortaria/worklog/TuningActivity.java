/*
 * Edits a settings bundle passed in under the "tuning" extra and returns it as the result when the
 * user saves. The employer, project and shift type fields open PickActivity when focused, with
 * request codes 1, 2 and 3. The chosen ids go into the bundle at once, while the names are only
 * shown in the text fields and copied into the bundle on save. The int under "kind" decides which
 * fields and checkboxes are visible. The bundle is also saved and restored across recreation, so
 * picks survive a rotation.
 */
package com.nortaria.worklog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.Utils;

public class TuningActivity extends AppCompatActivity {

    /**
     * Holds the incoming bundle itself, so every edit writes into that object; null until
     * onCreate.
     */
    BundleFilter filter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            EditText etEmployer = (EditText) findViewById(R.id.employer_edit);
            EditText etProject = (EditText) findViewById(R.id.project_edit);
            EditText etShiftType = (EditText) findViewById(R.id.shift_type_edit);
            if (requestCode == 1) {
                // A missing "id" extra stores 0, the same value the clear buttons use for "none".
                filter.putLong("employerId", data.getLongExtra("id", 0));
                // The employer's track flags and path are kept with its id; on save they are
                // overwritten if no employer is chosen.
                filter.putBoolean("trackBreaks", data.getBooleanExtra("trackBreaks", false));
                filter.putBoolean("trackOTHours", data.getBooleanExtra("trackOTHours", false));
                filter.putString("path", data.getStringExtra("path"));
                etEmployer.setText(data.getStringExtra("name"));
            } else if (requestCode == 2) {
                filter.putLong("projectId", data.getLongExtra("id", 0));
                etProject.setText(data.getStringExtra("name"));
            } else if (requestCode == 3) {
                filter.putLong("shiftTypeId", data.getLongExtra("id", 0));
                etShiftType.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuning);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        Intent intent = getIntent();
        filter = new BundleFilter();
        // Expects the caller to pass a "tuning" bundle; every later read and write goes through
        // it.
        filter.setBundle(intent.getBundleExtra("tuning"));

        // The toolbar title is blanked; the "settings" label and the bundle's title are shown on
        // two lines in tune_details instead.
        setTitle("");
        String name = filter.getString("title");
        TextView tuneDetails = (TextView) findViewById(R.id.tune_details);
        tuneDetails.setText(getString(R.string.settings) + System.getProperty("line.separator") + name);

        final EditText etEmployer = (EditText) findViewById(R.id.employer_edit);
        // Gaining focus opens the picker at once, so the field acts as a picker button rather than
        // free text; null is passed because the select methods ignore their View.
        etEmployer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == etEmployer && hasFocus) {
                    selectEmployer(null);
                }
            }
        });
        etEmployer.setText(filter.getString("employerName"));
        final EditText etProject = (EditText) findViewById(R.id.project_edit);
        etProject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == etProject && hasFocus) {
                    selectProject(null);
                }
            }
        });
        etProject.setText(filter.getString("projectName"));
        final EditText etShiftType = (EditText) findViewById(R.id.shift_type_edit);
        etShiftType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == etShiftType && hasFocus) {
                    selectShiftType(null);
                }
            }
        });
        etShiftType.setText(filter.getString("shiftTypeName"));
        ImageView btnClearEmployer = (ImageView) findViewById(R.id.employer_delete);
        btnClearEmployer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing stores id 0, which the save handler treats as "no employer" and uses to
                // reset the track flags and path.
                filter.putLong("employerId", 0);
                etEmployer.setText("");
            }
        });
        ImageView btnClearProject = (ImageView) findViewById(R.id.project_delete);
        btnClearProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.putLong("projectId", 0);
                etProject.setText("");
            }
        });
        ImageView btnClearShiftType = (ImageView) findViewById(R.id.shift_type_delete);
        btnClearShiftType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.putLong("shiftTypeId", 0);
                etShiftType.setText("");
            }
        });

        // stored values: 20 = shown, 10 = hidden
        int showCommentsField = filter.getInt("showComments");
        CheckBox showComments = (CheckBox) findViewById(R.id.show_comments);
        // A zero or absent showComments hides the checkbox; otherwise it is checked only when the
        // stored value is exactly 20, so 10, 0 or any other value leaves it unchecked.
        if (showCommentsField == 0) {
            showComments.setVisibility(View.GONE);
        } else {
            boolean showCommentsValue = filter.getInt("showCommentsValue") == 20;
            showComments.setChecked(showCommentsValue);
        }
        int showItemsField = filter.getInt("showItems");
        CheckBox showItems = (CheckBox) findViewById(R.id.show_items);
        if (showItemsField == 0) {
            showItems.setVisibility(View.GONE);
        } else {
            boolean showItemsValue = filter.getInt("showItemsValue") == 20;
            showItems.setChecked(showItemsValue);
        }

        Utils.tintIcon(this, (ImageView) findViewById(R.id.employer_arrow));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.employer_delete));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.project_arrow));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.project_delete));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.shift_type_arrow));
        Utils.tintIcon(this, (ImageView) findViewById(R.id.shift_type_delete));

        // The final visibility depends only on kind, replacing the choices made above. Kind 0
        // shows project and comments; kind 1 shows shift type and comments; any other kind hides
        // both pickers and comments, and kind 3 then shows items. A missing kind reads as 0.
        FrameLayout flProject = (FrameLayout) findViewById(R.id.fl_project);
        FrameLayout flShiftType = (FrameLayout) findViewById(R.id.fl_shift_type);
        flProject.setVisibility(View.GONE);
        flShiftType.setVisibility(View.GONE);
        showComments.setVisibility(View.VISIBLE);
        showItems.setVisibility(View.GONE);
        if (filter.getInt("kind") == 0) {
            flProject.setVisibility(View.VISIBLE);
        } else if (filter.getInt("kind") == 1) {
            flShiftType.setVisibility(View.VISIBLE);
        } else {
            showComments.setVisibility(View.GONE);
        }
        if (filter.getInt("kind") == 3) {
            showItems.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;

        int id = item.getItemId();
        // The home (clear) icon finishes without a result, so the caller receives RESULT_CANCELED
        // and its bundle is left as it was.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else if (id == R.id.action_save) {
            EditText etEmployer = (EditText) findViewById(R.id.employer_edit);
            EditText etProject = (EditText) findViewById(R.id.project_edit);
            EditText etShiftType = (EditText) findViewById(R.id.shift_type_edit);
            // The names are taken from the text fields only now, so the shown text and the stored
            // names match at save time.
            filter.putString("employerName", etEmployer.getText().toString());
            filter.putString("projectName", etProject.getText().toString());
            filter.putString("shiftTypeName", etShiftType.getText().toString());

            CheckBox cbShowComments = (CheckBox) findViewById(R.id.show_comments);
            // Only visible checkboxes write values, 20 checked or 10 unchecked, so a hidden option
            // keeps whatever value came in.
            if (cbShowComments.getVisibility() == View.VISIBLE) {
                filter.putInt("showCommentsValue", cbShowComments.isChecked() ? 20 : 10);
            }
            CheckBox cbShowItems = (CheckBox) findViewById(R.id.show_items);
            if (cbShowItems.getVisibility() == View.VISIBLE) {
                filter.putInt("showItemsValue", cbShowItems.isChecked() ? 20 : 10);
            }

            // With no employer chosen, both track flags are forced true and the path is emptied,
            // overriding anything a previous pick stored.
            if (filter.getLong("employerId") == 0) {
                filter.putBoolean("trackBreaks", true);
                filter.putBoolean("trackOTHours", true);
                filter.putString("path", "");
            }
            Intent resultIntent = new Intent();
            // The same bundle goes back, so incoming keys this screen never touches pass through
            // unchanged.
            resultIntent.putExtra("tuning", filter.getBundle());
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (savedInstanceState.containsKey("tuning")) {
            // This runs after onCreate, so the saved bundle replaces the one read from the intent
            // and picks made before recreation are kept.
            filter.setBundle(savedInstanceState.getBundle("tuning"));
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("tuning", filter.getBundle());

        super.onSaveInstanceState(outState);
    }

    /**
     * Request code 1 and fragment_type 0 choose the employer list; if no activity resolves,
     * nothing starts, and failures are logged rather than thrown.
     */
    public void selectEmployer(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 0);
                startActivityForResult(intent, 1);
            }
        } catch (Exception ex) {
            Utils.logError("TuningActivity.selectEmployer", ex);
        }
    }

    /**
     * Same flow as selectEmployer, with fragment_type 3 for projects and request code 2.
     */
    public void selectProject(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 3);
                startActivityForResult(intent, 2);
            }
        } catch (Exception ex) {
            Utils.logError("TuningActivity.selectProject", ex);
        }
    }

    /**
     * Same flow as selectEmployer, with fragment_type 2 for shift types and request code 3.
     */
    public void selectShiftType(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 2);
                startActivityForResult(intent, 3);
            }
        } catch (Exception ex) {
            Utils.logError("TuningActivity.selectShiftType", ex);
        }
    }
}
