/*
 * Base fragment that keeps its host context as a navigation listener and swaps the activity's main
 * container to a ProjectFragment for a chosen project.
 */
package io.fennovo.inventory.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.fennovo.inventory.MainActivity;
import io.fennovo.inventory.R;
import io.fennovo.inventory.data.models.Project;

public abstract class NavigationFragment extends Fragment {

    public Navigation navigationListener;

    public interface Navigation {
        
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement Navigation.
        navigationListener = (Navigation) context;
    }

    public void showProject(Project project) {
        // Before onAttach the listener is still null, so the call does nothing.
        if (navigationListener == null) {
            return;
        }

        // The listener is also cast to MainActivity, so the host must be that activity.
        MainActivity activity = (MainActivity) navigationListener;
        Fragment fragment = new ProjectFragment();

        Bundle bundle = new Bundle();
        // Only the project's id is passed, under the key "id".
        bundle.putLong("id", project.id);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Adding to the back stack lets Back restore the previous fragment; the fragment's hash
        // code names the entry.
        transaction.addToBackStack(String.valueOf(fragment.hashCode()));
        transaction.commit();

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
