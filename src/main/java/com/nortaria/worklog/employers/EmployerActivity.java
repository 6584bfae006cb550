/*
 * Screen that creates or edits one employer and hands the result back to its caller instead of
 * saving it. onCreate reads the id, name, photo and three flags from the launching intent; an id
 * of 0 means a new employer. A photo picked from the gallery or a contact is written to a file in
 * the background, and that path is kept in the state bundle. Save returns the name, photo path, id
 * and flags as RESULT_OK extras. The state bundle is stored and restored under "activityData", so
 * the picked photo survives recreation.
 */
package com.nortaria.worklog.employers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;

import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.RoundImageView;
import com.nortaria.worklog.nortaria.Utils;

import java.io.FileNotFoundException;
import java.util.Date;

public class EmployerActivity extends AppCompatActivity {

    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void focusInput(View view) {

        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A name of only spaces counts as empty. On failure the field shows the error and takes focus;
     * on success the error is cleared.
     */
    private boolean validateName() {
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextInputLayout inputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_name);

        if (nameEdit.getText().toString().trim().isEmpty()) {
            inputLayoutName.setError(getString(R.string.err_msg_name));
            focusInput(nameEdit);
            return false;
        } else {
            inputLayoutName.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Holds "recordId" and "photoUri". Created in onCreate and replaced wholesale on restore, so
     * it must exist before loadPhoto or a finished SaveImageTask reads it.
     */
    Bundle state;

    /**
     * Shows the stored photo on the photo button. With no stored URI, or when decoding gives null
     * or throws, the button keeps its current image, and errors are only logged.
     */
    void loadPhoto()
    {
        Uri uri = Utils.parseUri(state.getString("photoUri"));
        if(uri != null && uri != Uri.EMPTY) {
            try {

                // Only the URI's path part is decoded, so the stored value must name a local file
                // path.
                Bitmap bm = Utils.loadBitmap(uri.getPath());
                if (bm != null) {
                    RoundImageView photoButton = (RoundImageView) findViewById(R.id.photo_button);
                    photoButton.setImageBitmap(bm);
                }
            } catch (Exception e) {
                Utils.logError("EmployerActivity.SetButtonImage2", e);
            }
        }
    }

    /**
     * Writes a bitmap to a file off the main thread, then records its path and displays it. Only
     * the first bundle is read, using the keys "bitmapImage", "dir" and "fileName".
     */
    class SaveImageTask extends AsyncTask<Bundle, String, String> {

        protected String saveImage(Bundle... images) {

            Bitmap bitmap = images[0].getParcelable("bitmapImage");
            String appDirectory = images[0].getString("dir");
            String resultFileFullPath = Utils.saveBitmap(bitmap, appDirectory, images[0].getString("fileName"));

            return resultFileFullPath;
        }

        @Override
        protected String doInBackground(Bundle... images) {
            return saveImage(images);
        }

        /**
         * Runs on the main thread and overwrites any previous photo path, so the last finished
         * save wins if several were started.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            state.putString("photoUri", result);
            loadPhoto();
        }
    }

    /**
     * Request code 1 handles the image picked in selectPhoto; request code 2 handles a contact
     * URI. Results other than RESULT_OK are ignored, but super is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Bundle extras = imageReturnedIntent.getExtras();
                // The picker may return the cropped bitmap inline under "data", as selectPhoto
                // asks with return-data, or only a URI to decode. Both paths feed the same save
                // task.
                if (extras != null && extras.getParcelable("data") != null) {
                    //getting bitmap object from extras
                    Bitmap bm = extras.getParcelable("data");
                    Date currentDate = new Date();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmapImage", bm);
                    bundle.putString("dir", "Images");
                    // The file is named after the current time in milliseconds, so a time of 1234
                    // gives "1234.jpg" inside "Images".
                    bundle.putString("fileName", Long.toString(currentDate.getTime()) + ".jpg");
                    new SaveImageTask().execute(bundle);

                } else {
                    //getting uri
                    Uri uri = imageReturnedIntent.getData();
                    try {

                        // A URI that cannot be opened is logged, and the photo stays unchanged.
                        Bitmap bm = Utils.decodeUri(uri);
                        Date currentDate = new Date();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("bitmapImage", bm);
                        bundle.putString("dir", "Images");
                        bundle.putString("fileName", Long.toString(currentDate.getTime()) + ".jpg");
                        new SaveImageTask().execute(bundle);
                    } catch (FileNotFoundException e) {
                        Utils.logError("EmployerActivity.onActivityResult1",e);
                    }
                }

            } else if (requestCode == 2) {
                // Both column lookups throw when the column is absent; the catch below logs that
                // and leaves the form as it was.
                Uri uri = imageReturnedIntent.getData();
                Cursor cursor = null;
                try {
                    // read info
                    ContentResolver cr = this.getContentResolver();

                    cursor = cr.query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                        String name = cursor.getString(columnIndex);
                        EditText nameEdit = (EditText) findViewById(R.id.name_edit);

                        nameEdit.setText(name);
                        columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI);
                        String photoUri = cursor.getString(columnIndex);

                        // Contacts without a photo only fill in the name.
                        if (photoUri != null) {
                            Bitmap bm = Utils.decodeUri(Uri.parse(photoUri));
                            Date currentDate = new Date();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bitmapImage", bm);
                            bundle.putString("dir", "Images");
                            bundle.putString("fileName", Long.toString(currentDate.getTime()) + ".jpg");
                            new SaveImageTask().execute(bundle);
                        }
                    }
                } catch (Exception ex) {
                    Utils.logError("EmployerActivity.onActivityResult2", ex);
                } finally {
                    // The cursor is closed whether or not a row was read, also after an error.
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_employer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        Utils.setActivityTitleAndSubtitle(this, getString(R.string.employer), getString(R.string.new_item_fm));

        // A fresh bundle each time; onRestoreInstanceState runs after onCreate and replaces it
        // with the saved one on recreation.
        state = new Bundle();

        final Switch trackBreaks = (Switch) findViewById(R.id.track_breaks);
        final Switch trackOTHours = (Switch) findViewById(R.id.track_ot_hours);
        final Switch trackAmount = (Switch) findViewById(R.id.track_amount);

        final Intent intent = getIntent();

        // The id is kept so Save returns it unchanged; 0 marks a new employer.
        state.putLong("recordId", intent.getLongExtra("id", 0));
        if(intent.getLongExtra("id", 0) != 0) {
            Utils.setActivityTitleAndSubtitle(this, getString(R.string.employer), getString(R.string.editing_item));
            Handler hh = new Handler();
            // The name is set 100 ms later on the main thread, so any earlier text in the field is
            // overwritten by it. Only on a fresh start: after recreation the field keeps its
            // restored text.
            if (savedInstanceState == null) {
                hh.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       // extract data
                                       EditText nameEdit = (EditText) findViewById(R.id.name_edit);
                                       nameEdit.setText(intent.getStringExtra("name"));
                                   }
                               }
                        , 100);
            }
            // On recreation this intent photo is replaced by the restored state, so a photo picked
            // before rotation is kept.
            state.putString("photoUri", intent.getStringExtra("photoUri"));
            loadPhoto();

            // Missing extras fall back to the same defaults as a new employer: breaks and overtime
            // on, amount off.
            trackBreaks.setChecked(intent.getBooleanExtra("trackBreaks", true));
            trackOTHours.setChecked(intent.getBooleanExtra("trackOTHours", true));
            trackAmount.setChecked(intent.getBooleanExtra("trackAmount", false));
        } else
        {
            trackBreaks.setChecked(true);
            trackOTHours.setChecked(true);
            trackAmount.setChecked(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     * */
    @Override
        public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the item handled; other items go to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Closes without calling setResult, so the caller receives the default cancelled
                // result.
                finish();
            }
            return true;

            case R.id.action_save:
            {
                // An invalid name keeps the screen open with the error shown.
                if(!validateName())
                    return true;

                EditText nameEdit = (EditText) findViewById(R.id.name_edit);
                final Switch trackBreaks = (Switch) findViewById(R.id.track_breaks);
                final Switch trackOTHours = (Switch) findViewById(R.id.track_ot_hours);
                final Switch trackAmount = (Switch) findViewById(R.id.track_amount);

                Intent intent = getIntent();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("name", nameEdit.getText().toString());
                resultIntent.putExtra("photoUri", state.getString("photoUri"));
                // The returned photo path may be null when none was set or picked.
                resultIntent.putExtra("id", state.getLong("recordId"));
                resultIntent.putExtra("trackBreaks", trackBreaks.isChecked());
                resultIntent.putExtra("trackOTHours", trackOTHours.isChecked());
                resultIntent.putExtra("trackAmount", trackAmount.isChecked());

                // The caller gets the values only through this result intent.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state
        if(savedInstanceState != null && savedInstanceState.containsKey("activityData")) {
            state = savedInstanceState.getBundle("activityData");
            loadPhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole state bundle, including the record id and photo path, under one key.
        outState.putBundle("activityData", state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens an image picker on the internal media store, asking for a square 500x500 JPEG crop
     * returned inline; the answer arrives in onActivityResult with request code 1.
     */
    public void selectPhoto(View v)
    {
        Intent i2 = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        i2.setType("image/*");
        i2.putExtra("crop", "true");
        i2.putExtra("aspectX", 1);
        i2.putExtra("aspectY", 1);
        i2.putExtra("outputX", 500);
        i2.putExtra("outputY", 500);
        i2.putExtra("scale",true);
        i2.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        i2.putExtra("noFaceDetection", false);
        i2.putExtra("return-data", true);
        i2.putExtra("circleCrop", true);

        try
        {
            // Nothing happens when no installed app can handle the pick intent.
            if(i2.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(i2, 1);
            }
        } catch(Exception ex)
        {
            Utils.logError("EmployerActivity.selectPhoto",ex);
        }
    }
}
