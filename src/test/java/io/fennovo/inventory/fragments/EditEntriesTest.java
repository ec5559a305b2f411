/*
 * Tests editing entries from a row's popup: +1, -1, delete and set count, with undo reverting each
 * step. It also checks that leaving a project purges its soft-deleted entries and no others. Each
 * test starts a new activity and a "Store" project, and scan waits until the list shows the
 * expected rows. onExecutor runs DAO work on the entry view model's executor and blocks for the
 * result, so the test's own writes go through the same executor as the screen's work. undoEnabled
 * builds a menu through the fragment's own callbacks to read the undo item's state.
 */
package io.fennovo.inventory.fragments;

import static io.fennovo.inventory.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import io.fennovo.inventory.MainActivity;
import io.fennovo.inventory.R;
import io.fennovo.inventory.Screens;
import io.fennovo.inventory.data.models.Entry;
import io.fennovo.inventory.data.reference.CsvFileReferenceMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EditEntriesTest {
    MainActivity activity;
    ProjectFragment fragment;
    View screen;

    @Before
    public void openProject() {
        activity = Screens.start();
        fragment = Screens.createProject(activity, "Store");
        screen = fragment.requireView();
    }

    @After
    public void reset() throws ReflectiveOperationException {
        Screens.reset();
    }

    void scan(String code, String... expectedRows) {
        fragment.onScanResult(code);
        Screens.waitFor(code, () -> rows(screen).equals(List.of(expectedRows)));
    }

    /** Taps the row and then the popup's button. */
    PopupWindow tap(int row, int button) {
        RecyclerView list = screen.findViewById(R.id.list);
        // Clicking a row opens its popup, which is taken as the application's latest popup window;
        // the popup is returned so callers can check whether it closed.
        list.getChildAt(row).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
        return popup;
    }

    <T> T onExecutor(Callable<T> work) throws Exception {
        // get() blocks until the work finishes and rethrows its failure wrapped in
        // ExecutionException.
        return fragment.entryViewModel.executor.submit(work).get();
    }

    boolean undoEnabled() {
        // A PopupMenu only supplies an empty Menu to inflate into; onPrepareOptionsMenu then sets
        // the undo item's enabled state.
        Menu menu = new PopupMenu(activity, screen).getMenu();
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_undo).isEnabled();
    }

    void undo(String... expectedRows) {
        assertTrue(undoEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        Screens.waitFor("undo", () -> rows(screen).equals(List.of(expectedRows)));
    }

    @Test
    public void popupChangesAndUndoRevertsEachChange() {
        scan("21", "21 | ×1");
        // The close button dismisses the popup.
        assertFalse(tap(0, R.id.button_close).isShowing());
        PopupWindow popup = tap(0, R.id.button_inc);
        // After +1 the count layout is visible, and the popup closes.
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.layout_count).getVisibility());
        assertFalse(popup.isShowing());
        Screens.waitFor("+1", () -> rows(screen).equals(List.of("21 | ×2")));
        tap(0, R.id.button_dec);
        Screens.waitFor("-1", () -> rows(screen).equals(List.of("21 | ×1")));
        tap(0, R.id.button_delete);
        Screens.waitFor("deleted", () -> rows(screen).isEmpty());

        // Undo runs in reverse: the delete returns ×1, the -1 returns ×2, the +1 returns ×1, and
        // undoing the scan empties the list, after which undo is disabled.
        undo("21 | ×1");
        undo("21 | ×2");
        undo("21 | ×1");
        undo();
        assertFalse(undoEnabled());
    }

    @Test
    public void setCountTakesTheTypedNumber() throws Exception {
        scan("31", "31 | ×1");
        tap(0, R.id.button_set);
        Screens.answer("5");
        Screens.waitFor("count 5", () -> rows(screen).equals(List.of("31 | ×5")));

        // Sets target 6 by writing the entry directly on the executor; the row then shows "×5 of
        // 6".
        onExecutor(() -> {
            Entry entry = fragment.project.entryDao.findByCode(fragment.project.id, "31", false);
            entry.countTarget = 6;
            return fragment.project.entryDao.insert(entry);
        });
        Screens.waitFor("the target", () -> rows(screen).equals(List.of("31 | ×5 of 6")));
        tap(0, R.id.button_set);
        // Setting 7 goes past target 6, so the target message appears.
        Screens.answer("7");
        Screens.waitFor("the target message", () -> "The target count of 6 is reached"
                .contentEquals(Screens.latestMessage()));

        // While the reference map is a picklist, setting 0 keeps the entry at ×0; when it is not,
        // setting 0 removes the row.
        fragment.project.referenceMap = new CsvFileReferenceMap("/none.csv");
        ((CsvFileReferenceMap) fragment.project.referenceMap).isPicklist = true;
        tap(0, R.id.button_set);
        Screens.answer("0");
        Screens.waitFor("kept at 0 in a picklist", () -> rows(screen).equals(List.of("31 | ×0 of 6")));

        ((CsvFileReferenceMap) fragment.project.referenceMap).isPicklist = false;
        tap(0, R.id.button_set);
        Screens.answer("0");
        Screens.waitFor("removed at 0", () -> rows(screen).isEmpty());
    }

    @Test
    public void leavingTheProjectPurgesItsDeletedEntries() throws Exception {
        scan("41", "41 | ×1");
        scan("42", "41 | ×1", "42 | ×1");
        tap(0, R.id.button_delete);
        Screens.waitFor("deleted", () -> rows(screen).equals(List.of("42 | ×1")));
        long id = fragment.project.id;
        // A deleted "41" in the next project's id checks that the purge touches only this project.
        Entry elsewhere = new Entry("41", null, 1, null, null);
        elsewhere.projectId = id + 1;
        elsewhere.deleted = true;
        onExecutor(() -> fragment.project.entryDao.insert(elsewhere));

        // After going up, this project's deleted "41" is gone even when deleted rows are included,
        // "42" remains, and the other project's deleted "41" remains.
        activity.onSupportNavigateUp();
        Screens.waitFor("home", () -> Screens.shown(activity) instanceof HomeFragment);
        assertNull(onExecutor(() -> fragment.project.entryDao.findByCode(id, "41", true)));
        assertEquals("42", onExecutor(() -> fragment.project.entryDao.findByCode(id, "42", false).code));
        assertEquals("41", onExecutor(() -> fragment.project.entryDao.findByCode(id + 1, "41", true).code));
    }
}
