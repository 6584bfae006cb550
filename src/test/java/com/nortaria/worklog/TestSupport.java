/*
 * Static helpers that let Robolectric tests drive the app as a person would and then check the
 * outcome. Background work is awaited by sleeping in real time and idling the main looper until a
 * condition holds. Database checks go straight to App.getDatabase(), with every argument bound as
 * text. A test first triggers a start, such as a menu click or a row tap, and the next screen is
 * then built from the intent the host really sent. Results travel back by hand: start only peeks
 * at the host's pending request, and saveInto or pick take that request and feed the result to the
 * host.
 */
package com.nortaria.worklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaria.worklog.pick_item.PickActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Helpers the test classes share: the main looper, the database, MainActivity's screens, lists and editors. */
final class TestSupport {
    private TestSupport() {
    }

    // ---- main looper ----

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, so posts delayed
        // into the future stay queued; idleFor is needed for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Moves the main looper's clock on by millis (delayed posts, animations) and runs what is due.
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // AsyncTasks and loaders run on background threads; their results arrive on the main looper.
    static void waitFor(Callable<Boolean> done) throws Exception {
        // A step of 0 keeps the looper's clock still, so only tasks that are already due run.
        waitFor(0, done);
    }

    // As waitFor, moving the looper's clock on by stepMillis on each try.
    static void waitFor(long stepMillis, Callable<Boolean> done) throws Exception {
        // Tries up to 3000 times, with a real 10 ms sleep each time (about 30 s plus the checks),
        // before failing. The sleep gives background threads time to finish, and idling afterwards
        // delivers their posted results before done is asked.
        for (int i = 0; i < 3000; i++) {
            Thread.sleep(10);
            idleFor(stepMillis);
            if (done.call()) return;
        }
        // fail throws an AssertionError, so the test stops here.
        fail("timed out");
    }

    // ---- database ----

    // The first column of the first row, e.g. of "select count(*) ...".
    static long count(String sql, Object... args) {
        Cursor c = App.getDatabase().rawQuery(sql, strings(args));
        // The query must give at least one row: moveToFirst's result is not checked, and getLong
        // needs a current row.
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    // All rows as "a,b;c,d;".
    static String query(String sql, Object... args) {
        Cursor c = App.getDatabase().rawQuery(sql, strings(args));
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // Columns are joined with commas and each row ends in ";". A SQL NULL comes back from
            // getString as null, which StringBuilder writes as "null": rows (1,a) and (2,NULL)
            // give "1,a;2,null;". No rows give "".
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : ",").append(c.getString(i));
            sb.append(";");
        }
        c.close();
        return sb.toString();
    }

    private static String[] strings(Object[] args) {
        String[] a = new String[args.length];
        // String.valueOf turns a number into its digits and a null argument into the text "null",
        // not SQL NULL.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        return a;
    }

    // insert("items", "name", "Paint", "s_duration", 1): column/value pairs; returns the new row's id.
    static long insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        // pairs must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing value. Every value is stored as text, so "s_duration", 1 puts "1".
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        return App.getDatabase().insert(table, null, cv);
    }

    // ---- MainActivity and the screens it opens ----

    static MainActivity startMain() {
        // setup() runs create, start, postCreate, resume and visible, and idle() then runs what
        // those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    // Shows the Catalogs tab of main and picks a list in its classifier spinner, as a person does.
    static void showCatalog(MainActivity main, int position) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_catalogs);
        // Lets the tab switch finish before the spinner is looked up.
        idle();
        Spinner classifier = main.findViewById(R.id.classifier);
        classifier.setSelection(position);
        // The spinner reports a new selection only after a layout pass, so the listener is called
        // directly to switch lists now. The position is also passed as the row id.
        classifier.getOnItemSelectedListener().onItemSelected(classifier, null, position, position);
        idle();
    }

    static MainActivity openCatalog(int position) {
        MainActivity main = startMain();
        showCatalog(main, position);
        return main;
    }

    // The screen an options-menu item of main starts, built from the intent it sent.
    static <T extends Activity> ActivityController<T> openFromMenu(Activity main, int itemId, Class<T> screen) {
        // getNextStartedActivity takes the intent off the queue; if the click started nothing, it
        // returns null and the next line throws.
        shadowOf(main).clickMenuItem(itemId);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The controller is returned so that a test can go on driving the screen's lifecycle.
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        idle();
        return controller;
    }

    static View actionView(Activity main, int id) {
        // Gives null when the menu item has no action view.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).getActionView();
    }

    // ---- views ----

    static String text(View parent, int id) {
        // Any TextView subclass works, EditText included; another kind of view throws
        // ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window, dialogs shown in it excepted.
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * setText fires the field's TextWatchers, so values bound to it update at once.
     */
    static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // The message of the latest dialog, or null when none was shown.
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Throws when the latest dialog has no view with android.R.id.message, as with a picker
        // dialog.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Taps field, sets the time in the TimePickerDialog it shows and presses OK.
    static void pickTime(Activity a, int field, int hour, int minute) {
        a.findViewById(field).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The positive button calls the dialog's OnTimeSetListener with this time. Nothing is
        // idled afterwards, so the caller must idle to run anything the listener posts.
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // ---- lists ----

    // Lays the list out on a 480x4000 screen, so that its rows exist as child views.
    static RecyclerView layOut(RecyclerView rv) {
        // Under Robolectric a list has no size and so no child rows until it is measured and laid
        // out. With 4000 px, only rows that fit in that height become children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    // The row whose R.id.name text starts with name, after laying the list out; null when none does.
    static View row(RecyclerView rv, String name) {
        layOut(rv);
        // Only rows that are child views are searched. startsWith makes "Paint" also match "Paint
        // brush", and the first child in order wins.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            if (t != null && t.getText().toString().startsWith(name)) return rv.getChildAt(i);
        }
        return null;
    }

    static void tap(RecyclerView rv, String name) {
        // Throws NullPointerException when no row matches.
        row(rv, name).findViewById(R.id.swipable_content).performClick();
    }

    // A completed swipe of the row toward the start, handed to the list's ItemTouchHelper callback.
    static void swipe(RecyclerView rv, View row) {
        // ItemTouchHelper adds itself as an item decoration when attached, so it must be the
        // list's first decoration; anything else fails the cast.
        ItemTouchHelper helper = (ItemTouchHelper) rv.getItemDecorationAt(0);
        // The callback is a private field, read by reflection.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(row);
        assertTrue(callback.isItemViewSwipeEnabled());
        assertFalse(callback.isLongPressDragEnabled());
        // getMovementFlags packs the swipe directions into bits 8 to 15 and the drag directions
        // into bits 0 to 7. Shifting by 8 and masking with 0xFF gives the swipe flags, which must
        // be START alone. A row that can also be swiped to END fails.
        assertEquals(ItemTouchHelper.START, (callback.getMovementFlags(rv, holder) >> 8) & 0xFF);
        // Calling onSwiped directly skips the gesture and its animation.
        callback.onSwiped(holder, ItemTouchHelper.START);
    }

    static void swipe(RecyclerView rv, String name) {
        swipe(rv, row(rv, name));
    }

    // The snackbar's undo action.
    static void undo(Activity host) {
        // Throws NullPointerException when no snackbar is showing.
        host.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
    }

    // ---- editors and pickers ----

    // Starts the editor the host asked for; saveInto saves it and hands its result back to the host.
    static <T extends Activity> T start(Activity host, Class<T> cls) {
        // peek leaves the request queued; saveInto takes it later, so start must come first.
        ShadowActivity.IntentForResult req = shadowOf(host).peekNextStartedActivityForResult();
        assertEquals(cls.getName(), req.intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, req.intent).setup().get();
        // Moves the clock 200 ms so that short posts delayed by the editor's start run.
        idleFor(200);
        return a;
    }

    static void saveInto(Activity host, Activity editor) {
        // Takes the request that start only peeked at.
        ShadowActivity.IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
        // clickMenuItem is true only when the editor handled the save item, and the editor must
        // then be finishing.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_save));
        assertTrue(editor.isFinishing());
        // receiveResult matches the intent to its request and calls the host's onActivityResult
        // with the editor's result code and data.
        shadowOf(host).receiveResult(req.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    // PickActivity showing the list of this fragment_type (0 employers, 1 time types, 2 shift types, 3 projects, 4 items, 5 templates).
    static PickActivity pick(int type) {
        // Built without a host, so nothing receives its result.
        return Robolectric.buildActivity(PickActivity.class,
                new Intent(App.getInstance(), PickActivity.class).putExtra("fragment_type", type)).setup().get();
    }

    // Taps the named row of the picker the host has just started and hands its result back.
    static void pick(Activity host, Class<? extends Activity> picker, String name) throws Exception {
        final Activity p = start(host, picker);
        // A picker holds its list either in R.id.clients_rv or in R.id.rv.
        final RecyclerView rv = p.findViewById(p.findViewById(R.id.clients_rv) != null ? R.id.clients_rv : R.id.rv);
        // The list loads in the background; row lays the list out again on each try until the name
        // appears.
        waitFor(() -> row(rv, name) != null);
        tap(rv, name);
        ShadowActivity.IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
        // As in saveInto, the picker's result is handed to the host by hand.
        shadowOf(host).receiveResult(req.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
    }
}
