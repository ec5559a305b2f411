/*
 * Hosts every screen in one fragment container, starting with the home list and swapping in
 * settings from the options menu. The fragment back stack decides whether the up arrow is shown,
 * and pressing up pops that stack. Key events reach the hardware scanner of a shown project screen
 * before normal dispatch.
 */
package io.fennovo.inventory;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.fennovo.inventory.fragments.HomeFragment;
import io.fennovo.inventory.fragments.NavigationFragment;
import io.fennovo.inventory.fragments.ProjectFragment;
import io.fennovo.inventory.fragments.SettingsFragment;

public class MainActivity extends AppCompatActivity implements NavigationFragment.Navigation {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A restored activity gets its shown fragment back from the fragment manager, so the home
        // screen is added only on a fresh start and is never stacked over the restored one.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.fragment, new HomeFragment()).commit();
        }
        // the up arrow shows while there is a screen to go back to
        fragmentManager.addOnBackStackChangedListener(() -> getSupportActionBar()
                .setDisplayHomeAsUpEnabled(fragmentManager.getBackStackEntryCount() > 0));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The pop runs asynchronously, and the back-stack listener then updates the up arrow.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Adding the settings screen to the back stack lets back or up return to whatever
            // screen was shown before.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, new SettingsFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        // Any other id, including items the fragments added, goes to the superclass so the
        // fragments' own handlers still get it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A hardware scanner that types its codes (Nx6) gets the key events of the project screen
     * first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This is the fragment currently in the container, so a project screen buried in the back
        // stack gets no keys.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // When interceptKeyEvent returns true, the event stops here and never reaches the focused
        // view.
        if (fragment instanceof ProjectFragment && ((ProjectFragment) fragment).scanner != null
                && ((ProjectFragment) fragment).scanner.interceptKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
