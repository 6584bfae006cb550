/*
 * Robolectric tests that open the backups screen from MainActivity's menu and check listing,
 * choosing place 1, backing up, restoring and deleting, for both place 0 (the SD card folder) and
 * place 1 (Dropbox). setUp reopens App's database in the test's own folder. It also links a
 * shadowed data directory to the app's data folder, so the database is found under <data
 * dir>/data/<package> as on a device. Helpers drive the menu, the floating button and the dialogs
 * found by fragment tag. Results are read from the shown rows, files on disk, toasts and the
 * projects_a table.
 */
package com.nortaria.worklog;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.worklog.database.WorkDatabase;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.backups.BackupsActivity;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backups (issue 10): list, connect Dropbox, back up, restore and delete, as the main menu opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupsTest.DataDirectory.class)
public class BackupsTest {
    /** Environment.getDataDirectory() (the device's /data) inside the test's own folder */
    @Implements(Environment.class)
    public static class DataDirectory extends ShadowEnvironment {
        /**
         * Static because the shadowed method is static; setUp assigns it before anything calls
         * getDataDirectory.
         */
        static File dir;

        @Implementation
        protected static File getDataDirectory() {
            // Every Environment.getDataDirectory() call during the test returns this folder.
            return dir;
        }
    }

    private Application app;
    private File sd;
    private File dropbox;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // App keeps its database in a static, opened in the first test's folder: open this test's
        Field database = App.class.getDeclaredField("database");
        database.setAccessible(true);
        // The old database is closed before the field is cleared and reloadDatabase opens a fresh
        // one, so no earlier handle stays in use.
        App.getDatabase().close();
        database.set(null, null);
        App.reloadDatabase();
        // Place 0 backups live here. Tests drop files in to be listed, and
        // backupToSdCopiesTheDatabase finds the new backup here.
        sd = new File(Environment.getExternalStorageDirectory(), "WorklogBackups");
        // the stand-in's app folder
        dropbox = new File(app.getFilesDir(), "dropbox/Apps/Worklog");
        // as on a device, <data dir>/data/<package> is the app's data folder, where the database lives
        DataDirectory.dir = new File(app.getCacheDir(), "device-data");
        // <data dir>/data/<package>. failedCopyShowsBackupFailed deletes this link to make the
        // database unreachable.
        File link = new File(Environment.getDataDirectory(), "data/" + app.getPackageName());
        link.getParentFile().mkdirs();
        // Two getParentFile calls go from worklog.db through its databases folder up to the app's
        // data folder, which the link points at.
        Files.createSymbolicLink(link.toPath(), app.getDatabasePath("worklog.db").getParentFile().getParentFile().toPath());
        // Granted by default, so opening the SD list needs no prompt;
        // sdListRefusedPermissionShowsMessage denies it instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** MainActivity's menu action_backups, with place 0 (SD card) or 1 (Dropbox) stored */
    private ActivityController<BackupsActivity> open(int place) throws Exception {
        // Stored before the activity starts, so the screen opens on that place.
        Utils.saveIntPref("filterPlace", place);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<BackupsActivity> controller = openFromMenu(main, R.id.action_backups, BackupsActivity.class);
        waitFor(20, () -> true);
        return controller;
    }

    private RecyclerView list(BackupsActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv);
    }

    /** The rows shown: "name size" */
    private List<String> rows(BackupsActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView rv = list(activity);
        // Only the laid-out children are read, which is why waitForRows also waits for the child
        // count.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.fsize)).getText());
        }
        return rows;
    }

    private void waitForRows(BackupsActivity activity, int count) throws Exception {
        // Waits for both counts, since the adapter can hold items before the RecyclerView has laid
        // them out.
        waitFor(20, () -> list(activity).getAdapter().getItemCount() == count && list(activity).getChildCount() == count);
    }

    private File file(File folder, String name, int size) throws Exception {
        folder.mkdirs();
        File f = new File(folder, name);
        // Zero-filled bytes. Only the size matters and it drives the shown size: 2048 gives "2 KB"
        // and 3 x 1024 x 1024 gives "3 MB".
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private void addProject(String name) {
        insert("projects_a", "name", name);
    }

    private List<String> projects(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // null means App's current database; any other value is a separately opened one, such as a
        // backup copy.
        Cursor c = db == null ? App.getDatabase().rawQuery("select name from projects_a order by name", null)
                : db.rawQuery("select name from projects_a order by name", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    /** a copy of the database as it is now, taken closed as a finished backup would be */
    private File copyDatabase(File folder, String name) throws Exception {
        // Closed first so the file holds every write, then reopened afterwards so later steps use
        // the app as usual.
        App.getDatabase().close();
        folder.mkdirs();
        File copy = new File(folder, name);
        // Files.copy throws when the target exists, so each name can be used once per test.
        Files.copy(app.getDatabasePath(WorkDatabase.getDatabaseName()).toPath(), copy.toPath());
        App.reloadDatabase();
        // Returned so callers can set its date or delete it.
        return copy;
    }

    private void clickOk(BackupsActivity activity, String tag) throws Exception {
        // The dialog lives in a fragment that may be added later, so the lookup waits for the tag
        // before reading it.
        waitFor(20, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Only the positive button is clicked; the dialog's own listener does the work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(20, () -> true);
    }

    private void restore(BackupsActivity activity, int row) throws Exception {
        // A click on the row content opens the confirmation tagged "simpleDialog".
        list(activity).getChildAt(row).findViewById(R.id.swipable_content).performClick();
        clickOk(activity, "simpleDialog");
    }

    private void useDropbox() {
        // Writes the "access-token" entry that choosingDropboxSignsInAndListsTheAppFolder sees
        // appear after sign-in, so place 1 opens already connected. commit() writes synchronously,
        // before the activity starts.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("access-token", "t").commit();
    }

    private void backUp(BackupsActivity activity, String name) throws Exception {
        // The floating button opens the name dialog tagged "name", prefilled as asserted below.
        activity.findViewById(R.id.fab).performClick();
        waitFor(20, () -> activity.getSupportFragmentManager().findFragmentByTag("name") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("name")).getDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.name_edit);
        assertEquals("WorklogBackup", edit.getText().toString());
        edit.setText(name);
        clickOk(activity, "name");
    }

    private String onlyFile(File folder) {
        String[] names = folder.list();
        // Exactly one file is expected, so a second backup fails the assertion.
        assertEquals(1, names.length);
        return names[0];
    }

    @Test
    public void sdListShowsNameAndSizeNewestFirst() throws Exception {
        // The expected rows show only the part before the numbers, so "Old_1000_1.db" appears as
        // "Old".
        file(sd, "Old_1000_1.db", 2048).setLastModified(1000000000000L);
        file(sd, "New_2000_1.db", 3 * 1024 * 1024).setLastModified(1500000000000L);
        BackupsActivity activity = open(0).get();
        waitForRows(activity, 2);
        // The newer modification time (1 500 000 000 000 ms against 1 000 000 000 000) puts New
        // first. 3 MB and 2 KB follow from the file sizes.
        assertEquals("[New 3 MB, Old 2 KB]", rows(activity).toString());
        TextView date = (TextView) list(activity).getChildAt(0).findViewById(R.id.fdate);
        // The date column is the modification time in the default date-time format.
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(1500000000000L), date.getText().toString());
    }

    @Test
    public void sdListRefusedPermissionShowsMessage() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        file(sd, "Old_1000_1.db", 10);
        BackupsActivity activity = open(0).get();
        // The missing permission makes the screen request it with code 100; the test then answers
        // with a denial, as the system would.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.message_permissionExternal), dialogMessage());
        waitFor(20, () -> true);
        // Nothing is listed even though a file exists.
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void choosingDropboxSignsInAndListsTheAppFolder() throws Exception {
        file(dropbox, "Cloud_1000_1.db", 4096);
        ActivityController<BackupsActivity> controller = open(0);
        BackupsActivity activity = controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        ((Spinner) menu.findItem(R.id.nortaria_filter).getActionView()).setSelection(1);
        // Selecting item 1 of the menu spinner stores filterPlace 1.
        waitFor(20, () -> Utils.getPrefInt("filterPlace") == 1);
        // back from the sign-in
        controller.pause().resume();
        // After returning, the token is stored and the place 1 folder is listed; its 4096 bytes
        // show as "4 KB".
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains("access-token"));
        waitForRows(activity, 1);
        assertEquals("[Cloud 4 KB]", rows(activity).toString());
    }

    @Test
    public void backupToSdCopiesTheDatabase() throws Exception {
        addProject("Saved");
        BackupsActivity activity = open(0).get();
        backUp(activity, "Mine");
        waitFor(20, () -> ShadowToast.showedToast(app.getString(R.string.done)));
        String name = onlyFile(sd);
        // Backup names have the form <typed name>_<digits>_<database version>.db.
        assertTrue(name, name.matches("Mine_\\d+_" + WorkDatabase.getVersion() + "\\.db"));
        // Opened read-only to show the copy is a usable database holding the row added before the
        // backup.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(sd, name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(projects(copy).contains("Saved"));
        copy.close();
        waitForRows(activity, 1);
        assertTrue(rows(activity).get(0).startsWith("Mine "));
    }

    @Test
    public void backupToDropboxUploadsTheDatabase() throws Exception {
        addProject("Saved");
        useDropbox();
        BackupsActivity activity = open(1).get();
        backUp(activity, "Cloud");
        // Waits until the upload leaves exactly one file in the place 1 folder.
        waitFor(20, () -> dropbox.exists() && dropbox.list().length == 1);
        assertTrue(onlyFile(dropbox).matches("Cloud_\\d+_" + WorkDatabase.getVersion() + "\\.db"));
        waitForRows(activity, 1);
        assertTrue(rows(activity).get(0).startsWith("Cloud "));
    }

    @Test
    public void failedCopyShowsBackupFailed() throws Exception {
        BackupsActivity activity = open(0).get();
        // the database file can't be read
        new File(Environment.getDataDirectory(), "data/" + app.getPackageName()).delete();
        backUp(activity, "Mine");
        // The done toast still appears when the copy fails, and "Backup failed!" is shown as well.
        waitFor(20, () -> ShadowToast.showedToast(app.getString(R.string.done)));
        assertTrue(ShadowToast.showedToast("Backup failed!"));
    }

    @Test
    public void sdRestoreBringsBackTheBackedUpRows() throws Exception {
        addProject("Kept");
        // Kept is the only project when this copy is taken, so restoring it removes the later
        // "Added".
        copyDatabase(sd, "Kept_1000_1.db").setLastModified(1000000000000L);
        // Its version is one above the current database, so restoring it must be refused.
        copyDatabase(sd, "Other_2000_" + (WorkDatabase.getVersion() + 1) + ".db").setLastModified(1500000000000L);
        addProject("Added");
        BackupsActivity activity = open(0).get();
        // Newest first, so row 0 is Other (the later date) and row 1 is Kept.
        waitForRows(activity, 2);
        // another database version: refused, nothing restored
        restore(activity, 0);
        // The refusal shows db_ver and leaves the live data alone.
        assertEquals(app.getString(R.string.db_ver), dialogMessage());
        assertTrue(projects(null).contains("Added"));
        restore(activity, 1);
        waitFor(20, () -> ShadowToast.showedToast(app.getString(R.string.done)));
        assertTrue(projects(null).contains("Kept"));
        // Restoring replaces the database, so Added, inserted after the copy, is gone.
        assertFalse(projects(null).contains("Added"));
    }

    @Test
    public void dropboxRestoreBringsBackTheBackedUpRows() throws Exception {
        addProject("Kept");
        // No date is set; with a single row the order does not matter.
        copyDatabase(dropbox, "Kept_1000_1.db");
        addProject("Added");
        useDropbox();
        ActivityController<BackupsActivity> controller = open(1);
        waitForRows(controller.get(), 1);
        list(controller.get()).getChildAt(0).findViewById(R.id.swipable_content).performClick();
        clickOk(controller.get(), "simpleDialog");
        waitFor(20, () -> ShadowToast.showedToast(app.getString(R.string.done)));
        assertTrue(projects(null).contains("Kept"));
        assertFalse(projects(null).contains("Added"));
    }

    @Test
    public void restoreConfirmationOpenOnRotationStillRestores() throws Exception {
        addProject("Kept");
        copyDatabase(sd, "Kept_1000_1.db");
        addProject("Added");
        ActivityController<BackupsActivity> controller = open(0);
        waitForRows(controller.get(), 1);
        list(controller.get()).getChildAt(0).findViewById(R.id.swipable_content).performClick();
        waitFor(20, () -> controller.get().getSupportFragmentManager().findFragmentByTag("simpleDialog") != null);
        // Recreated while the confirmation is open. The message and the final data show the dialog
        // still knows which backup it confirms.
        controller.recreate();
        waitFor(20, () -> true);
        // The message is restore_data, then the backup's shown name, then " ?".
        assertEquals(app.getString(R.string.restore_data) + " Kept ?", dialogMessage());
        clickOk(controller.get(), "simpleDialog");
        waitFor(20, () -> ShadowToast.showedToast(app.getString(R.string.done)));
        assertTrue(projects(null).contains("Kept"));
        assertFalse(projects(null).contains("Added"));
    }

    @Test
    public void failedDropboxRestoreKeepsTheDataAndSaysSo() throws Exception {
        addProject("Kept");
        File gone = copyDatabase(dropbox, "Gone_1000_1.db");
        useDropbox();
        BackupsActivity activity = open(1).get();
        waitForRows(activity, 1);
        // removed after it was listed: the download fails
        gone.delete();
        // Restoring the missing file fails; the data stays and the failure toast appears.
        restore(activity, 0);
        waitFor(20, () -> ShadowToast.showedToast(app.getString(R.string.done)));
        assertTrue(projects(null).contains("Kept"));
        assertTrue(ShadowToast.showedToast("Backup failed!"));
    }

    @Test
    public void swipeDeletesTheBackupFile() throws Exception {
        File onSd = file(sd, "Old_1000_1.db", 10);
        // Both places hold a file, but only the chosen place 0 is listed.
        File inDropbox = file(dropbox, "Cloud_1000_1.db", 10);
        useDropbox();
        BackupsActivity activity = open(0).get();
        // One row, so the place 1 file is not shown here.
        waitForRows(activity, 1);
        // the end of a swipe to the start, as SwipeCallback hands it on
        ((ItemMoveListener) list(activity).getAdapter()).onItemSwiped(0, ItemTouchHelper.START);
        // Swiping toward the start deletes that row's file from its place.
        waitFor(20, () -> !onSd.exists());

        // Reopened on place 1; the file there is listed and removed the same way, leaving an empty
        // list.
        activity = open(1).get();
        waitForRows(activity, 1);
        ((ItemMoveListener) list(activity).getAdapter()).onItemSwiped(0, ItemTouchHelper.START);
        waitFor(20, () -> !inDropbox.exists());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }
}
