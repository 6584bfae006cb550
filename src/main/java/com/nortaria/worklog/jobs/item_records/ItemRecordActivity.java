/*
 * A form for creating or editing one item record. onCreate copies the intent extras into the
 * formState bundle, and a nonzero _id switches the form to edit mode and fills the duration,
 * comment, qty and item fields. Picking an item through PickActivity with request code 1 writes
 * the new item id and unit settings into formState and refreshes which inputs are visible. Saving
 * returns _id, itemId, the duration in total minutes, qty and the comment as the result. formState
 * is saved and restored across recreation so that picked values survive.
 */
package com.nortaria.worklog.jobs.item_records;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.worklog.R;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.nortaria.PositionListener;
import com.nortaria.worklog.nortaria.Utils;

public class ItemRecordActivity extends AppCompatActivity implements PositionListener{

    /**
     * Holds _id, itemId, the unit id and code, the sDuration and sPcwork flags, and qty. It is
     * created in onCreate and saved whole under "activityData".
     */
    Bundle formState;

    @Override
    public void onFieldChanged(int pos) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied; a cancelled pick leaves the form as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (formState != null) {
                        // Missing extras fall back to 0 for the ids, true for sDuration and false
                        // for sPcwork, so a pick without flags shows the duration row and hides
                        // the quantity row.
                        formState.putLong("itemId", data.getLongExtra("id", 0));
                        formState.putLong("mUnitId", data.getLongExtra("mUnitId", 0));
                        formState.putString("mUnitCode", data.getStringExtra("mUnitCode"));
                        formState.putBoolean("sDuration", data.getBooleanExtra("sDuration", true));
                        formState.putBoolean("sPcwork", data.getBooleanExtra("sPcwork", false));
                    }
                    EditText itemEdit = (EditText) findViewById(R.id.item_edit);
                    itemEdit.setText(data.getStringExtra("name"));

                    updateUnitViews();
                break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_record);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar exists because setSupportActionBar has just been called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //replaces icon
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        // Tint the toolbar with the primary colour
        toolbar.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));

        // The subtitle is set again below once new or edit mode is known.
        Utils.setActivityTitleAndSubtitle(this, getString(R.string.item), getString(R.string.new_item));

        final EditText hourEdit = (EditText) findViewById(R.id.hour_edit);
        final EditText minEdit = (EditText) findViewById(R.id.min_edit);
        final EditText qtyEdit = (EditText) findViewById(R.id.qty_edit);
        final EditText commentEdit = (EditText) findViewById(R.id.comment_edit);

        formState = new Bundle();
        final EditText itemEdit = (EditText) findViewById(R.id.item_edit);
        // Opens the picker whenever the item field gains focus; the listener is attached only to
        // itemEdit, so v is always that field.
        itemEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(v == itemEdit && hasFocus){
                    selectItem(null);
                }
            }
        });

        Intent intent = getIntent();
        // An _id of 0 means a new record; the value is returned unchanged on save.
        formState.putLong("_id", intent.getLongExtra("_id", 0));

        if (intent.getLongExtra("_id", 0) != 0) {
            long duration = intent.getLongExtra("duration", 0);
            long hours = duration/60;
            // Example: a duration of 135 gives 2 hours and 15 minutes; a duration of 60 gives 1
            // hour and leaves the minute field empty, since zero parts are not written.
            long minutes = duration%60;
            if (hours > 0) {
                hourEdit.setText(Long.toString(hours));
            }
            if (minutes >0) {
                minEdit.setText(Long.toString(minutes));
            }

            // Set the comment after a short delay, on a fresh start only: after recreation the
            // field already holds the user's restored text.
            if (savedInstanceState == null) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        commentEdit.setText(intent.getStringExtra("comment"));
                    }
                }, 100);
            }

            // qty is read only in edit mode. In new mode the bundle has no "qty", so getFloat
            // yields 0 for the decimal field.
            formState.putFloat("qty", intent.getFloatExtra("qty", 0));

            formState.putLong("itemId", intent.getLongExtra("itemId", 0));
            itemEdit.setText(intent.getStringExtra("itemName"));

            Utils.setActivityTitleAndSubtitle(this, getString(R.string.item), getString(R.string.editing_item));

        }
        else {
            Utils.setActivityTitleAndSubtitle(this, getString(R.string.item), getString(R.string.new_item));
            formState.putLong("itemId", intent.getLongExtra("itemId", 0));
            itemEdit.setText(intent.getStringExtra("itemName"));
        }

        // The unit settings and visibility flags come from the intent in both modes.
        formState.putLong("mUnitId", intent.getLongExtra("mUnitId", 0));
        formState.putString("mUnitCode", intent.getStringExtra("mUnitCode"));

        formState.putBoolean("sDuration", intent.getBooleanExtra("sDuration", true));
        formState.putBoolean("sPcwork", intent.getBooleanExtra("sPcwork", false));

        // This first pass uses the intent's flags; onRestoreInstanceState runs it again with the
        // saved ones.
        updateUnitViews();

        Utils.bindDecimalField(qtyEdit, formState.getFloat("qty"), formState, "qty", this);

        ImageView arrow = (ImageView) findViewById(R.id.item_arrow);

        Utils.tintIcon(this, arrow);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The home button finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean isHandled;

        if (itemId == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)

            isHandled = true;
        } else if (itemId == R.id.action_save) {
            EditText itemEdit = (EditText) findViewById(R.id.item_edit);

            // Only the item text is checked; the hour, minute and comment fields may be empty.
            if (itemEdit.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_field) + " " + getResources().getString(R.string.item), Toast.LENGTH_SHORT).show();

                isHandled = true;
            }
            else {
                EditText hourEdit = (EditText) findViewById(R.id.hour_edit);
                EditText minEdit = (EditText) findViewById(R.id.min_edit);

                EditText commentEdit = (EditText) findViewById(R.id.comment_edit);

                long hours = 0;
                long minutes = 0;

                // One try covers both parses: if the hour field holds "x", the parse throws before
                // the minutes are read, so both stay 0. If the hours are "2" and the minutes are
                // "x", hours stay 2 and the duration becomes 120.
                try {
                    if (!hourEdit.getText().toString().trim().isEmpty()) {
                        hours = Long.parseLong(hourEdit.getText().toString().trim());
                    }
                    if (!minEdit.getText().toString().trim().isEmpty()) {
                        minutes = Long.parseLong(minEdit.getText().toString().trim());
                    }
                }
                catch (Exception e){
                    // values that fail to parse stay zero
                }

                Intent data = new Intent();
                data.putExtra("_id", formState.getLong("_id"));
                data.putExtra("itemId", formState.getLong("itemId"));
                // Minutes are not capped, so 1 hour and 90 minutes gives 60 + 90 = 150.
                data.putExtra("duration", minutes+hours*60);
                data.putExtra("qty", formState.getFloat("qty"));
                data.putExtra("comment", commentEdit.getText().toString());

                // The result must be set before finish for the caller to receive it.
                setResult(RESULT_OK, data);

                finish();

                isHandled = true;
            }
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate and copies the saved values into formState, so the values picked
        // before recreation win over the intent, while the qty field keeps writing to the bundle
        // that is saved. The unit views then follow the restored item settings.
        if (savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            formState.putAll(savedInstanceState.getBundle("activityData"));
            updateUnitViews();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the formState bundle itself, including the qty written by the decimal field, and
        // does so before the superclass saves.
        outState.putBundle("activityData", formState);

        super.onSaveInstanceState(outState);
    }

    // Button handlers

    public void selectItem(final View view) {
        // Pick an item for this record

        Intent intent = new Intent(ItemRecordActivity.this, PickActivity.class);

        // Starts PickActivity only when something resolves the intent. Request code 1 matches the
        // case handled in onActivityResult.
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra("fragment_type", 4);
                startActivityForResult(intent, 1);
            }
        }
        catch(Exception e) {
            Utils.logError("ItemRecordActivity.selectItem", e);
        }
    }

    /**
     * Both rows are hidden first and then shown by flag, so with both flags false neither row
     * appears. If formState is null, both rows stay hidden and the unit label keeps its text.
     */
    private void updateUnitViews() {
        TextView mUnitLabel = (TextView) findViewById(R.id.m_unit);

        RelativeLayout layout_duration = (RelativeLayout) findViewById(R.id.rl_duration);
        RelativeLayout layout_qty = (RelativeLayout) findViewById(R.id.rl_qty);

        layout_duration.setVisibility(View.GONE);
        layout_qty.setVisibility(View.GONE);

        if(formState != null ) {
            mUnitLabel.setText(formState.getString("mUnitCode"));

            if (formState.getBoolean("sDuration")) {
                layout_duration.setVisibility(View.VISIBLE);
            }

            if (formState.getBoolean("sPcwork")) {
                layout_qty.setVisibility(View.VISIBLE);
            }

        }
    }
}
