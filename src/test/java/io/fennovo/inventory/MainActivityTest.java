/*
 * Robolectric tests that start MainActivity through Screens and check what a user sees. They cover
 * the empty project list with its ad banner, creating a project and typing codes into it, going up
 * to the list and back, and the dialogs and toast that report scan outcomes. Scans and saves
 * finish on background threads, so each check waits with Screens.waitFor until rows or messages
 * appear. The activity leaves a static database and view-model factory behind, so reset clears
 * both after every test.
 */
package io.fennovo.inventory;

import static io.fennovo.inventory.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import io.fennovo.inventory.data.models.Entry;
import io.fennovo.inventory.data.models.Project;
import io.fennovo.inventory.data.reference.CsvFileReferenceMap;
import io.fennovo.inventory.fragments.HomeFragment;
import io.fennovo.inventory.fragments.ProjectFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs after each test so the static database and view-model factory of one test's Application
     * do not reach the next test.
     */
    @After
    public void reset() throws ReflectiveOperationException {
        Screens.reset();
    }

    /** README's start command runs this: it prints what the first screen shows. */
    @Test
    public void startsOnTheProjectList() {
        MainActivity activity = Screens.start();

        HomeFragment home = (HomeFragment) Screens.shown(activity);
        TextView empty = home.requireView().findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        // The assertions above check that the empty-list text and the banner are visible; the
        // printed line reports the title, that text and the two menu entries.
        System.out.println("Screen: " + activity.getTitle() + " | list: " + empty.getText()
                + " | menu: " + activity.getString(R.string.action_new_project) + ", "
                + activity.getString(R.string.action_settings) + " | ad banner below");
    }

    @Test
    public void typedCodeGoesIntoANewProjectAndCounts() {
        MainActivity activity = Screens.start();
        ProjectFragment project = Screens.createProject(activity, "Shelf A");
        assertEquals("Shelf A", activity.getTitle());
        // A project screen shows the up arrow; masking the display options with DISPLAY_HOME_AS_UP
        // checks just that bit.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(R.id.action_type_code);
        // Idling lets the dialog opened by the menu click be shown before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // the keyboard switch names the mode that a tap switches to
        TextInputLayout input = ShadowDialog.getLatestDialog().findViewById(R.id.input);
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getEditText().getInputType());
        assertEquals("ABC", input.getSuffixText());
        // Tapping the end icon switches to text input. The class is masked with TYPE_MASK_CLASS so
        // that any variation bits set alongside TYPE_CLASS_TEXT do not break the comparison.
        input.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getEditText().getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals("123", input.getSuffixText());
        Screens.answer("4006381333931");
        shadowOf(activity).clickMenuItem(R.id.action_type_code);
        Screens.answer("4006381333931");
        // With no duplicate behavior set, typing the same code twice gives one row counted ×2
        // rather than two rows.
        Screens.waitFor("one entry counted twice",
                () -> rows(project.requireView()).equals(List.of("4006381333931 | ×2")));

        // up returns home, where the project is listed; a tap opens it again
        assertTrue(activity.onSupportNavigateUp());
        Screens.waitFor("home", () -> Screens.shown(activity) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) Screens.shown(activity);
        // The project row reads "Shelf A | " because its second text line is empty.
        Screens.waitFor("the project listed", () -> rows(home.requireView()).equals(List.of("Shelf A | ")));
        // Back on the list, the up flag is cleared again.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Calls the adapter's click listener directly, with a null view and the first item, in
        // place of a tap.
        home.adapter.listener.onItemClick(null, home.adapter.items.get(0));
        // Finding a ProjectFragment is not enough; the wait also needs its project to be set
        // before the rows are read.
        Screens.waitFor("the project again", () -> Screens.shown(activity) instanceof ProjectFragment
                && ((ProjectFragment) Screens.shown(activity)).project != null);
        View reopened = ((ProjectFragment) Screens.shown(activity)).requireView();
        Screens.waitFor("its entry", () -> rows(reopened).equals(List.of("4006381333931 | ×2")));
    }

    @Test
    public void scanOutcomesAreToldToTheUser() {
        MainActivity activity = Screens.start();
        ProjectFragment fragment = Screens.createProject(activity, "Hall");
        View screen = fragment.requireView();
        Project project = fragment.project;

        // Under WARN a second scan asks first, and confirming adds a separate row of ×1 instead of
        // raising the count.
        project.duplicateBehavior = Project.DuplicateBehavior.WARN;
        fragment.onScanResult("11");
        fragment.onScanResult("11");
        Screens.waitFor("the duplicate warning", () -> "11 is already in the project. Add it again?"
                .contentEquals(Screens.latestMessage()));
        Screens.latestButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor("a second row", () -> rows(screen).equals(List.of("11 | ×1", "11 | ×1")));

        // Under ERROR the duplicate is only reported; the next step does not depend on any new
        // row.
        project.duplicateBehavior = Project.DuplicateBehavior.ERROR;
        fragment.onScanResult("11");
        Screens.waitFor("the duplicate error", () -> "11 is already in the project"
                .contentEquals(Screens.latestMessage()));

        project.throwOnNullReference = true;
        // With throwOnNullReference set and a CSV reference map that has no name for 12, the scan
        // asks, and the positive button adds 12 without a name.
        project.referenceMap = new CsvFileReferenceMap("/none.csv");
        fragment.onScanResult("12");
        Screens.waitFor("the missing name", () -> "No reference name for 12"
                .contentEquals(Screens.latestMessage()));
        Screens.latestButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor("12 added anyway", () -> rows(screen).contains("12 | ×1"));

        project.duplicateBehavior = Project.DuplicateBehavior.COUNT;
        // Entry 13 is saved with count 1 and target 1 on the project's thread, so scanning it
        // under COUNT hits the target at once.
        fragment.runOnProject("13", () -> project.saveEntry(new Entry("13", null, 1, 1, null, null)));
        fragment.onScanResult("13");
        Screens.waitFor("the target message", () -> "The target count of 1 is reached"
                .contentEquals(Screens.latestMessage()));

        // A failed scan is reported by a toast, not a dialog.
        fragment.onScanError();
        assertEquals("Nothing was scanned", ShadowToast.getTextOfLatestToast());
    }
}
