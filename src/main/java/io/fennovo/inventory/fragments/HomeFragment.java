/*
 * Lists the stored projects from the project DAO's LiveData, with one line per project showing its
 * name. Tapping a row hands that project to showProject. The "new project" menu item opens an
 * input dialog for the name. The answer is inserted on the view model's executor, and the stored
 * project, with its new id, is then shown from the main thread.
 */
package io.fennovo.inventory.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import io.fennovo.inventory.R;
import io.fennovo.inventory.data.db.AppDatabase;
import io.fennovo.inventory.data.db.EntryViewModel;
import io.fennovo.inventory.data.models.Project;
import io.fennovo.inventory.scanner.Scanner;
import io.fennovo.inventory.ui.InputDialog;
import io.fennovo.inventory.ui.ItemListAdapter;

/**
 * The start screen: the stored projects by name. A tap opens one; "New project" stores one and
 * opens it.
 */
public class HomeFragment extends NavigationFragment {
    /**
     * Here the view model serves only for its executor.
     */
    public EntryViewModel entryViewModel;
    public ItemListAdapter<Project> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not run and the "new project" item would
        // not appear.
        setHasOptionsMenu(true);
        entryViewModel = new ViewModelProvider(this).get(EntryViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Only the first line gets text, so the second line of each row stays empty.
        adapter = new ItemListAdapter<>((text1, text2, project) -> text1.setText(project.name),
                (item, project) -> showProject(project));
        adapter.attachTo(view);
        // Observing with the view's lifecycle drops the observer when the view is destroyed, so a
        // recreated view does not add a second one.
        AppDatabase.getDatabase(requireContext()).projectDao().getAll()
                .observe(getViewLifecycleOwner(), adapter::setItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reset on each resume because the project and settings screens set their own
        // titles.
        requireActivity().setTitle(R.string.app_name);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() != R.id.action_new_project) {
            return super.onOptionsItemSelected(item);
        }
        // The context is captured on the main thread because the background task still needs it
        // after the dialog closes.
        Context context = requireContext();
        InputDialog.Builder builder = new InputDialog.Builder(context);
        builder.title = getString(R.string.project_name);
        builder.allowSwitch = true;
        builder.callback = new Scanner.Callback() {
            @Override
            public void onScanResult(String name) {
                // The insert runs off the main thread, since Room by default rejects queries made
                // on it.
                entryViewModel.executor.execute(() -> {
                    Project project = new Project();
                    project.name = name;
                    // The project takes the row id that insert returns, so the screen opened next
                    // refers to the stored row.
                    project.id = AppDatabase.getDatabase(context).projectDao().insert(project);
                    // showProject is posted to the view's queue so it runs on the main thread.
                    requireView().post(() -> showProject(project));
                });
            }

            @Override
            public void onScanError() {
            }
        };
        builder.show();
        return true;
    }
}
