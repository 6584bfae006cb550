/*
 * Robolectric tests that drive the measure-unit, item and job-template catalogs and the duration
 * screen through their real activities, and check the results both in the SQLite tables (via count
 * and query) and in the on-screen RecyclerView rows. Each test seeds rows with insert, then opens
 * a screen either from MainActivity's catalog or from an intent built by hand. It acts with
 * clicks, swipes and menu items, and finally waits until the database and the list agree. Editors
 * started for a result are answered either by saveInto or by feeding shadow results back with
 * receiveResult. Conditions that settle later are polled with waitFor rather than asserted once.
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
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.nortaria.worklog.database.MUnitTable;
import com.nortaria.worklog.items.ItemActivity;
import com.nortaria.worklog.job_templates.JobTemplateActivity;
import com.nortaria.worklog.job_templates.StDurationActivity;
import com.nortaria.worklog.job_templates.items.ItemFragment;
import com.nortaria.worklog.jobs.JobActivity;
import com.nortaria.worklog.munits.MUnit;
import com.nortaria.worklog.munits.MUnitActivity;
import com.nortaria.worklog.nortaria.swipe.ItemMoveListener;
import com.nortaria.worklog.pick_item.PickActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Measure units, items, job templates and StDurationActivity, driven as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Catalogs2Test {

    /**
     * Takes one unit through add, edit, swipe-delete and undo. Every waitFor requires both the
     * m_units row and the list row to match, so a table write that the list never shows, or the
     * reverse, keeps the test waiting.
     */
    @Test
    public void measureUnitsAddEditDeleteWithUndo() throws Exception {
        // Catalog index 4 is the measure-unit list here; its fab opens MUnitActivity, as the next
        // lines rely on.
        MainActivity main = openCatalog(4);
        final RecyclerView rv = main.findViewById(R.id.rv);

        main.findViewById(R.id.fab).performClick();
        MUnitActivity editor = start(main, MUnitActivity.class);
        setText(editor, R.id.name_edit, "Litre");
        setText(editor, R.id.code_edit, "l");
        // Name and code are both filled before saving, because the editor refuses a unit that
        // lacks either (see measureUnitNeedsNameAndCode).
        saveInto(main, editor);
        waitFor(() -> count("select count(*) from m_units where name = ? and code = ?", "Litre", "l") == 1
                && row(rv, "Litre") != null);

        // Tapping the row reopens the editor prefilled from that row, so the name check proves the
        // row's data reached the editor.
        tap(rv, "Litre");
        editor = start(main, MUnitActivity.class);
        assertEquals("Litre", text(editor, R.id.name_edit));
        // Only the code changes. Both the query and the row's code view must show "ltr", so the
        // list has to rebind the edited row and not just keep the old text.
        setText(editor, R.id.code_edit, "ltr");
        saveInto(main, editor);
        waitFor(() -> count("select count(*) from m_units where name = ? and code = ?", "Litre", "ltr") == 1
                && "ltr".equals(text(row(rv, "Litre"), R.id.code)));

        // The swipe must remove the unit from both the table and the list. Undo must then bring it
        // back with the edited code "ltr", not the first code "l".
        swipe(rv, "Litre");
        waitFor(() -> count("select count(*) from m_units where name = ?", "Litre") == 0 && row(rv, "Litre") == null);
        undo(main);
        waitFor(() -> count("select count(*) from m_units where name = ? and code = ?", "Litre", "ltr") == 1
                && row(rv, "Litre") != null);
    }

    @Test
    public void measureUnitNeedsNameAndCode() {
        // The unit editor is built with no extras, so both fields start empty.
        MUnitActivity editor = Robolectric.buildActivity(MUnitActivity.class,
                new Intent(App.getInstance(), MUnitActivity.class)).setup().get();
        // With both fields empty, only the name error is checked. The code error is checked after
        // a name is typed, so validation reports the name before the code.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("Enter a name", ((TextInputLayout) editor.findViewById(R.id.input_layout_name)).getError());
        setText(editor, R.id.name_edit, "Box");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("Enter a code", ((TextInputLayout) editor.findViewById(R.id.input_layout_code)).getError());
        // Still running means no result was returned and nothing was saved.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void measureUnitEditorKeepsEditsWhenRotated() {
        // The id, name and code extras prefill the editor as for an existing unit.
        ActivityController<MUnitActivity> controller = Robolectric.buildActivity(MUnitActivity.class,
                new Intent(App.getInstance(), MUnitActivity.class).putExtra("id", 4L).putExtra("name", "Litre")
                        .putExtra("code", "l")).setup();
        // Idling first lets the prefill run before typing, so the later assertions show that the
        // typed values, not the intent's "Litre" and "l", win after recreate.
        idleFor(200);
        setText(controller.get(), R.id.name_edit, "Gallon");
        setText(controller.get(), R.id.code_edit, "gal");
        // recreate tears the activity down and builds it again from the same intent, so only saved
        // instance state can keep "Gallon" and "gal".
        controller.recreate();
        idleFor(200);
        assertEquals("Gallon", text(controller.get(), R.id.name_edit));
        assertEquals("gal", text(controller.get(), R.id.code_edit));
    }

    @Test
    public void measureUnitsStaleTapOpensNothingAndTwoQuickSwipesDeleteTheSwipedUnits() throws Exception {
        insert("m_units", "name", "Alpha", "code", "a");
        insert("m_units", "name", "Beta", "code", "b");
        insert("m_units", "name", "Gamma", "code", "g");
        MainActivity main = openCatalog(4);
        final RecyclerView rv = main.findViewById(R.id.rv);
        waitFor(() -> row(rv, "Gamma") != null);
        // The tap lands on a row whose position is unknown, so no editor may open from it.
        tapWhileRebinding(rv, "Alpha");
        assertNull(shadowOf(main).getNextStartedActivity());

        // This total counts every unit, including any not seeded here, so the later check compares
        // differences rather than absolute numbers.
        final long units = count("select count(*) from m_units");
        // The second swipe comes before the first one's check has answered.
        swipe(rv, "Alpha");
        swipe(rv, "Beta");
        // Exactly two rows must go from both the table and the adapter. The expected "Gamma;"
        // means that Gamma alone of the three seeded names is left.
        waitFor(() -> count("select count(*) from m_units") == units - 2 && rv.getAdapter().getItemCount() == units - 2);
        assertEquals("Gamma;", query("select name from m_units where name in ('Alpha', 'Beta', 'Gamma')"));
        assertNull(row(rv, "Beta"));
        assertNotNull(row(rv, "Gamma"));
    }

    @Test
    public void itemsAddWithFlagsAndUnitEditAndPick() throws Exception {
        // The unit is added straight through MUnitTable; its id is later matched against
        // items.m_unit_id.
        final long crate = new MUnitTable().add(new MUnit("Crate", "cr", 0));
        // Catalog index 2 is the item list, whose fab opens ItemActivity.
        MainActivity main = openCatalog(2);
        final RecyclerView rv = main.findViewById(R.id.rv);

        main.findViewById(R.id.fab).performClick();
        ItemActivity editor = start(main, ItemActivity.class);
        Spinner units = editor.findViewById(R.id.m_unit_spinner);
        // The unit spinner stays hidden until the piece-work switch is on.
        assertEquals(View.GONE, units.getVisibility());
        ((Switch) editor.findViewById(R.id.sPcWork)).setChecked(true);
        assertEquals(View.VISIBLE, units.getVisibility());
        int pos = 0;
        while (!"cr".equals(units.getAdapter().getItem(pos))) pos++;
        units.setSelection(pos);
        // Idling lets the selection callback run before save reads the chosen unit.
        idle();
        setText(editor, R.id.name_edit, "Loading");
        saveInto(main, editor);
        // The test never touches sDuration, yet it expects s_duration = 1, so a new item's
        // duration switch starts on.
        waitFor(() -> count("select count(*) from items where name = ? and s_duration = 1 and s_pcwork = 1"
                + " and m_unit_id = ?", "Loading", String.valueOf(crate)) == 1 && row(rv, "Loading") != null);

        tap(rv, "Loading");
        editor = start(main, ItemActivity.class);
        // The reopened editor must reflect s_pcwork = 1 from the saved row.
        assertTrue(((Switch) editor.findViewById(R.id.sPcWork)).isChecked());
        ((Switch) editor.findViewById(R.id.sDuration)).setChecked(false);
        setText(editor, R.id.name_edit, "Unloading");
        saveInto(main, editor);
        // m_unit_id must still be the crate, so renaming and switching duration off keeps the
        // unit.
        waitFor(() -> count("select count(*) from items where name = ? and s_duration = 0 and m_unit_id = ?",
                "Unloading", String.valueOf(crate)) == 1);

        // The item picker must list the renamed item; its result carries the name and the unit's
        // code, resolved from m_unit_id.
        final PickActivity pick = pick(4);
        final RecyclerView list = pick.findViewById(R.id.rv);
        waitFor(() -> row(list, "Unloading") != null);
        tap(list, "Unloading");
        assertEquals("Unloading", shadowOf(pick).getResultIntent().getStringExtra("name"));
        assertEquals("cr", shadowOf(pick).getResultIntent().getStringExtra("mUnitCode"));
    }

    @Test
    public void itemDeleteRefusedWhileItemRecordsUseIt() throws Exception {
        // The item record points at the item, so the item is in use.
        long item = insert("items", "name", "Painting", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
        long record = insert("item_records", "job_id", 1, "item_id", item, "duration", 30);
        MainActivity main = openCatalog(2);
        final RecyclerView rv = main.findViewById(R.id.rv);
        waitFor(() -> row(rv, "Painting") != null);

        // The newest dialog is captured before the swipe, so only a dialog opened by this swipe
        // ends the wait.
        final android.app.Dialog before = ShadowDialog.getLatestDialog();
        swipe(rv, "Painting");
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While the item is in use, the swipe must leave both the table row and the list row in
        // place.
        assertEquals(1, count("select count(*) from items where _id = ?", String.valueOf(item)));
        assertNotNull(row(rv, "Painting"));

        // Deleting the only record that points at the item clears the way, so the second swipe
        // deletes it.
        App.getDatabase().delete("item_records", "_id = ?", new String[]{String.valueOf(record)});
        swipe(rv, "Painting");
        waitFor(() -> count("select count(*) from items where _id = ?", String.valueOf(item)) == 0);
    }

    @Test
    public void itemEditorKeepsTheEditedNameOnRotation() {
        // The editor is prefilled from the id 7 and name extras. No items row is needed, because
        // the save is checked only through the result intent.
        Intent intent = new Intent(App.getInstance(), ItemActivity.class).putExtra("id", 7L).putExtra("name", "Paint");
        ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class, intent).setup();
        idleFor(200);
        assertEquals("Paint", text(controller.get(), R.id.name_edit));
        setText(controller.get(), R.id.name_edit, "Varnish");
        controller.recreate();
        idleFor(200);
        assertEquals("Varnish", text(controller.get(), R.id.name_edit));
        // clickMenuItem returns true when the save item is handled. The result must carry the
        // edited name and the id 7 from the intent, both surviving recreate.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_save));
        assertEquals("Varnish", shadowOf(controller.get()).getResultIntent().getStringExtra("name"));
        assertEquals(7L, shadowOf(controller.get()).getResultIntent().getLongExtra("id", 0));
    }

    @Test
    public void itemsSwipedInARowDeleteJustThoseItems() throws Exception {
        // Three items are seeded and two are swiped one after the other. The third acts as a
        // control that must remain.
        final long alpha = insert("items", "name", "Alpha", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
        final long bravo = insert("items", "name", "Bravo", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
        insert("items", "name", "Charlie", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
        MainActivity main = openCatalog(2);
        final RecyclerView rv = main.findViewById(R.id.rv);
        waitFor(() -> row(rv, "Charlie") != null);

        swipe(rv, "Alpha");
        swipe(rv, "Bravo");
        // Both ids must be gone from the table and both names from the list before Charlie is
        // checked.
        waitFor(() -> count("select count(*) from items where _id in (?, ?)", alpha, bravo) == 0
                && row(rv, "Alpha") == null && row(rv, "Bravo") == null);
        assertEquals(1, count("select count(*) from items where name = ?", "Charlie"));
        assertNotNull(row(rv, "Charlie"));
    }

    @Test
    public void jobTemplateAddWithItemsAndDeleteBySwipe() throws Exception {
        // The employer, shift type (480 minutes, 30 minutes of breaks), project and item are
        // inserted directly, so the pickers below can be answered with real ids.
        long employer = insert("employers", "name", "Acme", "track_breaks", 1, "track_ot_hours", 1, "track_amount", 0);
        long shiftType = insert("shift_types", "name", "Early", "duration", 480, "timetype_id", 0, "breaks", 30,
                "starttime", 0);
        long project = insert("projects_a", "name", "Bridge", "color", 0);
        long item = insert("items", "name", "Welding", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);

        // The worklog's add-by-template opens the template list of the current employer.
        Intent intent = new Intent(App.getInstance(), PickActivity.class).putExtra("fragment_type", 5)
                .putExtra("employerId", employer).putExtra("employerName", "Acme");
        // fragment_type 5 makes PickActivity show the job templates of the employer passed in the
        // extras.
        PickActivity pick = Robolectric.buildActivity(PickActivity.class, intent).setup().get();
        idle();
        final RecyclerView rv = pick.findViewById(R.id.rv);
        pick.findViewById(R.id.fab).performClick();
        JobTemplateActivity editor = start(pick, JobTemplateActivity.class);
        // The editor's employer field is prefilled from the picker's employerName extra.
        assertEquals("Acme", text(editor, R.id.employer_edit));
        // The embedded item list reserved the template's id.
        final long reserved = count("select coalesce(max(_id), 0) + 1 from job_template");

        // Each arrow or fab starts a picker for a result: fragment_type 2 for shift types, 3 for
        // projects, 4 for items. Each one is answered at once with receiveResult.
        editor.findViewById(R.id.shift_type_arrow).performClick();
        ShadowActivity.IntentForResult req = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(2, req.intent.getIntExtra("fragment_type", -1));
        shadowOf(editor).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", shiftType).putExtra("name", "Early"));
        editor.findViewById(R.id.project_arrow).performClick();
        req = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(3, req.intent.getIntExtra("fragment_type", -1));
        shadowOf(editor).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", project).putExtra("name", "Bridge"));
        editor.findViewById(R.id.fab).performClick();
        req = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(4, req.intent.getIntExtra("fragment_type", -1));
        shadowOf(editor).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", item).putExtra("name", "Welding"));
        final RecyclerView items = editor.findViewById(R.id.rv);
        // The picked item is linked in st_item under the reserved id right away, and it shows in
        // the embedded list before the template is saved.
        waitFor(() -> count("select count(*) from st_item where st_id = ? and item_id = ?",
                String.valueOf(reserved), String.valueOf(item)) == 1 && row(items, "Welding") != null);
        setText(editor, R.id.comment_edit, "Gate 3");
        // The save must insert job_template under the same reserved id, so the links made earlier
        // already belong to it.
        saveInto(pick, editor);

        // One row must match every chosen id and the comment, and the picker list must hold
        // exactly one template.
        waitFor(() -> count("select count(*) from job_template where _id = ? and employer_id = ? and shift_type_id = ?"
                        + " and project_id = ? and comment = ?", String.valueOf(reserved), String.valueOf(employer),
                String.valueOf(shiftType), String.valueOf(project), "Gate 3") == 1 && rv.getAdapter().getItemCount() == 1);
        // The return value is discarded; with a single adapter item, child 0 is that template's
        // row.
        row(rv, "");
        View template = rv.getChildAt(0);
        // The title is the shift type name, then start time 0 in the device's time format, then ",
        // " and the comment.
        assertEquals("Early " + android.text.format.DateFormat.getTimeFormat(pick).format(0L) + ", Gate 3",
                text(template, R.id.name));
        // The view with id shift_type shows the project name, and the view with id item shows the
        // linked item's name.
        assertEquals("Bridge", text(template, R.id.shift_type));
        assertEquals("Welding", text(template, R.id.item));

        ((ItemMoveListener) rv.getAdapter()).onItemSwiped(0, ItemTouchHelper.START);
        // Swiping position 0 toward START through the adapter must delete the template and also
        // its st_item links.
        waitFor(() -> count("select count(*) from job_template where _id = ?", String.valueOf(reserved)) == 0
                && count("select count(*) from st_item where st_id = ?", String.valueOf(reserved)) == 0);
    }

    @Test
    public void jobTemplateEditorKeepsOneItemListOnRotation() {
        Intent intent = new Intent(App.getInstance(), JobTemplateActivity.class).putExtra("employerId", 1L)
                .putExtra("employerName", "Acme");
        ActivityController<JobTemplateActivity> controller =
                Robolectric.buildActivity(JobTemplateActivity.class, intent).setup();
        idle();
        controller.recreate();
        idle();
        int lists = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ItemFragment) lists++;
        }
        assertEquals(1, lists);
        // The employer field must survive recreate as well.
        assertEquals("Acme", text(controller.get(), R.id.employer_edit));
    }

    @Test
    public void jobTemplatesAndTheirItemsSwipedInARowDeleteJustThoseRows() throws Exception {
        long employer = insert("employers", "name", "Acme", "track_breaks", 1, "track_ot_hours", 1, "track_amount", 0);
        long project = insert("projects_a", "name", "Bridge", "color", 0);
        final long[] templates = new long[3];
        String[] shifts = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            long shiftType = insert("shift_types", "name", shifts[i], "duration", 480, "timetype_id", 0, "breaks", 0,
                    "starttime", 0);
            templates[i] = insert("job_template", "employer_id", employer, "shift_type_id", shiftType,
                    "project_id", project, "comment", "");
        }
        final long[] links = new long[3];
        String[] names = {"Welding", "Painting", "Drilling"};
        for (int i = 0; i < 3; i++) {
            long item = insert("items", "name", names[i], "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
            // All three items are linked to the third template, so deleting the first two
            // templates must leave these links alone.
            links[i] = insert("st_item", "st_id", templates[2], "item_id", item);
        }

        PickActivity pick = Robolectric.buildActivity(PickActivity.class, new Intent(App.getInstance(), PickActivity.class)
                .putExtra("fragment_type", 5).putExtra("employerId", employer).putExtra("employerName", "Acme"))
                .setup().get();
        final RecyclerView rv = pick.findViewById(R.id.rv);
        // Template rows are found by their shift type name, which is the first part of the row
        // title.
        waitFor(() -> row(rv, "Charlie") != null);
        swipe(rv, "Alpha");
        swipe(rv, "Bravo");
        waitFor(() -> count("select count(*) from job_template where _id in (?, ?)", templates[0], templates[1]) == 0
                && row(rv, "Alpha") == null && row(rv, "Bravo") == null);
        assertEquals(1, count("select count(*) from job_template where _id = ?", templates[2]));
        assertNotNull(row(rv, "Charlie"));

        // Opening the surviving template shows its linked items. Swiping there must delete only
        // the two st_item links, not the items or the template.
        JobTemplateActivity editor = Robolectric.buildActivity(JobTemplateActivity.class,
                new Intent(App.getInstance(), JobTemplateActivity.class).putExtra("id", templates[2])
                        .putExtra("employerId", employer).putExtra("employerName", "Acme")).setup().get();
        final RecyclerView items = editor.findViewById(R.id.rv);
        waitFor(() -> row(items, "Drilling") != null);
        swipe(items, "Welding");
        swipe(items, "Painting");
        waitFor(() -> count("select count(*) from st_item where _id in (?, ?)", links[0], links[1]) == 0
                && row(items, "Welding") == null && row(items, "Painting") == null);
        assertEquals(1, count("select count(*) from st_item where _id = ?", links[2]));
        assertNotNull(row(items, "Drilling"));
    }

    @Test
    public void rowsTappedWhileTheListRebindsOpenNothing() throws Exception {
        long employer = insert("employers", "name", "Acme", "track_breaks", 1, "track_ot_hours", 1, "track_amount", 0);
        long shiftType = insert("shift_types", "name", "Early", "duration", 480, "timetype_id", 0, "breaks", 0,
                "starttime", 0);
        long project = insert("projects_a", "name", "Bridge", "color", 0);
        long template = insert("job_template", "employer_id", employer, "shift_type_id", shiftType,
                "project_id", project, "comment", "");
        long item = insert("items", "name", "Welding", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
        insert("st_item", "st_id", template, "item_id", item);

        // Catalog index 2 again gives the item list, where the stale tap must start no editor.
        MainActivity main = openCatalog(2);
        final RecyclerView items = main.findViewById(R.id.rv);
        waitFor(() -> row(items, "Welding") != null);
        tapWhileRebinding(items, "Welding");
        assertNull(shadowOf(main).getNextStartedActivity());

        PickActivity pick = Robolectric.buildActivity(PickActivity.class, new Intent(App.getInstance(), PickActivity.class)
                .putExtra("fragment_type", 5).putExtra("employerId", employer).putExtra("employerName", "Acme"))
                .setup().get();
        final RecyclerView templates = pick.findViewById(R.id.rv);
        waitFor(() -> row(templates, "Early") != null);
        tapWhileRebinding(templates, "Early");
        // In the template picker, a stale tap must neither return a result nor finish.
        assertFalse(pick.isFinishing());

        JobTemplateActivity editor = Robolectric.buildActivity(JobTemplateActivity.class,
                new Intent(App.getInstance(), JobTemplateActivity.class).putExtra("id", template)
                        .putExtra("employerId", employer).putExtra("employerName", "Acme")).setup().get();
        final RecyclerView linked = editor.findViewById(R.id.rv);
        waitFor(() -> row(linked, "Welding") != null);
        tapWhileRebinding(linked, "Welding");
        // In the template editor's embedded item list, a stale tap must start nothing either.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    // Taps the row after notifyDataSetChanged and before the list lays out again, so its position is unknown.
    private static void tapWhileRebinding(RecyclerView rv, String name) {
        // The row view is looked up before the notify, so the click goes to a view laid out for
        // the old data.
        View row = row(rv, name);
        rv.getAdapter().notifyDataSetChanged();
        // swipable_content is the row's clickable area, so the tap takes the same path as a user
        // tap.
        row.findViewById(R.id.swipable_content).performClick();
    }

    @Test
    public void stDurationRefusesMinutesPastTheHour() {
        // The minutes field is set to 75, one more than a whole hour of minutes, and the save must
        // be refused.
        Intent intent = new Intent(App.getInstance(), StDurationActivity.class).putExtra("shiftTypeId", 3L)
                .putExtra("shiftTypeName", "Early").putExtra("shiftTypeDuration", 480L).putExtra("startTime", 0L)
                .putExtra("comment", "Gate 3");
        StDurationActivity a = Robolectric.buildActivity(StDurationActivity.class, intent).setup().get();
        setText(a, R.id.min_edit, "75");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertFalse(a.isFinishing());
    }

    @Test
    public void stDurationRefusesAnEmptyOrNegativeDuration() {
        Intent intent = new Intent(App.getInstance(), StDurationActivity.class).putExtra("shiftTypeId", 3L)
                .putExtra("shiftTypeName", "Early").putExtra("shiftTypeDuration", 480L).putExtra("startTime", 0L);
        StDurationActivity a = Robolectric.buildActivity(StDurationActivity.class, intent).setup().get();
        // With both fields empty, the save is refused with the Duration toast. Hours of -1 are
        // refused as well.
        setText(a, R.id.hour_edit, "");
        setText(a, R.id.min_edit, "");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertFalse(a.isFinishing());
        assertEquals("Please fill in the field Duration", ShadowToast.getTextOfLatestToast());
        setText(a, R.id.hour_edit, "-1");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertFalse(a.isFinishing());

        // Hours set to 3 with minutes still empty is accepted, so empty minutes count as zero.
        setText(a, R.id.hour_edit, "3");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        // 3 hours give a duration of 3 × 60 = 180 minutes, and end minus start is 180 × 60000 =
        // 10,800,000 ms.
        assertEquals(180, result.getLongExtra("duration", 0));
        assertEquals(180 * 60000L, result.getLongExtra("endDate", 0) - result.getLongExtra("startDate", 0));
    }

    @Test
    public void stDurationOfAShiftTypeWithoutLengthEndsAtTheStart() {
        Intent intent = new Intent(App.getInstance(), StDurationActivity.class).putExtra("shiftTypeId", 3L)
                .putExtra("shiftTypeName", "Open").putExtra("shiftTypeDuration", 0L).putExtra("startTime", 0L);
        // With shiftTypeDuration 0, the end date and time must equal the start, and both duration
        // fields must show 0.
        StDurationActivity a = Robolectric.buildActivity(StDurationActivity.class, intent).setup().get();
        assertEquals(text(a, R.id.start_date_edit), text(a, R.id.end_date_edit));
        assertEquals(text(a, R.id.start_time_edit), text(a, R.id.end_time_edit));
        assertEquals("0", text(a, R.id.hour_edit));
        assertEquals("0", text(a, R.id.min_edit));
    }

    @Test
    public void stDurationQuickCopySavesAJob() throws Exception {
        long employer = insert("employers", "name", "Acme", "track_breaks", 1, "track_ot_hours", 1, "track_amount", 0);
        long shiftType = insert("shift_types", "name", "Late", "duration", 360, "timetype_id", 0, "breaks", 0,
                "starttime", 0);
        long project = insert("projects_a", "name", "Tunnel", "color", 0);
        long template = insert("job_template", "employer_id", employer, "shift_type_id", shiftType,
                "project_id", project, "comment", "Gate 3");
        final long item = insert("items", "name", "Welding", "s_duration", 1, "s_pcwork", 0, "m_unit_id", 0);
        insert("st_item", "st_id", template, "item_id", item);
        // The widget's row tap starts the screen as TemplateAppWidgetProvider does.
        Intent intent = new Intent(App.getInstance(), StDurationActivity.class).putExtra("widgetCopy", true)
                .putExtra("employerId", employer).putExtra("employerName", "Acme")
                .putExtra("shiftTypeId", shiftType).putExtra("shiftTypeName", "Late").putExtra("startTime", 0L)
                .putExtra("shiftTypeDuration", 360L).putExtra("projectId", project).putExtra("projectName", "Tunnel")
                .putExtra("comment", "Gate 3").putExtra("id", template).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // In widget-copy mode, save starts JobActivity instead of returning a result.
        StDurationActivity a = Robolectric.buildActivity(StDurationActivity.class, intent).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_save);
        Intent job = shadowOf(a).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), job.getComponent().getClassName());
        // The started intent must carry notificationCopy, which JobActivity receives below.
        assertTrue(job.getBooleanExtra("notificationCopy", false));

        // JobActivity is built from exactly the intent that was started. The wait expects one
        // item_records row for the template's linked item.
        JobActivity editor = Robolectric.buildActivity(JobActivity.class, job).setup().get();
        idleFor(300);
        waitFor(() -> count("select count(*) from item_records where item_id = ?", String.valueOf(item)) == 1);
        // Saving must finish the editor and store one job matching the template's employer, shift
        // type, project and comment, found through the job_id of that item record.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        assertEquals(1, count("select count(*) from jobs where employer_id = ? and shifttype_id = ? and project_id = ?"
                + " and comment = ? and _id = (select job_id from item_records where item_id = ?)", String.valueOf(employer),
                String.valueOf(shiftType), String.valueOf(project), "Gate 3", String.valueOf(item)));
    }
}
