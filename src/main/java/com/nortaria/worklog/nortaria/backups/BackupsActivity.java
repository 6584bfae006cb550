/*
 * Lists database backups kept either on the SD card or in Dropbox; the store is chosen by a
 * toolbar spinner whose index is held in `filter` and in the "filterPlace" preference. Each
 * spinner choice restarts loader 0 with a bundle carrying "filterPlace"; BackupLoader reads it and
 * asks BackupManager for the matching list, and onLoadFinished sorts it newest first and hands it
 * to BackupAdapter. Swiping a row makes the adapter call onItemRemoved, which deletes the file;
 * tapping a row opens RestoreDialog, which calls restoreBackup. The floating button opens
 * NameDialog, whose result sets backupName and runs createBackup. Dropbox needs an access token,
 * read from shared preferences or picked up in onResume after authentication.
 */
package com.nortaria.worklog.nortaria.backups;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dropbox.core.android.Auth;
import com.nortaria.worklog.R;
import com.nortaria.worklog.database.WorkDatabase;
import com.nortaria.worklog.nortaria.ItemChoiceListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.a.ListLoader;
import com.nortaria.worklog.nortaria.swipe.ItemChangeListener;
import com.nortaria.worklog.nortaria.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity shows backup list with sort and filter
 */

public class BackupsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<BackupItem>>, ItemChangeListener, NameDialogListener, ItemChoiceListener{

	/**
	 * Created with this activity as both listeners, so swipe deletions and row taps come back
	 * here.
	 */
	private BackupAdapter adapter;
	/**
	 * The adapter keeps this same list object, so a swipe removal in the adapter also removes the
	 * item here.
	 */
	LinkedList<BackupItem> items;
	/* Backup place: 0 - SD card, 1 - Dropbox */
	private int filter;
	/**
	 * Set while the menu is built so the spinner's first selection callback keeps the restored
	 * filter instead of overwriting it.
	 */
	private boolean ignoreNextSelection;
	/**
	 * Prefilled into NameDialog and replaced by whatever the user enters there.
	 */
	public String backupName;

	/**
	 * Starts restore backup process
	 */
	private void restoreBackup(String path){
		// A missing or empty path means there is nothing to restore.
		if(path == null || path.isEmpty())
			return;
		// Names from createBackup end in "_<version>.db"; e.g. "WorkBackup_1700000000000_5.db"
		// gives "5" once the last three characters (".db") are cut off after the last underscore.
		int pos = path.lastIndexOf("_");
		if(pos != -1) {
			try {
				String ver = path.substring(pos + 1, path.length() - 3);
				// A backup from another database version is refused with a message instead of
				// being imported.
				if (!ver.equals(Integer.toString(WorkDatabase.getVersion()))) {
					// An exception in the version parse, e.g. "a_b" where the end index falls
					// before the start, is swallowed and the import goes on unchecked.
					Utils.showSimpleDialog(this, "", getString(R.string.db_ver));
					return;
				}
			} catch (Exception ex) {
			}
		}
		// Filter 0 imports from the SD card, 1 from Dropbox; any other value does nothing.
		if(filter == 0)
			new BackupManager().sdCardBackups().importData(path, WorkDatabase.getDatabaseName(),
					getSupportLoaderManager().getLoader(0));
		else if(filter == 1)
			new BackupManager().dropboxBackups().importData(path, WorkDatabase.getDatabaseName(),
					getSupportLoaderManager().getLoader(0));
	}

	/**
	 * Starts making backup process
	 */
	private void createBackup(){
		// An empty name from the dialog cancels the backup.
		if(backupName.isEmpty())
			return;
		Calendar c = Calendar.getInstance();
		// Built as name_millis_version.db so restoreBackup can read the database version back from
		// the suffix.
		final String dbName = backupName + "_" + c.getTimeInMillis() + "_" + WorkDatabase.getVersion()  + ".db";
		if(filter == 0)
			new BackupManager().sdCardBackups().exportData(WorkDatabase.getDatabaseName(), dbName,
					getSupportLoaderManager().getLoader(0));
		else if(filter == 1)
			new BackupManager().dropboxBackups().exportData(WorkDatabase.getDatabaseName(), dbName,
					getSupportLoaderManager().getLoader(0));

	}

	@Override
	public Loader<List<BackupItem>> onCreateLoader(int i, Bundle bundle) {
		// The bundle is the one passed to restartLoader and carries the "filterPlace" store index.
		return new BackupLoader(this, bundle);
	}

	/** Shows restore dialog for the chosen backup */
	@Override
	public void onItemChosen(int position, int type, NamedEntity entity) {
		BackupItem backup = (BackupItem)entity;
		if(backup != null){
			RestoreDialog dialog = new RestoreDialog();
			dialog.setBackup(backup);
			dialog.setActivity(this);
			dialog.show(getSupportFragmentManager(), "simpleDialog");
		}
	}

	@Override
	public void onLoaderReset(Loader<List<BackupItem>> cursorLoader) {
		if(adapter != null)
			adapter.setItems(new ArrayList<BackupItem>());
	}

	@Override
	public void onLoadFinished(Loader<List<BackupItem>> loader, List<BackupItem> items) {
		// Copies into a fresh list, so a null result leaves the adapter with an empty list.
		this.items = new LinkedList<>();
		if(items != null) {
			for(BackupItem bi : items){
				this.items.add(bi);
			}
			Collections.sort(this.items, new Comparator<BackupItem>() {
				@Override
				public int compare(BackupItem backupItem, BackupItem backupItem2) {
					// Dates are divided by 60 first, so dates in the same 60-unit block compare
					// equal; e.g. 120 and 179 both give 2 and keep their order. Returning only the
					// sign avoids casting a long difference to int, and swapping the operands puts
					// the newest first.
					long diff = backupItem2.getDate() / 60 - backupItem.getDate() / 60;
					return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
				}
			});
		}
		if(adapter != null)
			adapter.setItems(this.items);
	}

	/**
	 * Loads the backup list for the store index given in its arguments.
	 */
	public static class BackupLoader extends ListLoader<List<BackupItem>>{
		Bundle args;
		public BackupLoader(Context context, Bundle args){
			super(context);
			this.args = args;
		}
		@Override
		protected List<BackupItem> fetchData() {
			// Missing key falls back to the SD card.
			int filter = args.getInt("filterPlace", 0);
			List<BackupItem> res = null;
			if(filter == 0)
				res = new BackupManager().sdCardBackups().listBackups(args);
			else if(filter == 1)
				res = new BackupManager().dropboxBackups().listBackups(args);
			// Stays null for an unknown index; onLoadFinished then shows an empty list.
			return res;
		}
	}

	@Override
	public void onItemRemoved(Object o, long id) {
		// Called by the adapter after the row is already gone; any filter other than 0 deletes
		// from Dropbox.
		BackupItem bi = (BackupItem)o;
		if(bi != null){
			if(filter == 0)
				new BackupManager().sdCardBackups().deleteData(bi.getPath());
			else
				new BackupManager().dropboxBackups().deleteData(bi.getPath());
		}
	}

	/** Constructs activity */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backups);
        // Add the custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(getString(R.string.backups));

		FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				NameDialog dialog = new NameDialog();
				dialog.show(getSupportFragmentManager(), "name");
			}
		});

		// Default name offered in NameDialog until the user enters another.
		backupName = getString(R.string.app_name) + "Backup";

        BackupManager.setActivity(this);
		RecyclerView rv = (RecyclerView)findViewById(R.id.rv);
		rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        adapter = new BackupAdapter(this, this);
        rv.setAdapter(adapter);

        // Swipes are enabled only toward the start edge, and the adapter is given as the handler
        // for them.
        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(rv);
		// The saved preference sets the store first; a saved instance state, when present,
		// overrides it.
		filter = Utils.getPrefInt("filterPlace");
		if(savedInstanceState != null)
			filter = savedInstanceState.getInt("filterPlace", 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set before setSelection so the selection callback it triggers is treated as the restore,
		// not a user choice.
		ignoreNextSelection = true;
		getMenuInflater().inflate(R.menu.nortaria_spinner, menu);
		Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.nortaria_filter));
		ArrayList<String> spinnerData = new ArrayList<String>();
		spinnerData.add(getString(R.string.place_sd_card));
		spinnerData.add(getString(R.string.place_DropBox));
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
				R.layout.nortaria_spinner_item, spinnerData);
		spinner.setAdapter(spinnerAdapter);
		if(ignoreNextSelection)
			spinner.setSelection(filter);

		final BackupsActivity activity = this;
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first callback only clears the flag; the load below still runs with the
				// restored filter.
				if(ignoreNextSelection)
					ignoreNextSelection = false;
				else
					filter = position;
				// Without a stored token Dropbox authentication starts; the token is picked up in
				// onResume.
				if(filter == 1){//DropBox
					SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
					if(!prefs.contains("access-token"))
						new BackupManager().dropboxBackups().authenticate();
					else
						new BackupManager().dropboxBackups().setToken(prefs.getString("access-token", ""));
				}
				// Persisted so the next launch opens the same store.
				Utils.saveIntPref("filterPlace", filter);
				Bundle b = new Bundle();
				b.putInt("filterPlace", filter);
				// From API 23 the SD card needs a runtime permission; request code 100 is answered
				// in onRequestPermissionsResult, which restarts the loader.
				if(filter == 0 && Build.VERSION.SDK_INT >= 23){
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
					}
					else
						getSupportLoaderManager().restartLoader(0, b, activity);
				}
				else
					getSupportLoaderManager().restartLoader(0, b, activity);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:{
				finish();
				ret = true;
				break;}
			default:{
				ret = super.onOptionsItemSelected(item);
				break;}
		}
		return ret;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(requestCode == 100){
			// An empty result array counts as a refusal and shows the permission message.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Bundle b = new Bundle();
				b.putInt("filterPlace", filter);
				getSupportLoaderManager().restartLoader(0, b, this);
			}
			else{
				Utils.showSimpleDialog(this, "", getString(R.string.message_permissionExternal));
			}
		}
	}

	/** Restores activity state */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restored before the menu is built, so the spinner opens on the saved store.
		filter = savedInstanceState.getInt("filterPlace", 0);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Handles launch of Dropbox authentication result */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on returning from the Dropbox sign-in; a new token is stored and the list reloaded
		// now that the token is set.
		if(filter == 1) {
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			if(prefs.contains("access-token"))
				new BackupManager().dropboxBackups().setToken(prefs.getString("access-token", ""));
			else{
				String accessToken = Auth.getOAuth2Token();
				if (accessToken != null) {
					prefs.edit().putString("access-token", accessToken).apply();
					new BackupManager().dropboxBackups().setToken(accessToken);
					Bundle b = new Bundle();
					b.putInt("filterPlace", filter);
					getSupportLoaderManager().restartLoader(0, b, this);
				}
			}
		}
	}

	/** Saves activity state */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("filterPlace", filter);
		super.onSaveInstanceState(outState);
	}

	/** Callback to process Name Dialog result */
	@Override
	public void onDialogResult(DialogFragment dialog) {
		// Reads the name the dialog captured on OK; createBackup drops it if empty.
		backupName = ((NameDialog)dialog).name;
		createBackup();
	}

    /** Dialog to choose backup file name */
	public static class NameDialog extends DialogFragment {
		/**
		 * Both fields are set in onAttach; if the host is not a BackupsActivity the cast error is
		 * only logged.
		 */
		NameDialogListener listener;
		String name;

		/** Attaches dialog to activity */
		@Override
		public void onAttach(Activity activity) {
	    	super.onAttach(activity);
	    	try {
	    		listener = (NameDialogListener)activity;
				name = ((BackupsActivity)activity).backupName;
	    	}
	    	catch (ClassCastException e) {
				Utils.logError("NameDialogFragment", e);
	    	}
	    }

	    /** Creates dialog */
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        final View view = getActivity().getLayoutInflater().inflate(R.layout.description_enter, null);
	        builder.setView(view)
	        	.setNegativeButton(getString( R.string.cancel), null)
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
						   EditText description = (EditText)view.findViewById(R.id.name_edit);
						   // Read at OK time so edits made while the dialog was open are used.
						   name = description.getText().toString();
						   listener.onDialogResult(NameDialog.this);
	                   }
	               });
			final EditText d = (EditText)view.findViewById(R.id.name_edit);
			// Prefills the field with the activity's current backupName.
			d.setText(name);
	        return builder.create();
	    }
	}

	/** Dialog to confirm backup restoring */
	public static class RestoreDialog extends DialogFragment{
		/* Backup to restore */
		BackupItem backup;
		/* Parent activity */
		BackupsActivity activity;

		/** Sets parent activity
		 * @param activity Parent activity
		 */
		public void setActivity(BackupsActivity activity){
			this.activity = activity;
		}

		/** Sets backup instance to restore
		 * @param backup Backup to restore
		 */
		public void setBackup(BackupItem backup){
			this.backup = backup;
			// Kept in the arguments too, for the dialog rebuilt on rotation.
			Bundle args = new Bundle();
			args.putString("name", backup.getName());
			args.putString("path", backup.getPath());
			setArguments(args);
		}

		/** Creates RestoreDialog */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Rebuilt on rotation the setters have not run: the backup comes from the arguments
			// and the activity is the new host.
			if(backup == null){
				// Only name and path are needed here, so id, date and size are zero.
				backup = new BackupItem(0, getArguments().getString("name"), getArguments().getString("path"), 0, 0);
				activity = (BackupsActivity)getActivity();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.data_restoring));
			builder.setMessage(getString(R.string.restore_data) + " " + backup.getName() + " ?");
			builder.setNegativeButton(getString(R.string.cancel), null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The restore runs on the activity, which checks the version and picks the
					// store from its filter.
					activity.restoreBackup(backup.getPath());
				}
			});
			return builder.create();
		}

	}
}
