/*
 * Drives the catalog screens of MainActivity under Robolectric. Each test opens a catalog position
 * and adds rows through the editor activities. It edits rows by tapping them, deletes them by
 * swiping (with undo, or with a refusal while another table still points at the row) and reads a
 * chosen row back from the pickers. Results are checked both in the SQLite tables, through count
 * and query, and in the RecyclerView rows, through row. Saves, swipes and list loading finish
 * asynchronously, so every check that follows one of them sits inside waitFor rather than being
 * asserted at once.
 */
package com.nortaria.worklog;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import com.nortaria.worklog.employers.EmployerActivity;
import com.nortaria.worklog.employers.EmployerAdapter;
import com.nortaria.worklog.employers.EmployerListFragment;
import com.nortaria.worklog.items.ItemListFragment;
import com.nortaria.worklog.munits.MeasureUnitsFragment;
import com.nortaria.worklog.nortaria.ColorImageButton;
import com.nortaria.worklog.nortaria.ColorPickerDialog;
import com.nortaria.worklog.pick_item.PickActivity;
import com.nortaria.worklog.pick_item.PickDialog;
import com.nortaria.worklog.projects.ProjectAActivity;
import com.nortaria.worklog.projects.ProjectListFragment;
import com.nortaria.worklog.shift_types.ShiftTypeActivity;
import com.nortaria.worklog.shift_types.ShiftTypeListFragment;
import com.nortaria.worklog.time_types.TimeTypeActivity;
import com.nortaria.worklog.time_types.TimeTypesFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Catalogs tab with employers, projects, shift types and time types, their editors and pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogsTest {

    /**
     * Opens the colour dialog from the editor's colour button, presses the swatch with the given
     * id and asserts that the dialog closed on that press. It relies on the colour dialog being
     * the most recent dialog shown.
     */
    private static void pickColor(Activity editor, int button) {
        editor.findViewById(R.id.colorButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void classifierShowsEachList() {
        // Position 0 is only where the screen opens; the loop below visits all six positions in
        // the spinner's order and checks the label at each one.
        MainActivity main = openCatalog(0);
        Spinner classifier = main.findViewById(R.id.classifier);
        String[] names = {"Shift types", "Projects", "Items", "Time types", "Measure units", "Employers"};
        Class<?>[] lists = {ShiftTypeListFragment.class, ProjectListFragment.class, ItemListFragment.class,
                TimeTypesFragment.class, MeasureUnitsFragment.class, EmployerListFragment.class};
        Fragment catalogs = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], classifier.getAdapter().getItem(i));
            classifier.setSelection(i);
            // The selection listener is called by hand after setSelection, so the child fragment
            // is swapped in during this step instead of waiting for the spinner to dispatch the
            // change. idle then lets the fragment transaction run.
            classifier.getOnItemSelectedListener().onItemSelected(classifier, null, i, i);
            idle();
            // The list is looked up in the catalog fragment's child fragment manager, because the
            // classifier swaps fragments inside the catalog fragment rather than in the activity.
            Fragment shown = catalogs.getChildFragmentManager().findFragmentById(R.id.catalog_fragment_container);
            assertEquals(lists[i], shown.getClass());
            // Employers (position 5) lay out their list under clients_rv and every other catalog
            // under rv; the same split recurs in the later tests.
            assertNotNull(shown.getView().findViewById(i == 5 ? R.id.clients_rv : R.id.rv));
        }
    }

    @Test
    public void employersAddWithPhotoEditDeleteWithUndoAndPick() throws Exception {
        MainActivity main = openCatalog(5);
        final RecyclerView rv = main.findViewById(R.id.clients_rv);

        main.findViewById(R.id.fab).performClick();
        EmployerActivity editor = start(main, EmployerActivity.class);
        // A new employer starts with overtime tracking on, which is why the saved row below
        // expects track_ot_hours = 1 although the test never touches that switch.
        assertTrue(((Switch) editor.findViewById(R.id.track_ot_hours)).isChecked());
        // A gallery answers the photo button with a cropped bitmap.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        final ImageView photoButton = editor.findViewById(R.id.photo_button);
        final Drawable noPhoto = photoButton.getDrawable();
        photoButton.performClick();
        ShadowActivity.IntentForResult photo = shadowOf(editor).getNextStartedActivityForResult();
        // The reply carries the bitmap in the data extra. The button's drawable changes only once
        // the editor has handled that bitmap, and that change is what waitFor watches for.
        shadowOf(editor).receiveResult(photo.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        waitFor(() -> photoButton.getDrawable() != noPhoto);
        File images = App.getInstance().getDir("Images", Context.MODE_PRIVATE);
        setText(editor, R.id.name_edit, "Acme");
        ((Switch) editor.findViewById(R.id.track_breaks)).setChecked(false);
        saveInto(main, editor);
        // Taking the first file name assumes the Images directory holds only the photo just saved;
        // that file's path must then appear verbatim in photouri.
        final String path = new File(images, images.list()[0]).getPath();
        waitFor(() -> count("select count(*) from employers where name = 'Acme' and track_breaks = 0"
                + " and track_ot_hours = 1 and track_amount = 0 and photouri = ?", path) == 1 && row(rv, "Acme") != null);

        tap(rv, "Acme");
        editor = start(main, EmployerActivity.class);
        assertEquals("Acme", text(editor, R.id.name_edit));
        assertFalse(((Switch) editor.findViewById(R.id.track_breaks)).isChecked());
        setText(editor, R.id.name_edit, "Acme Ltd");
        ((Switch) editor.findViewById(R.id.track_amount)).setChecked(true);
        saveInto(main, editor);
        // Renaming the employer and turning on track_amount must leave photouri at the same path,
        // so an edit keeps the photo of the first save.
        waitFor(() -> count("select count(*) from employers where name = 'Acme Ltd' and track_amount = 1"
                + " and photouri = ?", path) == 1 && row(rv, "Acme Ltd") != null);

        // A swipe deletes the employer at once, without a confirmation dialog, and undo restores
        // it with its edited values.
        swipe(rv, "Acme Ltd");
        waitFor(() -> count("select count(*) from employers") == 0 && row(rv, "Acme Ltd") == null);
        undo(main);
        waitFor(() -> count("select count(*) from employers where name = 'Acme Ltd' and track_amount = 1") == 1
                && row(rv, "Acme Ltd") != null);

        // pick(0) brings up the picker that lists employers; its result intent carries the name,
        // the trackAmount flag and the photo path.
        final PickActivity picker = pick(0);
        final RecyclerView list = picker.findViewById(R.id.clients_rv);
        waitFor(() -> row(list, "Acme Ltd") != null);
        tap(list, "Acme Ltd");
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Acme Ltd", result.getStringExtra("name"));
        assertTrue(result.getBooleanExtra("trackAmount", false));
        assertEquals(path, result.getStringExtra("path"));

        // The dialog picker shows no add button and no swipe.
        final PickDialog dialog = Robolectric.buildActivity(PickDialog.class,
                new Intent(App.getInstance(), PickDialog.class)).setup().get();
        final RecyclerView dlist = dialog.findViewById(R.id.clients_rv);
        waitFor(() -> row(dlist, "Acme Ltd") != null);
        assertEquals(View.GONE, dialog.findViewById(R.id.fab).getVisibility());
        // ItemTouchHelper attaches itself as an item decoration, so a count of zero means the
        // dialog's list has no swipe handler.
        assertEquals(0, dlist.getItemDecorationCount());
        tap(dlist, "Acme Ltd");
        assertEquals("Acme Ltd", shadowOf(dialog).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void projectsAddWithColourEditDeleteRefusedWhileUsedAndPick() throws Exception {
        final MainActivity main = openCatalog(1);
        final RecyclerView rv = main.findViewById(R.id.rv);
        // An empty catalog shows the shared empty-state view in place of the list, and that view
        // must go back to GONE once a row exists.
        waitFor(() -> main.findViewById(R.id.empty_state_common).getVisibility() == View.VISIBLE);
        assertEquals("No projects yet. Tap + to add one.", text(main, R.id.empty_state_text));

        main.findViewById(R.id.fab).performClick();
        ProjectAActivity editor = start(main, ProjectAActivity.class);
        setText(editor, R.id.name_edit, "Bridge");
        // Swatch b2 sets the button colour to RED_500, the value later expected in
        // projects_a.color.
        pickColor(editor, R.id.b2);
        assertEquals(ColorPickerDialog.RED_500, ((ColorImageButton) editor.findViewById(R.id.colorButton)).getBtnColor());
        saveInto(main, editor);
        waitFor(() -> count("select count(*) from projects_a where name = 'Bridge' and color = ?",
                ColorPickerDialog.RED_500) == 1 && row(rv, "Bridge") != null);
        assertEquals(View.GONE, main.findViewById(R.id.empty_state_common).getVisibility());

        tap(rv, "Bridge");
        editor = start(main, ProjectAActivity.class);
        assertEquals("Bridge", text(editor, R.id.name_edit));
        setText(editor, R.id.name_edit, "Tunnel");
        saveInto(main, editor);
        // Only the name was edited, so the colour must still be RED_500 after the second save.
        waitFor(() -> count("select count(*) from projects_a where name = 'Tunnel' and color = ?",
                ColorPickerDialog.RED_500) == 1 && row(rv, "Tunnel") != null);
        // count returns the single value its query yields, so here it reads the project's _id.
        final long id = count("select _id from projects_a where name = 'Tunnel'");

        // A job whose project_id points at the project makes the delete be refused. The test waits
        // for a new dialog and then checks that both the table row and the list row are still
        // there.
        long job = insert("jobs", "project_id", id, "employer_id", 1);
        // The latest dialog is captured first, so that the wait below can tell a newly shown
        // dialog from the one left over from the colour picker.
        final Dialog before = ShadowDialog.getLatestDialog();
        swipe(rv, "Tunnel");
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(1, count("select count(*) from projects_a where _id = ?", id));
        assertNotNull(row(rv, "Tunnel"));
        // Once the job is removed nothing points at the project, so the second swipe deletes it
        // and undo brings it back under the same name.
        App.getDatabase().delete("jobs", "_id = ?", new String[]{String.valueOf(job)});
        swipe(rv, "Tunnel");
        waitFor(() -> count("select count(*) from projects_a") == 0);
        undo(main);
        waitFor(() -> count("select count(*) from projects_a where name = 'Tunnel'") == 1);

        final PickActivity picker = pick(3);
        final RecyclerView list = picker.findViewById(R.id.rv);
        waitFor(() -> row(list, "Tunnel") != null);
        // The picker's project list has no item decorations, so it offers no swipe to delete.
        assertEquals(0, list.getItemDecorationCount());
        tap(list, "Tunnel");
        assertEquals("Tunnel", shadowOf(picker).getResultIntent().getStringExtra("name"));
        // The id is read again from the table after the undo, so this check holds whatever _id the
        // restored row carries.
        assertEquals(count("select _id from projects_a where name = 'Tunnel'"),
                shadowOf(picker).getResultIntent().getLongExtra("id", 0));
    }

    @Test
    public void shiftTypesAddWithPickedTimeTypeEditPickAndDelete() throws Exception {
        // A time type with code F is inserted first. The editor's time type picker then has a row
        // to choose, and the saved shift type can be checked against that _id.
        final long timeType = insert("time_types", "name", "Field", "code", "F", "color", ColorPickerDialog.TEAL_500);
        MainActivity main = openCatalog(0);
        final RecyclerView rv = main.findViewById(R.id.rv);

        main.findViewById(R.id.fab).performClick();
        ShiftTypeActivity editor = start(main, ShiftTypeActivity.class);
        setText(editor, R.id.name_edit, "Early");
        // 7 hours and 45 minutes are stored as duration 465 (7 × 60 + 45); breaks are stored as 15
        // minutes.
        setText(editor, R.id.hour_edit, "7");
        setText(editor, R.id.min_edit, "45");
        setText(editor, R.id.breaks_edit, "15");
        // Start time 06:30 is picked on today's date. The expected starttime below is built from
        // the same day with seconds and milliseconds cleared, so both must match to the
        // millisecond.
        pickTime(editor, R.id.start_time_edit, 6, 30);
        idle();
        // The time type comes from the time type picker.
        editor.findViewById(R.id.time_type_arrow).performClick();
        pick(editor, PickActivity.class, "Field");
        assertEquals("Field", text(editor, R.id.time_type_edit));
        saveInto(main, editor);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        final long start = c.getTimeInMillis();
        String sql = "select count(*) from shift_types where name = ? and duration = 465 and breaks = 15"
                + " and timetype_id = ? and starttime = ?";
        waitFor(() -> count(sql, "Early", timeType, start) == 1 && row(rv, "Early") != null);
        View early = row(rv, "Early");
        // The row joins the hours:minutes duration with the start time formatted in the device's
        // time format, and the code view shows the time type's code F.
        assertEquals("7:45 , starts " + DateFormat.getTimeFormat(main).format(start), text(early, R.id.shift));
        assertEquals("F", text(early, R.id.code));

        tap(rv, "Early");
        editor = start(main, ShiftTypeActivity.class);
        assertEquals("Early", text(editor, R.id.name_edit));
        assertEquals("7", text(editor, R.id.hour_edit));
        assertEquals("45", text(editor, R.id.min_edit));
        assertEquals("15", text(editor, R.id.breaks_edit));
        assertEquals("Field", text(editor, R.id.time_type_edit));
        // Renaming must keep duration, breaks, time type and start time, so the same query is
        // reused with only the name changed.
        setText(editor, R.id.name_edit, "Dawn");
        saveInto(main, editor);
        waitFor(() -> count(sql, "Dawn", timeType, start) == 1 && row(rv, "Dawn") != null);

        final PickActivity shifts = pick(2);
        final RecyclerView list = shifts.findViewById(R.id.rv);
        waitFor(() -> row(list, "Dawn") != null);
        tap(list, "Dawn");
        Intent result = shadowOf(shifts).getResultIntent();
        // The picker returns the stored minutes, breaks and start millis as long extras.
        assertEquals(465, result.getLongExtra("duration", 0));
        assertEquals(15, result.getLongExtra("breaks", 0));
        assertEquals(start, result.getLongExtra("startTime", 0));

        // Nothing points at this shift type, so the swipe deletes it straight away and no refusal
        // dialog is involved.
        swipe(rv, "Dawn");
        waitFor(() -> count("select count(*) from shift_types where name = 'Dawn'") == 0 && row(rv, "Dawn") == null);
    }

    @Test
    public void timeTypesAddWithColourEditDeleteRefusedWhileUsedAndPick() throws Exception {
        MainActivity main = openCatalog(3);
        final RecyclerView rv = main.findViewById(R.id.rv);

        main.findViewById(R.id.fab).performClick();
        TimeTypeActivity editor = start(main, TimeTypeActivity.class);
        setText(editor, R.id.name_edit, "Travel");
        setText(editor, R.id.code_edit, "TR");
        // Swatch b10 gives BLUE_500, which is checked in the stored colour after both saves.
        pickColor(editor, R.id.b10);
        saveInto(main, editor);
        waitFor(() -> count("select count(*) from time_types where name = 'Travel' and code = 'TR' and color = ?",
                ColorPickerDialog.BLUE_500) == 1 && row(rv, "Travel") != null);
        assertEquals("TR", text(row(rv, "Travel"), R.id.code));

        tap(rv, "Travel");
        editor = start(main, TimeTypeActivity.class);
        assertEquals("TR", text(editor, R.id.code_edit));
        setText(editor, R.id.code_edit, "TRV");
        saveInto(main, editor);
        // The _id is read without waiting for the edit to land, since the name is the same in both
        // saves and either row state gives the same _id.
        final long id = count("select _id from time_types where name = 'Travel'");
        waitFor(() -> count("select count(*) from time_types where _id = ? and code = 'TRV' and color = ?",
                id, ColorPickerDialog.BLUE_500) == 1);

        // A shift type pointing at this time type through timetype_id makes the first delete be
        // refused with a dialog, and the row stays in the table.
        long shiftType = insert("shift_types", "name", "Trip", "timetype_id", id, "duration", 60);
        final Dialog before = ShadowDialog.getLatestDialog();
        swipe(rv, "Travel");
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(1, count("select count(*) from time_types where _id = ?", id));

        // A time type whose delete was refused can still be picked; pick(1) lists time types and
        // returns their id and name.
        final PickActivity picker = pick(1);
        final RecyclerView list = picker.findViewById(R.id.rv);
        waitFor(() -> row(list, "Travel") != null);
        tap(list, "Travel");
        assertEquals(id, shadowOf(picker).getResultIntent().getLongExtra("id", 0));
        assertEquals("Travel", shadowOf(picker).getResultIntent().getStringExtra("name"));

        // Removing the referring shift type lets the next swipe delete the time type from the
        // table and the list.
        App.getDatabase().delete("shift_types", "_id = ?", new String[]{String.valueOf(shiftType)});
        swipe(rv, "Travel");
        waitFor(() -> count("select count(*) from time_types where _id = ?", id) == 0 && row(rv, "Travel") == null);
    }

    @Test
    public void requiredFieldLeftEmptySavesNothing() {
        // The four editors share the name field, its TextInputLayout and the save menu item, so
        // one loop covers all of them.
        Class<?>[] editors = {EmployerActivity.class, ProjectAActivity.class, TimeTypeActivity.class,
                ShiftTypeActivity.class};
        for (Class<?> cls : editors) {
            Activity editor = Robolectric.buildActivity((Class<? extends Activity>) cls,
                    new Intent(App.getInstance(), cls)).setup().get();
            // A name of spaces only counts as empty. The editor shows the error on the layout and
            // stays open.
            setText(editor, R.id.name_edit, "  ");
            shadowOf(editor).clickMenuItem(R.id.action_save);
            assertEquals("Enter a name", ((TextInputLayout) editor.findViewById(R.id.input_layout_name)).getError());
            assertFalse(editor.isFinishing());
        }
        ShiftTypeActivity shift = Robolectric.buildActivity(ShiftTypeActivity.class,
                new Intent(App.getInstance(), ShiftTypeActivity.class)).setup().get();
        setText(shift, R.id.name_edit, "Late");
        // With a name but 75 minutes, the shift type editor refuses with a range toast, since
        // minutes must lie in 0 to 59.
        setText(shift, R.id.min_edit, "75");
        shadowOf(shift).clickMenuItem(R.id.action_save);
        assertEquals("Minutes must be 0-59", ShadowToast.getTextOfLatestToast());
        setText(shift, R.id.min_edit, "15");
        shadowOf(shift).clickMenuItem(R.id.action_save);
        // Once the minutes are valid, the missing time type is the next refusal, and still no
        // result intent is set.
        assertEquals("Please fill in the field Time type", ShadowToast.getTextOfLatestToast());
        assertFalse(shift.isFinishing());
        assertNull(shadowOf(shift).getResultIntent());
    }

    // Opens the editor on an existing record, as a row tap does, edits the name and recreates it as a rotation does.
    private static Activity editNameAndRotate(Intent intent) throws Exception {
        // The activity class is taken from the intent's component, so one helper serves every
        // editor. recreate runs the teardown and restart of a configuration change, and get then
        // returns the new instance. That instance must show the edited name instead of the name
        // from the extras.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // idleFor(200) lets the editor's startup work run before the field is overwritten, and
        // runs again after recreate before the fields are read.
        idleFor(200);
        setText(controller.get(), R.id.name_edit, "Edited");
        controller.recreate();
        idleFor(200);
        return controller.get();
    }

    @Test
    public void editorsKeepEditsWhenRotated() throws Exception {
        Context app = App.getInstance();
        // The extra keys differ per editor: id and name for employers and time types, and _id with
        // projectName or shiftTypeName for projects and shift types.
        assertEquals("Edited", text(editNameAndRotate(new Intent(app, EmployerActivity.class)
                .putExtra("id", 4L).putExtra("name", "Acme")), R.id.name_edit));
        assertEquals("Edited", text(editNameAndRotate(new Intent(app, ProjectAActivity.class)
                .putExtra("_id", 4L).putExtra("projectName", "Bridge")), R.id.name_edit));
        assertEquals("Edited", text(editNameAndRotate(new Intent(app, ShiftTypeActivity.class)
                .putExtra("_id", 4L).putExtra("shiftTypeName", "Early").putExtra("timeTypeName", "Field")),
                R.id.name_edit));
        Activity timeType = editNameAndRotate(new Intent(app, TimeTypeActivity.class)
                .putExtra("id", 4L).putExtra("name", "Travel").putExtra("code", "TR"));
        assertEquals("Edited", text(timeType, R.id.name_edit));
        assertEquals("TR", text(timeType, R.id.code_edit));
        // Saving after the rotation puts the edited name, not the one from the extras, into the
        // result intent, and the code field survives as well.
        shadowOf(timeType).clickMenuItem(R.id.action_save);
        assertEquals("Edited", shadowOf(timeType).getResultIntent().getStringExtra("name"));
    }

    // Catalog positions of shift types, projects, time types and employers, with a row to insert in each.
    private static final int[] LISTS = {0, 1, 3, 5};

    /**
     * Inserts a minimal row into the table behind a catalog position. Any position other than 0, 1
     * and 3 falls through to employers, so 5 is the only other value passed in.
     */
    private static long insertRow(int list, String name) {
        switch (list) {
            case 0: return insert("shift_types", "name", name, "duration", 60, "timetype_id", 0, "breaks", 0, "starttime", 0);
            case 1: return insert("projects_a", "name", name, "color", 0);
            case 3: return insert("time_types", "name", name, "code", "X", "color", 0);
            default: return insert("employers", "name", name, "track_breaks", 1, "track_ot_hours", 1, "track_amount", 0);
        }
    }

    /**
     * Maps the same catalog positions to table names, with the same fall-through to employers.
     */
    private static String table(int list) {
        return list == 0 ? "shift_types" : list == 1 ? "projects_a" : list == 3 ? "time_types" : "employers";
    }

    @Test
    public void tapOnARowBeingReboundOpensNothing() throws Exception {
        MainActivity main = startMain();
        // One MainActivity serves all four catalogs; each pass switches the catalog with
        // showCatalog and finds the list by the id that catalog uses.
        for (int list : LISTS) {
            insertRow(list, "Alpha");
            showCatalog(main, list);
            final RecyclerView rv = main.findViewById(list == 5 ? R.id.clients_rv : R.id.rv);
            waitFor(() -> row(rv, "Alpha") != null);
            View alpha = row(rv, "Alpha");
            // The list changes and the row has no adapter position until the next layout.
            rv.getAdapter().notifyDataSetChanged();
            // The click goes to the swipable_content of the row held from before the change. While
            // that row has no adapter position, no activity may be started.
            alpha.findViewById(R.id.swipable_content).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void twoQuickSwipesDeleteExactlyTheSwipedRows() throws Exception {
        MainActivity main = startMain();
        for (int list : LISTS) {
            final String table = table(list);
            insertRow(list, "Alpha");
            insertRow(list, "Beta");
            insertRow(list, "Gamma");
            showCatalog(main, list);
            final RecyclerView rv = main.findViewById(list == 5 ? R.id.clients_rv : R.id.rv);
            waitFor(() -> row(rv, "Gamma") != null);
            // The count is taken from the table instead of assumed to be three, since a table may
            // hold other rows. Afterwards both the table and the adapter must have exactly two
            // fewer.
            final long rows = count("select count(*) from " + table);
            // The second swipe comes before the first one's check has answered.
            swipe(rv, "Alpha");
            swipe(rv, "Beta");
            waitFor(() -> count("select count(*) from " + table) == rows - 2 && rv.getAdapter().getItemCount() == rows - 2);
            // The table name is the assertion message, so a failure names the catalog that broke.
            assertEquals(table, 0, count("select count(*) from " + table + " where name in ('Alpha', 'Beta')"));
            assertEquals(table, 1, count("select count(*) from " + table + " where name = 'Gamma'"));
            assertNull(row(rv, "Beta"));
            assertNotNull(row(rv, "Gamma"));
        }
    }

    @Test
    public void recycledEmployerRowKeepsItsOwnThumbnail() throws Exception {
        // A 50×50 PNG is written into the Images directory, so Acme's thumbnail can be told from
        // the default icon by its width.
        File photo = new File(App.getInstance().getDir("Images", Context.MODE_PRIVATE), "acme.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        insert("employers", "name", "Acme", "photouri", photo.getPath(), "track_breaks", 1, "track_ot_hours", 1,
                "track_amount", 0);
        insertRow(5, "Bolt");
        MainActivity main = openCatalog(5);
        final RecyclerView rv = main.findViewById(R.id.clients_rv);
        waitFor(() -> row(rv, "Bolt") != null);
        // Holders are created and bound through the adapter directly, outside the RecyclerView's
        // layout, to reproduce a recycle at a chosen moment.
        EmployerAdapter adapter = (EmployerAdapter) rv.getAdapter();
        // A row shows Acme, is recycled for Bolt (no photo) before Acme's thumbnail is decoded.
        EmployerAdapter.EmployerViewHolder recycled = adapter.createEmployerViewHolder(rv, 0);
        // Binding position 0 and then position 1 assumes Acme sits before Bolt in the adapter.
        adapter.bindView(recycled, 0);
        adapter.bindView(recycled, 1);
        // Thumbnails are decoded one after another, so once another row shows Acme's, the first decode is done.
        final EmployerAdapter.EmployerViewHolder other = adapter.createEmployerViewHolder(rv, 0);
        adapter.bindView(other, 0);
        // other waits until it shows the photo. recycled, now bound to Bolt, must still show the
        // name Bolt and no photo, meaning Acme's late thumbnail did not land in it.
        waitFor(() -> showsPhoto(other.logoView));
        assertEquals("Bolt", recycled.nameView.getText().toString());
        assertFalse(showsPhoto(recycled.logoView));
    }

    // Whether the view shows the 50x50 photo rather than the default icon.
    private static boolean showsPhoto(ImageView view) {
        Drawable d = view.getDrawable();
        // The width of 50 separates the test photo from the row's default drawable, and any
        // drawable that is not a BitmapDrawable counts as no photo.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 50;
    }
}
