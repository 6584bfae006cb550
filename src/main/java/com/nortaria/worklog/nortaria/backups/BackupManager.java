/*
 * Lists, backs up, restores and deletes the app's database files in two places: a folder named
 * after the app on external storage, and the app folder of a Dropbox account. BackupManager keeps
 * the activity and the Dropbox token in static fields shared by every SdCardBackups and
 * DropboxBackups instance, so setActivity must be called first, and setToken as well before any
 * Dropbox call. Listing runs on the caller's thread and returns BackupItem entries. Export, import
 * and delete each run in an AsyncTask whose onPostExecute dismisses the progress dialog, and
 * export and import also notify the given Loader. An import closes the open database, copies the
 * backup over its file, reloads it, then resets the trial start and the pager's employer
 * preference.
 */
package com.nortaria.worklog.nortaria.backups;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.ProgressDialogFragment;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.purchase.PurchaseChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupManager {
	/**
	 * Its fragment manager hosts every progress dialog, and it is the context of every toast, so
	 * it must be set before any helper method runs.
	 */
	private static AppCompatActivity activity;
	/**
	 * A null token makes each Dropbox listing return null and each Dropbox task return before any
	 * network call.
	 */
	private static String dropboxToken;
	
	public BackupManager() {
	}
	
	public static void setActivity(AppCompatActivity activityS){
		activity = activityS;
	}
	
	/**
	 * Each call gives a new helper. The helpers hold no state of their own, since both the
	 * activity and the token are static.
	 */
	public DropboxBackups dropboxBackups(){
		return new DropboxBackups();
	}
	
	public SdCardBackups sdCardBackups(){
		return new SdCardBackups();
	}
	
	public class SdCardBackups{
		/**
		 * Builds one BackupItem per entry of the backup folder, subfolders included, passing 0 as
		 * the first BackupItem argument where the Dropbox listing passes 1. The full absolute path
		 * goes into the item, so that importData and deleteData can use it directly.
		 */
		public List<BackupItem> listBackups(Bundle bundle){
			List<BackupItem> backupEntriesList = null;
			File path = Environment.getExternalStorageDirectory();
			File file;
			
			// The app name with Backups appended, e.g. an app name of Log gives LogBackups//. File
			// drops the doubled slash, and exportData builds the same name, so the two must change
			// together.
			String backupFolderName = App.getInstance().getString(R.string.app_name) + "Backups//";
			File backupDirectory = new File (path, backupFolderName);
			// A missing or unreadable folder gives null rather than an empty list, so callers must
			// check for null.
			if(!backupDirectory.exists()) return null;
			File[] children = backupDirectory.listFiles();
			if(children == null) return null;
			
 			// Shown and dismissed within this call, on the caller's thread, around the loop.
 			ProgressDialogFragment dialog = new ProgressDialogFragment();
 			dialog.show(activity.getFragmentManager(),"");
 			
			backupEntriesList = new ArrayList<BackupItem>();
			for (File child : children) {
				file = child;
				BackupItem backupEntry = new BackupItem(0, getFileDisplayedName(file.getName()), file.getAbsolutePath(), file.lastModified(), file.length());
				backupEntriesList.add(backupEntry);
			}
			dialog.dismiss();
			
			return backupEntriesList;
		}
		
		/**
		 * Deletes in the background; a missing file is skipped and any exception is only logged.
		 * No dialog, toast or callback follows, so the caller gets no notice when it is done.
		 */
		public void deleteData(String filePath){
			class DeleteSdData extends AsyncTask<File, Void, ProgressDialogFragment> {
				protected ProgressDialogFragment doInBackground(File... sdPaths) {
					try {
						File sdPath = sdPaths[0];
						
						if (sdPath.exists()) {
							sdPath.delete();
		    	    }
		        } catch (Exception e) {
			        Utils.logError("BackupRestore.SDCARD.deleteData",e);
		        }return null;
			}
			}
			
 			File sdData = new File(filePath);
 			
 			new DeleteSdData().execute(sdData);
		}
		
		/**
		 * Keeps the text before the first underscore: work_copy.db gives work, and a name without
		 * an underscore is kept whole. DropboxBackups has an identical copy.
		 */
		private String getFileDisplayedName(String file){
		    String displayedName = file;
			int end = displayedName.indexOf("_");
			if (end != -1)
				displayedName = displayedName.substring(0, end);
		    return	displayedName;
		}
		
		/**
		 * Copies the database file fromFileName out of the app's databases folder into the backup
		 * folder as toFileName, creating the folder when needed. When external storage can't be
		 * written nothing is copied and failed stays false.
		 */
		public void exportData(String fromFileName, String toFileName, final Loader callback){
			Bundle args = new Bundle();
			args.putString("fromName", fromFileName);
			args.putString("toName", toFileName);
			
			class SaveSdData extends AsyncTask<Bundle, Void, ProgressDialogFragment> {
				/**
				 * Written on the worker thread and read in onPostExecute, which AsyncTask runs on
				 * the main thread after doInBackground returns.
				 */
				boolean failed;
				protected ProgressDialogFragment doInBackground(Bundle... args) {
					ProgressDialogFragment dialog = null;
				    
				    String fromFileName = args[0].getString("fromName");
				    String toFileName = args[0].getString("toName");
				    
				    try {
				    	File sd = Environment.getExternalStorageDirectory();
				    	File dataDir = Environment.getDataDirectory();

				    	if (sd.canWrite()) {
				    		 dialog = new ProgressDialogFragment(); 
				 			 dialog.show(activity.getFragmentManager(), App.getInstance().getString(R.string.saving_data));

				    		String packageName = App.getInstance().getApplicationContext().getPackageName();
				    		// Resolved against the data directory. For data dir /data, package p
				    		// and file f.db, File normalises the slashes to
				    		// /data/data/p/databases/f.db.
				    		String currentDBPath = "//data//"+packageName+"//databases//" + fromFileName;
				    		String backupFolderName = App.getInstance().getString(R.string.app_name) + "Backups//";
				    		File backupDirectory = null;
				    		
				    		backupDirectory = new File (sd, backupFolderName);
				    		if (!backupDirectory.exists()) backupDirectory.mkdirs();
				    		
				    		String standardNameBackup = backupFolderName + toFileName;
				  
				    		File currentDB = new File(dataDir, currentDBPath);
				    		File backupDB = new File(sd, standardNameBackup);
				    		
				    		// Utils.copyFile reports failure by returning false rather than
				    		// throwing, so both paths set failed.
				    		boolean success = Utils.copyFile(currentDB, backupDB);
				    		if (!success) failed = true;
					    }
					}catch (Exception e) {
						failed = true;
					}		
					
					// Returned so onPostExecute can dismiss it; it stays null when storage wasn't
					// writable.
					return dialog;
				}
				
				protected void onPostExecute(ProgressDialogFragment dialog){
					super.onPostExecute(dialog);
					if (failed) Toast.makeText(activity, "Backup failed!", Toast.LENGTH_SHORT).show();
					Toast.makeText(activity, App.getInstance().getString(R.string.done), Toast.LENGTH_SHORT).show();
					
		         if(dialog != null) dialog.dismiss();
		         // Tells a Loader showing the backup list that its data changed, so it can load
		         // again.
		         if(callback != null) callback.onContentChanged();
				} 
			}
			
			new SaveSdData().execute(args);
		}
		/**
		 * fromFileName is a full backup path, such as the one listBackups puts in each item.
		 * toFileName names the database file inside the databases folder that gets overwritten.
		 */
		public void importData(String fromFileName, String toFileName, final Loader callback){
			Bundle args = new Bundle();
			args.putString("fromName", fromFileName);
			args.putString("toName", toFileName);
			
			class LoadSdData extends AsyncTask<Bundle, Void, ProgressDialogFragment> {
				boolean failed;
				protected ProgressDialogFragment doInBackground(Bundle... args) {
					ProgressDialogFragment dialog = null;
				    
				    String fromFileName = args[0].getString("fromName");
				    String toFileName = args[0].getString("toName");
				    
				    try {
				    	File sd = Environment.getExternalStorageDirectory();
				    	File dataDir = Environment.getDataDirectory();

				    	if (sd.canWrite()) {
				    		 dialog = new ProgressDialogFragment(); 
				 			 dialog.show(activity.getFragmentManager(), App.getInstance().getString(R.string.loading_data));

				    	    String packageName = App.getInstance().getApplicationContext().getPackageName();
				    		String currentDBPath = "//data//"+packageName+"//databases//" + toFileName;
				    		
				    		File currentDB = new File(dataDir, currentDBPath);
				    	    File backupDB = new File(fromFileName);

				    	    // The open database is closed before its file is replaced and reloaded
				    	    // after the copy, whether or not copyFile reported success.
				    	    App.getDatabase().close();
				    		boolean success = Utils.copyFile(backupDB, currentDB);
				    		if (!success) failed = true;
				    		
				    		App.reloadDatabase();
				    	}
					}catch (Exception e) {
						failed = true;
					}		
					
					return dialog;
				}
				
				protected void onPostExecute(ProgressDialogFragment dialog){
					super.onPostExecute(dialog);
					if (failed) Toast.makeText(activity, "Backup failed!", Toast.LENGTH_SHORT).show();
					Toast.makeText(activity, App.getInstance().getString(R.string.done), Toast.LENGTH_SHORT).show();
					
		         if(dialog != null) dialog.dismiss();
		         if(callback != null) callback.onContentChanged();
		         
					//put the first encountered employer in the pager
					PurchaseChecker visibilityChecker = new PurchaseChecker();
		            // Runs after every SD import, including one that failed or was skipped because
		            // storage wasn't writable.
		            visibilityChecker.restoreTrialStart();
		            Utils.saveLongPref("employerIdPager", 1L);
				}
			}
			
			new LoadSdData().execute(args);
		}
	}

	public class DropboxBackups{
		/**
		 * Lists the app folder with a single listFolder call and turns each file entry into a
		 * BackupItem. Each item carries the Dropbox display path and the server modification time
		 * in milliseconds. If the call throws, the error is logged and the list built so far,
		 * possibly empty, is returned.
		 */
		public List<BackupItem> listBackups(Bundle bundle){
			List<BackupItem> backupEntriesList = null;
			
 			if(dropboxToken == null) return null;
 			
 			ProgressDialogFragment dialog = new ProgressDialogFragment();
 			dialog.show(activity.getFragmentManager(),"");
 			
			// A new client is built per call from the app name and the static token; every Dropbox
			// operation here repeats this.
			DbxRequestConfig config = new DbxRequestConfig(App.getInstance().getString(R.string.app_name), "en_US");
			DbxClientV2 client = new DbxClientV2(config, dropboxToken);
			
 			if(client!=null){
 				try{
 	 				backupEntriesList = new ArrayList<BackupItem>();
 	 				ListFolderResult result = client.files().listFolder(""); 	//"" to specify that we want the app folder
			    	for(Metadata metadata: result.getEntries()) {
			    		// Subfolders are no backups and are skipped.
			    		if(!(metadata instanceof FileMetadata)) continue;
			    		FileMetadata file = (FileMetadata) metadata;
			    		BackupItem backupEntry = new BackupItem(1, getFileDisplayedName(file.getName()), file.getPathDisplay(), file.getServerModified().getTime(), file.getSize());
			    		backupEntriesList.add(backupEntry);
		    	   	}
 				} catch (Exception e){
 			        Utils.logError("BackupRestore.DropBoxClass.getAllRecords",e);
 				}
 			} 	
			dialog.dismiss();
			return backupEntriesList;
		}
		
		/**
		 * Starts Dropbox's OAuth2 flow with the app key from resources. This class reads the
		 * resulting token only through setToken, so it has to be passed in afterwards.
		 */
		public void authenticate(){
			try{
				Auth.startOAuth2Authentication(App.getInstance().getApplicationContext(), 
						App.getInstance().getApplicationContext().getString(R.string.dropbox_app_key));
			}
			catch(Exception exception){	
				Utils.logError("DropBoxClass.auth", exception);
			}
		}
		
		/**
		 * Writes the static field, so the token applies to every DropboxBackups instance.
		 */
		public void setToken(String token){
			dropboxToken = token;
		}
		
		private String getFileDisplayedName(String file){
		    String displayedName = file;
			int end = displayedName.indexOf("_");
			if (end != -1)
				displayedName = displayedName.substring(0, end);
		    return	displayedName;
		}
		
		/**
		 * Uploads the database file fromFileName to /toFileName in the app folder. OVERWRITE
		 * replaces an existing backup of the same name. With no token nothing happens, failed
		 * stays false and the Loader is still notified.
		 */
		public void exportData(String fromFileName, String toFileName, final Loader callback){
			Bundle args = new Bundle();
			args.putString("fromName", fromFileName);
			args.putString("toName", toFileName);
			
			class SaveDbxData extends AsyncTask<Bundle, Void, ProgressDialogFragment> {
				boolean failed;
				protected ProgressDialogFragment doInBackground(Bundle... args) {
					ProgressDialogFragment dialog = null;
					
					if(dropboxToken == null) return dialog;
					
					DbxRequestConfig config = new DbxRequestConfig(App.getInstance().getString(R.string.app_name), "en_US");
					DbxClientV2 client = new DbxClientV2(config, dropboxToken);
					
		 			if(client!=null){
		 				try{
						    File dataDir = Environment.getDataDirectory();
				    		String packageName = App.getInstance().getPackageName();
				    		String currentDBPath = "//data//"+packageName+"//databases//" + args[0].getString("fromName");
				    		 
				    		File currentDB = new File(dataDir, currentDBPath);
			    	   	
				    		dialog = new ProgressDialogFragment(); 
				 			dialog.show(activity.getFragmentManager(), App.getInstance().getString(R.string.saving_data));
				 			
				    		// try-with-resources closes the input stream whether the upload
				    		// succeeds or throws.
				    		try (FileInputStream in = new FileInputStream(currentDB)) {
				    			client.files().uploadBuilder("/" + args[0].getString("toName")).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
				    		}
		 				} catch (Exception e){
		 					Utils.logError("BackupRestore.DropBox.exportData", e);
		 					failed = true;
		 				}
		 			} 	
						
					return dialog;
				} 
				
				protected void onPostExecute(ProgressDialogFragment dialog){
					super.onPostExecute(dialog);
					if (failed) Toast.makeText(activity, "Backup failed!", Toast.LENGTH_SHORT).show();
					
					if(dialog != null) dialog.dismiss();
					
					if(callback != null) callback.onContentChanged();
				} 
			}
			
			new SaveDbxData().execute(args);
		}
		
		/**
		 * fullPath is a Dropbox path such as the display path that listBackups stores. Failures
		 * are only logged, and no toast or Loader callback follows.
		 */
		public void deleteData(String fullPath){
			class DeleteDbxData extends AsyncTask<String, Void, ProgressDialogFragment> {
				
				protected ProgressDialogFragment doInBackground(String... fullPaths) {
					ProgressDialogFragment dialog = null;
					
					if(dropboxToken == null) return dialog;
					
					DbxRequestConfig config = new DbxRequestConfig(App.getInstance().getString(R.string.app_name), "en_US");
					DbxClientV2 client = new DbxClientV2(config, dropboxToken);

		 			if(client!=null){
		 				try{
		 					dialog = new ProgressDialogFragment(); 
		 					dialog.show(activity.getFragmentManager(), App.getInstance().getString(R.string.deleting_data));

		 					client.files().delete(fullPaths[0]);
		 				} catch (Exception e){
		 					Utils.logError("BackupRestore.DROPBOX.deleteData", e);
		 				}
		 			} 	
						
					return dialog;
				} 
				
				protected void onPostExecute(ProgressDialogFragment dialog){
					super.onPostExecute(dialog);
					
					if(dialog != null) dialog.dismiss();
				} 
			}
			
 			new DeleteDbxData().execute(fullPath);
		}
		
		/**
		 * The download goes to a file of its own first and is copied onto the database file named
		 * by toName only once complete; the database is closed before the copy and reopened after,
		 * as on the SD card.
		 */
		public void importData(String fromFileName, String toFileName, final Loader callback){
			Bundle args = new Bundle();
			args.putString("fromName", fromFileName);
			args.putString("toName", toFileName);
			
			class LoadDbxData extends AsyncTask<Bundle, Void, ProgressDialogFragment> {
				boolean failed;
				protected ProgressDialogFragment doInBackground(Bundle... args) {
					ProgressDialogFragment dialog = null;
					
					if(dropboxToken == null) return dialog;
					
					DbxRequestConfig config = new DbxRequestConfig(App.getInstance().getString(R.string.app_name), "en_US");
					DbxClientV2 client = new DbxClientV2(config, dropboxToken);
					
		 			if(client!=null){
		 				try{
						    File dataDir = Environment.getDataDirectory();
						    
				    		String packageName = App.getInstance().getApplicationContext().getPackageName();
				    		String currentDBPath = "//data//"+packageName+"//databases//" + args[0].getString("toName");
					    
				    		File currentDB = new File(dataDir, currentDBPath);
				    		// The temporary file sits in the app's cache directory under the same
				    		// name as the target database.
				    		File download = new File(App.getInstance().getCacheDir(), args[0].getString("toName"));
			 				dialog = new ProgressDialogFragment(); 
			 				dialog.show(activity.getFragmentManager(), App.getInstance().getString(R.string.loading_data));
		 					 
			 				// A failed download throws here and leaves the database as it was.
			 				try (FileOutputStream out = new FileOutputStream(download)) {
			 					client.files().download(args[0].getString("fromName")).download(out);
			 				}
			 				App.getDatabase().close();
			 				boolean success = Utils.copyFile(download, currentDB);
			 				if (!success) failed = true;
			 				// Removed once copied, before the database is reopened.
			 				download.delete();
			 				App.reloadDatabase();
		 				} catch (Exception e){
		 					Utils.logError("BackupRestore.DropBox.importData", e);
		 					failed = true;
		 				}
		 			} 	
						
					return dialog;
				} 
				
				protected void onPostExecute(ProgressDialogFragment dialog){
					super.onPostExecute(dialog);
					
					// The done message appears even when the token was missing; a failed download
					// shows its own message first.
					if (failed) Toast.makeText(activity, "Backup failed!", Toast.LENGTH_SHORT).show();
					Toast.makeText(activity, App.getInstance().getString(R.string.done), Toast.LENGTH_SHORT).show();
					
					if(dialog != null) dialog.dismiss();
					
					if(callback != null) callback.onContentChanged();

				//put the first encountered employer in the pager
				PurchaseChecker visibilityChecker = new PurchaseChecker();
				// Runs after every Dropbox import, including one skipped for a missing token.
				visibilityChecker.restoreTrialStart();
				Utils.saveLongPref("employerIdPager", 1L);
				} 
			}
			
			new LoadDbxData().execute(args);
		}
	}
}
