package io.fennovo.inventory;

import static io.fennovo.inventory.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import io.fennovo.inventory.fragments.HomeFragment;
import io.fennovo.inventory.fragments.ProjectFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
        System.out.println("Screen: " + activity.getTitle() + " | list: " + empty.getText()
                + " | menu: " + activity.getString(R.string.action_new_project) + ", "
                + activity.getString(R.string.action_settings) + " | ad banner below");
    }

    @Test
    public void typedCodeGoesIntoANewProjectAndCounts() {
        MainActivity activity = Screens.start();
        ProjectFragment project = Screens.createProject(activity, "Shelf A");
        assertEquals("Shelf A", activity.getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_type_code);
            Screens.answer("4006381333931");
        }
        Screens.waitFor("one entry counted twice",
                () -> rows(project.requireView()).equals(List.of("4006381333931 | ×2")));

        // up returns home, where the project is listed; a tap opens it again
        assertTrue(activity.onSupportNavigateUp());
        Screens.waitFor("home", () -> Screens.shown(activity) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) Screens.shown(activity);
        Screens.waitFor("the project listed", () -> rows(home.requireView()).equals(List.of("Shelf A | ")));
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        home.adapter.listener.onItemClick(null, home.adapter.items.get(0));
        Screens.waitFor("the project again", () -> Screens.shown(activity) instanceof ProjectFragment
                && ((ProjectFragment) Screens.shown(activity)).project != null);
        View reopened = ((ProjectFragment) Screens.shown(activity)).requireView();
        Screens.waitFor("its entry", () -> rows(reopened).equals(List.of("4006381333931 | ×2")));
    }
}
