/*
 * Shows the entries of one project, which is loaded by the "id" argument on the view model's
 * executor. The project's entry DAO then feeds its LiveData into the list. Every change goes
 * through runOnProject: hardware or camera scans, typed codes, popup actions on an entry, undo and
 * reference-file imports. runOnProject runs the project call on the executor, turns known
 * exceptions into bottom messages (some with an "add anyway" retry) and then refreshes the options
 * menu. The scanner is set up in onResume and shut down in onPause. Leaving the screen for good
 * purges soft-deleted entries.
 */
package io.fennovo.inventory.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.journeyapps.barcodescanner.BarcodeResult;

import io.fennovo.inventory.R;
import io.fennovo.inventory.data.db.AppDatabase;
import io.fennovo.inventory.data.db.EntryDao;
import io.fennovo.inventory.data.db.EntryViewModel;
import io.fennovo.inventory.data.models.Entry;
import io.fennovo.inventory.data.models.Project;
import io.fennovo.inventory.data.reference.CsvFileReferenceMap;
import io.fennovo.inventory.data.reference.HttpReferenceMap;
import io.fennovo.inventory.data.reference.ReferenceMap;
import io.fennovo.inventory.fragments.dialogs.CsvFileDialogFragment;
import io.fennovo.inventory.scanner.Scanner;
import io.fennovo.inventory.scanner.camera.BarcodeBottomSheet;
import io.fennovo.inventory.scanner.camera.BarcodeResultListener;
import io.fennovo.inventory.ui.InputDialog;
import io.fennovo.inventory.ui.ItemListAdapter;
import io.fennovo.inventory.ui.ItemPopupWindow;
import io.fennovo.inventory.ui.MaterialAlertBottomDialogBuilder;

import java.io.File;
import java.util.Date;

/**
 * One project: its entries, and the scanner, keyboard and menu actions that change them. All
 * project and database work runs on the view model's executor, never on the main thread.
 */
public class ProjectFragment extends Fragment implements Scanner.Callback, BarcodeResultListener {
    /**
     * The two request codes are distinct so that onActivityResult and onRequestPermissionsResult
     * can each ignore answers meant for the other.
     */
    public static final int REQUEST_REFERENCE_FILE = 1;
    public static final int REQUEST_CAMERA = 2;

    /**
     * This stays null until the background load in onViewCreated finishes, so the menu code checks
     * it first.
     */
    public Project project;
    public EntryViewModel entryViewModel;
    /**
     * Every use checks this for null, including the key dispatch in MainActivity.
     */
    public Scanner scanner;
    public ItemListAdapter<Entry> adapter;

    /**
     * Both action types may throw, and runOnProject turns what they throw into a message for the
     * user.
     */
    public interface ProjectAction {
        void run() throws Exception;
    }

    public interface InputAction {
        void run(String value) throws Exception;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        entryViewModel = new ViewModelProvider(this).get(EntryViewModel.class);
        // Passing this fragment as the callback routes scanner results to onScanResult.
        scanner = Scanner.create(requireContext(), this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        adapter = new ItemListAdapter<>(this::bindEntry, this::showItemPopup);
        adapter.attachTo(view);
        // requireArguments throws if the fragment was created without arguments, so "id" must
        // always be supplied.
        long id = requireArguments().getLong("id");
        // The application context is used because the background task may outlive this fragment.
        Context context = requireContext().getApplicationContext();
        entryViewModel.executor.execute(() -> {
            // loaded once: the project keeps its reference and undo log while the fragment lives
            if (project == null) {
                Project loaded = AppDatabase.getDatabase(context).projectDao().get(id);
                // Giving the loaded project the view model's entry DAO makes its queries and
                // changes use the same DAO object as this screen.
                loaded.entryDao = entryViewModel.entryDao;
                project = loaded;
            }
            // The title and the observer need the main thread, so this part is posted to the view.
            view.post(() -> {
                requireActivity().setTitle(project.name);
                project.entryDao.getAll(project.id).observe(getViewLifecycleOwner(), adapter::setItems);
            });
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scanner != null) {
            // Paired with terminate in onPause, so the scanner is active only while this screen is
            // resumed.
            scanner.initialize();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.terminate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // soft-deleted entries are purged once the screen is left for good
        if (project != null && !requireActivity().isChangingConfigurations()) {
            // The DAO and id are copied into locals so the background task does not read the
            // fragment after it is destroyed, and isChangingConfigurations keeps a rotation from
            // purging.
            EntryDao entryDao = project.entryDao;
            long id = project.id;
            entryViewModel.executor.execute(() -> entryDao.cleanUp(id));
        }
    }

    public void bindEntry(TextView text1, TextView text2, Entry entry) {
        // Two spaces separate the code from the reference name, for example code 4006 with name
        // Salt shows as "4006  Salt". Without a name, the code stands alone.
        text1.setText(entry.refName == null ? entry.code : entry.code + "  " + entry.refName);
        // A countTarget of -1 means the entry has no target and only the count is shown. Otherwise
        // both are formatted, for example count 3 with target 5.
        text2.setText(entry.countTarget == -1 ? getString(R.string.entry_count, entry.count)
                : getString(R.string.entry_count_target, entry.count, entry.countTarget));
    }

    /**
     * Runs the action on the executor and tells the user how it went.
     */
    public void runOnProject(String code, ProjectAction action) {
        // The catches go from specific to general. The code is used both in the messages and in
        // the retries that the "add anyway" button starts.
        entryViewModel.executor.execute(() -> {
            try {
                action.run();
            } catch (Project.TargetCountException e) {
                handleTargetCountException(this, e);
            } catch (Project.DuplicateException e) {
                // Only the WARN behaviour offers a retry, which stores the code through
                // insertAsNew. Any other behaviour just reports the error.
                if (e.duplicateBehavior == Project.DuplicateBehavior.WARN) {
                    showMessage(getString(R.string.duplicate_warn, code),
                            () -> runOnProject(code, () -> project.insertAsNew(code, new Date(), null, false)));
                } else {
                    showMessage(getString(R.string.duplicate_error, code), null);
                }
            } catch (ReferenceMap.ReferenceNotFoundException e) {
                // The retry repeats insertCode with its last argument set to true.
                showMessage(getString(R.string.reference_not_found, code),
                        () -> runOnProject(code, () -> project.insertCode(code, new Date(), null, true)));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null".
                showMessage(String.valueOf(e.getMessage()), null);
            }
            // This runs after success and after failure alike, so onPrepareOptionsMenu re-reads
            // whether undo is possible.
            onUiThread(() -> requireActivity().invalidateOptionsMenu());
        });
    }

    public static void handleTargetCountException(ProjectFragment fragment, Project.TargetCountException e) {
        fragment.showMessage(fragment.getString(R.string.target_count_reached, e.targetCount), null);
    }

    /**
     * A message at the bottom; with addAnyway, a button that runs it.
     */
    public void showMessage(String message, Runnable addAnyway) {
        // Callers are usually on the executor, so the dialog is built through the view's queue.
        onUiThread(() -> {
            MaterialAlertBottomDialogBuilder builder = new MaterialAlertBottomDialogBuilder(requireContext());
            builder.setMessage(message);
            if (addAnyway != null) {
                // The button runs on the main thread, and its retry goes back to the executor
                // through runOnProject.
                builder.setPositiveButton(R.string.add_anyway, (dialog, which) -> addAnyway.run());
                builder.setNegativeButton(android.R.string.cancel, null);
            } else {
                builder.setPositiveButton(android.R.string.ok, null);
            }
            builder.show();
        });
    }

    public void onUiThread(Runnable action) {
        // After the view is destroyed, getView returns null and the action is dropped without
        // running.
        View view = getView();
        if (view != null) {
            view.post(action);
        }
    }

    @Override
    public void onScanResult(String code) {
        // Each scan is stamped with the current time, with null as the third argument and false as
        // the last.
        runOnProject(code, () -> project.insertCode(code, new Date(), null, false));
    }

    @Override
    public void onScanError() {
        Toast.makeText(requireContext(), R.string.scan_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBarcodeResult(BarcodeResult result) {
        // Camera results take the same path as hardware scans.
        onScanResult(result.getText());
    }

    /**
     * Asks for a value; the answer goes to the action on the executor.
     */
    public void askInput(String title, String value, boolean allowSwitch, InputAction action) {
        InputDialog.Builder builder = new InputDialog.Builder(requireContext());
        builder.title = title;
        builder.value = value;
        // The input is preselected only when a value is filled in.
        builder.selectInput = value != null;
        builder.allowSwitch = allowSwitch;
        builder.callback = new Scanner.Callback() {
            @Override
            public void onScanResult(String result) {
                // The entered text also serves as the code in any message.
                runOnProject(result, () -> action.run(result));
            }

            @Override
            public void onScanError() {
            }
        };
        builder.show();
    }

    public void showItemPopup(View anchor, Entry entry) {
        ItemPopupWindow popup = new ItemPopupWindow(requireContext(), anchor);
        // The count controls are shown only for projects whose duplicates are counted.
        if (project.duplicateBehavior == Project.DuplicateBehavior.COUNT) {
            popup.getContentView().findViewById(R.id.layout_count).setVisibility(View.VISIBLE);
        }
        popup.listener = (window, id) -> {
            // Popup id 4 asks for a new count, prefilled with the current one. Id 3 increments the
            // count, 0 decrements it and 1 removes the entry. Any other id does nothing but still
            // closes the popup with true.
            if (id == 4) {
                EntryScanCallback callback = new EntryScanCallback(this, entry);
                askInput(getString(R.string.count), String.valueOf(entry.count), false, callback::onScanResult);
            } else if (id == 3) {
                runOnProject(entry.code, () -> project.incrementCount(entry));
            } else if (id == 0) {
                runOnProject(entry.code, () -> project.decrementCount(entry));
            } else if (id == 1) {
                runOnProject(entry.code, () -> project.removeCode(entry));
            }
            return true;
        };
        popup.showAsDropDown(anchor, 0, 0, popup.gravity);
    }

    public void scan() {
        // Tries in order: a hardware scanner that can be triggered, then the camera if permission
        // is already granted, and otherwise a permission request that calls scan again once the
        // user grants it.
        if (scanner != null && scanner.hasScanner() && scanner.canTrigger()) {
            scanner.startScan();
        } else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            new BarcodeBottomSheet().show(getChildFragmentManager(), "camera");
        } else {
            // The fragment's own request sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera is requested, so the first result decides. A denial does nothing.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scan();
        }
    }

    /**
     * Reverts the last change without logging a new one.
     */
    public void undo() {
        // There is no code here because no scan is involved. The undo menu item is enabled only
        // while hasUndoChanges is true.
        runOnProject(null, () -> {
            // The newest change is taken off the log, so each further undo goes one step further
            // back.
            Project.Change change = project.changes.remove(project.changes.size() - 1);
            Entry entry = project.entryDao.get(change.id);
            // ADD is undone by soft-deleting the entry, REMOVE by restoring it, and INC and DEC by
            // stepping the count back. The entry is then written back through insert.
            switch (change.type) {
                case ADD:
                    entry.deleted = true;
                    break;
                case INC:
                    entry.count--;
                    break;
                case DEC:
                    entry.count++;
                    break;
                case REMOVE:
                    entry.deleted = false;
                    break;
            }
            project.entryDao.insert(entry);
        });
    }

    public void showReferenceFile() {
        // Only a CSV map has a file to prefill. With an HTTP map or no map at all, the dialog
        // opens empty.
        String uri = project.referenceMap instanceof CsvFileReferenceMap ? project.referenceMap.uri : null;
        CsvFileDialogFragment dialog = CsvFileDialogFragment.newInstance(2, uri, null);
        // Setting this fragment as target brings the chosen file back to onActivityResult under
        // REQUEST_REFERENCE_FILE.
        dialog.setTargetFragment(this, REQUEST_REFERENCE_FILE);
        dialog.show(getParentFragmentManager(), "reference_file");
    }

    /**
     * The reference file's result: its map names new codes, and a picklist's rows become entries
     * with their count as target.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_REFERENCE_FILE || resultCode != Activity.RESULT_OK) {
            return;
        }
        CsvFileReferenceMap referenceMap = new CsvFileReferenceMap(data.getStringExtra("uri"));
        runOnProject(null, () -> {
            // The map is loaded before it is assigned, so a failing load leaves the project's
            // previous map in place and is shown as a message.
            referenceMap.load();
            project.referenceMap = referenceMap;
            for (ReferenceMap.PickEntry pickEntry : referenceMap.getPickList()) {
                // Codes that already have an entry that is not deleted are skipped, so loading the
                // same picklist again does not add duplicate rows.
                if (project.entryDao.findByCode(project.id, pickEntry.code, false) == null) {
                    // A new pick row starts at count 0.
                    project.saveEntry(new Entry(pickEntry.code, pickEntry.text, 0, pickEntry.count, null, new Date()));
                }
            }
        });
    }

    public void export() {
        // The file is named after the project, for example "Cellar.csv" in the app's external
        // files folder.
        File out = new File(requireContext().getExternalFilesDir(null), project.name + ".csv");
        // The setting is read on the main thread. Only "semicolon" gives ';', and any other value,
        // including the default "comma", gives ','.
        String separator = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("csv_separator", "comma");
        runOnProject(null, () -> {
            project.export(out, "semicolon".equals(separator) ? ';' : ',', "lastScan");
            showMessage(getString(R.string.exported, out.getPath()), null);
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.project, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Undo stays disabled until the project has loaded.
        menu.findItem(R.id.action_undo).setEnabled(project != null && project.hasUndoChanges());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Until the project loads, every item goes to the superclass, so no action can reach a
        // null project.
        if (project == null) {
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_scan) {
            scan();
        } else if (id == R.id.action_type_code) {
            // A typed code is stored like a scanned one, and askInput runs it through
            // runOnProject.
            askInput(getString(R.string.code), null, true, code -> project.insertCode(code, new Date(), null, false));
        } else if (id == R.id.action_undo) {
            undo();
        } else if (id == R.id.action_reference_file) {
            showReferenceFile();
        } else if (id == R.id.action_reference_url) {
            askInput(getString(R.string.action_reference_url), null, true,
                    url -> project.referenceMap = new HttpReferenceMap(url));
        } else if (id == R.id.action_export) {
            export();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
