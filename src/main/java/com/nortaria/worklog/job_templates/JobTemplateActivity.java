/*
 * Runs a form that creates or edits a job template made of an employer, a shift type, a project
 * and a comment. Each of the three selections opens PickActivity with its own request code, and
 * onActivityResult writes the returned id into formData and the returned name into the matching
 * field. formData holds the record id and the chosen ids. It survives recreation through
 * onSaveInstanceState and is also passed as the arguments of the ItemFragment placed below the
 * form. Saving checks that the three names are filled, then returns the ids and comment as the
 * result and finishes.
 */
package com.nortaria.worklog.job_templates;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortaria.worklog.R;
import com.nortaria.worklog.job_templates.items.ItemFragment;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.Utils;

public class JobTemplateActivity extends AppCompatActivity {
    /**
     * Holds the keys "id", "employerId", "shiftTypeId", "projectId" and, once onCreate runs,
     * "employerName"; it is replaced wholesale when state is restored.
     */
    Bundle formData;

    /**
     * Adds rather than replaces, so calling this twice would stack two fragments in the container;
     * onCreate calls it only on a fresh start. Any exception during the transaction is logged and
     * the fragment is not shown.
     */
    private void showFragment(Fragment fragment) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        } catch (Exception ex) {
            Utils.logError("JobTemplateActivity.insertFragment", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            EditText shiftTypeEdit = findViewById(R.id.shift_type_edit);
            EditText projectEdit = findViewById(R.id.project_edit);
            // Request 1 is the employer picker; the shift type and project are cleared, both in
            // the fields and in formData, because they are picked for a specific employer.
            if (requestCode == 1) {
                if (formData != null) {
                    formData.putLong("employerId", data.getLongExtra("id", 0));
                }
                ((EditText)findViewById(R.id.employer_edit)).setText(data.getStringExtra("name"));
                shiftTypeEdit.setText("");
                formData.putLong("shiftTypeId", 0);
                projectEdit.setText("");
                formData.putLong("projectId", 0);
            }
            else if (requestCode == 3) {
                if (formData != null) {
                    formData.putLong("shiftTypeId", data.getLongExtra("id", 0));
                }
                shiftTypeEdit.setText(data.getStringExtra("name"));
            }
            else if (requestCode == 4) {
                if (formData != null) {
                    formData.putLong("projectId", data.getLongExtra("id", 0));
                }
                projectEdit.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_template);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        Utils.setActivityTitleAndSubtitle(this, getString(R.string.job_template), getString(R.string.new_item));

        formData = new Bundle();

        // Each field's focus listener opens its picker as soon as the field gains focus, so values
        // come from PickActivity rather than from typing.
        final EditText employerEdit = findViewById(R.id.employer_edit);
        employerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == employerEdit && hasFocus) {
                    selectEmployer(null);
                }
            }
        });
        // Disabled fields cannot take focus, so this listener will not fire while the field stays
        // disabled.
        employerEdit.setEnabled(false);

        final EditText shiftTypeEdit = findViewById(R.id.shift_type_edit);
        shiftTypeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == shiftTypeEdit && hasFocus) {
                    selectShiftType(null);
                }
            }
        });

        final EditText projectEdit = findViewById(R.id.project_edit);
        projectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == projectEdit && hasFocus) {
                    selectProject(null);
                }
            }
        });


        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activityData")) {
                // The restored Bundle replaces the empty one created above, keeping the ids picked
                // before recreation.
                formData = savedInstanceState.getBundle("activityData");
            }
        } else {
            Intent intent = getIntent();
            formData.putLong("id", intent.getLongExtra("id", 0));
            // A non-zero id means an existing template is being edited, e.g. id 12 loads its shift
            // type, project and comment, while id 0 keeps the "new item" subtitle and copies only
            // the employer.
            if (intent.getLongExtra("id", 0) != 0) {
                Utils.setActivityTitleAndSubtitle(this, getString(R.string.job_template), getString(R.string.editing_item));
                formData.putLong("shiftTypeId", intent.getLongExtra("shiftTypeId", 0));
                shiftTypeEdit.setText(intent.getStringExtra("shiftTypeName"));
                formData.putLong("projectId", intent.getLongExtra("projectId", 0));
                projectEdit.setText(intent.getStringExtra("projectName"));
                // The comment is filled in with a short delay
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditText commentEdit = findViewById(R.id.comment_edit);
                        commentEdit.setText(intent.getStringExtra("comment"));
                    }
                }, 150);
            }
            // The employer is copied in both the new and edit cases.
            formData.putLong("employerId", intent.getLongExtra("employerId", 0));
            employerEdit.setText(intent.getStringExtra("employerName"));
        }

        NestedScrollView nsv = findViewById(R.id.nsv);
        nsv.setBackgroundColor(Utils.getCardBackgroundColor(this));

        Utils.tintIcon(this, (ImageView)findViewById(R.id.employer_arrow));
        Utils.tintIcon(this, (ImageView)findViewById(R.id.shift_type_arrow));
        Utils.tintIcon(this, (ImageView)findViewById(R.id.project_arrow));

        Fragment fragment = new ItemFragment();
        // The fragment reads the employer name from its arguments, so it is stored in formData
        // just before those arguments are set.
        formData.putString("employerName", employerEdit.getText().toString());
        fragment.setArguments(formData);
        // On recreation the system has already restored the fragment in the container, so only a
        // fresh start adds one.
        if (savedInstanceState == null) {
            showFragment(fragment);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Closing via the up button finishes without calling setResult, so the caller gets
            // RESULT_CANCELED and nothing is saved.
            finish();
            return true;
        }
        else if (id == R.id.action_save) {
            // Fields are checked in order (employer, shift type, project); the first empty one
            // shows a toast and returns true, so the form stays open.
            EditText employerEdit = findViewById(R.id.employer_edit);
            String employerName = employerEdit.getText().toString();
            if (employerName.isEmpty()) {
                Toast.makeText(this,
                        getString(R.string.fill_field) + " " + getResources().getString(R.string.employer),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            EditText shiftTypeEdit = findViewById(R.id.shift_type_edit);
            String shiftTypeName = shiftTypeEdit.getText().toString();
            if (shiftTypeName.isEmpty()) {
                Toast.makeText(this,
                        getString(R.string.fill_field) + " " + getResources().getString(R.string.shift_type),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            EditText projectEdit = findViewById(R.id.project_edit);
            String projectName = projectEdit.getText().toString();
            if (projectName.isEmpty()) {
                Toast.makeText(this,
                        getString(R.string.fill_field) + " " + getResources().getString(R.string.project),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            EditText commentEdit = findViewById(R.id.comment_edit);

            // The result carries only ids and the comment text; the caller must look up the names
            // from these ids.
            Intent intent = new Intent();
            intent.putExtra("id", formData.getLong("id"));
            intent.putExtra("employerId", formData.getLong("employerId"));
            intent.putExtra("shiftTypeId", formData.getLong("shiftTypeId"));
            intent.putExtra("projectId", formData.getLong("projectId"));
            intent.putExtra("comment", commentEdit.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores formData before calling super so the picked ids come back in onCreate after
        // recreation.
        outState.putBundle("activityData", formData);
        super.onSaveInstanceState(outState);
    }

    /**
     * The View parameter is not read; the focus listeners pass null.
     */
    public void selectEmployer(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            // If no activity resolves the intent, nothing is started and no error is shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Fragment type 0 with request code 1 selects an employer; the code must match the
                // branch in onActivityResult.
                intent.putExtra("fragment_type", 0);
                startActivityForResult(intent, 1);
            }
        }
        catch (Exception ex) {
            Utils.logError("JobTemplateActivity.selectEmployer", ex);
        }
    }

    public void selectProject(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 3);
                // The current employer id and name go with the request, so the picker knows which
                // employer the project is for.
                intent.putExtra("employerId", formData.getLong("employerId"));
                intent.putExtra("employerName", ((EditText)findViewById(R.id.employer_edit)).getText().toString());
                startActivityForResult(intent, 4);
            }
        }
        catch (Exception ex) {
            Utils.logError("JobTemplateActivity.selectProject", ex);
        }
    }

    public void selectShiftType(View view) {
        Intent intent = new Intent(this, PickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Fragment type 2 with request code 3 selects a shift type for the current
                // employer.
                intent.putExtra("fragment_type", 2);
                intent.putExtra("employerId", formData.getLong("employerId"));
                intent.putExtra("employerName", ((EditText)findViewById(R.id.employer_edit)).getText().toString());
                startActivityForResult(intent, 3);
            }
        }
        catch (Exception ex) {
            Utils.logError("JobTemplateActivity.selectShiftType", ex);
        }
    }
}
