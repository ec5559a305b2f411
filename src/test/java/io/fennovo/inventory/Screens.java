/*
 * Static helpers that drive the app for the UI tests. start builds MainActivity through
 * Robolectric, and createProject clicks the new-project menu item, answers the name dialog and
 * waits for the project screen. waitFor polls a condition while idling the main looper, so results
 * posted from background threads get delivered. rows, latestMessage and latestButton read the
 * current list and the newest dialog, so the dialog must be opened before they are called. reset
 * must run after each test to drop the static state the app keeps.
 */
package io.fennovo.inventory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import io.fennovo.inventory.data.db.AppDatabase;
import io.fennovo.inventory.fragments.ProjectFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would: starts MainActivity, answers its dialogs, and waits for the
 * work that the screens hand to background threads.
 */
public class Screens {

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // menus and the fragment container are ready.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Closes the app's database and forgets the Application that the view model factory keeps,
     * so the next test starts with a new app, as a new process would.
     */
    public static void reset() throws ReflectiveOperationException {
        // The null check lets reset work when a test never opened the database.
        if (AppDatabase.INSTANCE != null) {
            AppDatabase.INSTANCE.close();
            AppDatabase.INSTANCE = null;
        }
        // sInstance is a private static field, so it is reached by reflection and set with a null
        // target. If the field is absent, NoSuchFieldException propagates as a
        // ReflectiveOperationException.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to ten seconds. Each round idles the main looper first, so work
        // posted by background threads runs before the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline means a condition that became true during the final
        // sleep still passes; otherwise the failure reads "timed out waiting for" plus the
        // description.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static ProjectFragment createProject(MainActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_new_project);
        answer(name);
        // The project field must also be set, not just the fragment shown, before callers use the
        // returned fragment.
        waitFor("the project screen", () -> shown(activity) instanceof ProjectFragment
                && ((ProjectFragment) shown(activity)).project != null);
        return (ProjectFragment) shown(activity);
    }

    public static Object shown(MainActivity activity) {
        // Returns the fragment in the R.id.fragment container as Object; callers cast or use
        // instanceof.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Types the text into the open input dialog and presses OK. */
    public static void answer(String text) {
        // Idles first so a dialog posted by the previous click is showing; the cast fails if the
        // newest dialog is not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText editText = ((TextInputLayout) dialog.findViewById(R.id.input)).getEditText();
        editText.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so the work posted by the OK handler runs before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first line of each row of the screen's list. */
    public static List<String> rows(View screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Only laid-out child views are read, not the adapter's items. Each entry joins text1 and
        // text2 with " | ", for example "21 | ×1", or "Shelf A | " when the second line is empty.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text1 = list.getChildAt(i).findViewById(android.R.id.text1);
            TextView text2 = list.getChildAt(i).findViewById(android.R.id.text2);
            rows.add(text1.getText() + " | " + text2.getText());
        }
        return rows;
    }

    public static CharSequence latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the AlertDialog message view; it throws if the newest dialog has no such view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    public static Button latestButton(int which) {
        // which is one of AlertDialog's button constants, such as BUTTON_POSITIVE.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }
}
