/*
 * Lets the user pick a CSV or text file and choose its separator, header skip and picklist mode,
 * then builds a CsvFileReferenceMap URI from these choices and loads it to count rows. The
 * dialog's state comes from the newInstance arguments and from the optional keys picklist,
 * open_picker and file, read in onCreateView and onViewCreated. Each control change calls
 * validateInput, which reloads the map and enables Save only when loading succeeds. Opening the
 * picker may first request storage permission (code 1212); the picker activity (code 1005) returns
 * its file through onActivityResult, and Save sends the result to the target fragment.
 */
package io.fennovo.inventory.fragments.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nbsp.materialfilepicker.filter.CompositeFilter;
import com.opencsv.exceptions.CsvValidationException;
import com.nbsp.materialfilepicker.filter.FileFilter;
import com.nbsp.materialfilepicker.filter.PatternFilter;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import io.fennovo.inventory.R;
import io.fennovo.inventory.data.reference.CsvFileReferenceMap;
import io.fennovo.inventory.data.reference.EmptyReferenceMap;
import io.fennovo.inventory.data.reference.ReferenceMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class CsvFileDialogFragment extends DialogFragment {

    /**
     * The order must match the positions used by the separator listener and onViewCreated: 0 is
     * comma, 1 is semicolon.
     */
    public String[] options = new String[]{"Comma", "Semicolon"};
    public File file;

    /**
     * Replaced only after a successful load, so Save reports the last file that parsed.
     */
    public ReferenceMap referenceMap = new EmptyReferenceMap();
    public char separator = ',';
    /**
     * Either 0 or 1, written into the URI as the skip parameter.
     */
    public int skip = 0;
    public int lines = 0;
    /**
     * Minimum field count for the URI; validateInput raises it to 3 in picklist mode.
     */
    public int fields = 2;
    public boolean isPicklist = false;
    public String filePickerStartPath = null;

    public CsvFileDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    public static CsvFileDialogFragment newInstance(
            int minFields,
            String uri,
            String filePickerStartDir
    ) {
        // uri may be null, in which case onViewCreated stops after handling the file arguments.
        CsvFileDialogFragment fragment = new CsvFileDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("min_fields", minFields);
        bundle.putString("file_picker_start_path", filePickerStartDir);
        bundle.putString("uri", uri);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            // fields stays at 2 when min_fields is missing.
            fields = getArguments().getInt("min_fields", fields);
            filePickerStartPath = getArguments().getString("file_picker_start_path", null);

            // A missing or empty start path falls back to the external storage root.
            if (TextUtils.isEmpty(filePickerStartPath)) {
                filePickerStartPath = android.os.Environment.getExternalStorageDirectory().getPath();
            }
        }

        View view = inflater.inflate(R.layout.dialog_csv_file, container, false);

        AutoCompleteTextView editSep = view.findViewById(R.id.edit_ref_sep);
        editSep.setOnItemClickListener((parent, field, position, id) -> {
            // Positions index into options, so a third option would need its own branch here.
            if (position == 0) {
                separator = ',';
            } else if (position == 1) {
                separator = ';';
            }

            validateInput();
        });
        ((Switch) view.findViewById(R.id.checkRefSkip)).setOnCheckedChangeListener((button, checked) -> {
            // Checked becomes skip=1 in the URI.
            skip = checked ? 1 : 0;
            validateInput();
        });
        ((Switch) view.findViewById(R.id.checkRefPicklist)).setOnCheckedChangeListener((button, checked) -> {
            isPicklist = checked;
            validateInput();
        });
        // Save stays disabled until validateInput has loaded a file.
        view.findViewById(R.id.button_save).setEnabled(false);

        view.findViewById(R.id.button_save).setOnClickListener(button -> {
            Intent intent = new Intent();
            // The map's simple class name, its URI and the row count from the last successful load
            // go back to the caller.
            intent.putExtra("type", referenceMap.getClass().getSimpleName());
            intent.putExtra("uri", referenceMap.uri);
            intent.putExtra("lines", lines);
            intent.putExtra("name", file.getName());

            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            dismiss();
        });

        // Closes without sending a result, even after state has been saved.
        view.findViewById(R.id.button_close).setOnClickListener(button -> dismissAllowingStateLoss());

        view.findViewById(R.id.button_ref_file).setOnClickListener(button -> {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED) {
                // A start path that is missing or not a directory falls back to the storage root;
                // a null path makes the File constructor throw, which also falls back.
                try {
                    File startPath = new File(filePickerStartPath);
                    if (!startPath.exists() || !startPath.isDirectory()) {
                        filePickerStartPath = android.os.Environment.getExternalStorageDirectory().getPath();
                    }
                } catch (Exception e) {
                    filePickerStartPath = android.os.Environment.getExternalStorageDirectory().getPath();
                }

               showFilePicker(1005, filePickerStartPath);
            } else {
                // The answer arrives in onRequestPermissionsResult under code 1212.
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1212);
            }
        });

        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, options);
        int selected = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The saved csv_separator preference sets the initial separator; any value other than
        // "semicolon" means comma.
        String csvSeparator = prefs.getString("csv_separator", "comma");
        if ("comma".equals(csvSeparator)) {
            selected = 0;
            separator = ',';
        } else if ("semicolon".equals(csvSeparator)) {
            selected = 1;
            separator = ';';
        } else {
            selected = 0;
            separator = ',';
        }

        editSep.setAdapter(arrayAdapter);
        // Passing false as the second argument stops the dropdown from filtering, and this call
        // does not fire the item listener.
        editSep.setText(options[selected], false);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked; on a grant, the button is clicked again so the picker
        // opens without another tap, and a denial does nothing.
        if (requestCode == 1212 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requireView().findViewById(R.id.button_ref_file).callOnClick();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // setChecked fires the switch listener, which updates isPicklist and calls validateInput.
        if (getArguments() != null && getArguments().getBoolean("picklist", false)) {
            ((Switch) view.findViewById(R.id.checkRefPicklist)).setChecked(true);
        }

        // open_picker opens the picker at once, but only when no file is given.
        if (getArguments() != null && getArguments().getBoolean("open_picker", false) && getArguments().getString("file", null) == null) {
            view.findViewById(R.id.button_ref_file).callOnClick();
        }

        if (getArguments() != null && getArguments().getString("file", null) != null) {
            file = new File(getArguments().getString("file", null));
            validateInput();
        }

        // Without a uri argument, the controls keep their defaults and preference values.
        if (getArguments() == null || getArguments().getString("uri", null) == null) {
            return;
        }

        Uri uri = Uri.parse(getArguments().getString("uri", null));
        // The URI's path names the file, and its query parameters preset the controls.
        file = new File(uri.getPath());

        if (uri.getQueryParameter("sep") != null) {
            int position = 0;
            String sep = uri.getQueryParameter("sep");
            // Any value other than ";" selects comma.
            switch (sep) {
                case ",":
                default:
                    position = 0;
                    break;
                case ";":
                    position = 1;
                    break;
            }
            // Setting the text does not fire the item listener, so keep the separator in sync
            separator = position == 1 ? ';' : ',';
            AutoCompleteTextView editSep = view.findViewById(R.id.edit_ref_sep);
            editSep.setText(options[position], false);
        }

        // Any number above 0 turns skipping on; text that is not a number makes parseInt throw.
        if (uri.getQueryParameter("skip") != null) {
            String skipParam = uri.getQueryParameter("skip");
            ((Switch)view.findViewById(R.id.checkRefSkip)).setChecked(Integer.parseInt(skipParam) > 0);
        }

        // Only the exact value "1" turns picklist mode on.
        if (uri.getQueryParameter("picklist") != null) {
            String picklistParam = uri.getQueryParameter("picklist");
            ((Switch)view.findViewById(R.id.checkRefPicklist)).setChecked("1".equals(picklistParam));
        }

        // Posted to the Save button's queue so validation runs after onViewCreated returns, with
        // every control already set.
        view.findViewById(R.id.button_save).post(this::validateInput);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Sets the dialog window's open and close animations.
            dialog.getWindow().getAttributes().windowAnimations = R.style.AppTheme_DialogAnimation;
        }

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the chosen path under result_file_path.
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK && data != null) {
            file = new File(data.getStringExtra("result_file_path"));
            validateInput();
        }
    }

    public final void showFilePicker(int requestCode, String currentPath) {
        final ArrayList<FileFilter> filters = new ArrayList<>();

        // Only names ending in .csv or .txt match, and the match is case-sensitive.
        filters.add(new PatternFilter(Pattern.compile(".*\\.(csv|txt)$"), false));
        FileFilter compositeFilter = new CompositeFilter(filters);

        Intent intent = new Intent(getActivity(), FilePickerActivity.class);

        intent.putExtra("arg_filter", compositeFilter);
        intent.putExtra("arg_closeable", true);

        // The start path sent is always the storage root. The caller's path goes in as
        // arg_current_path.
        intent.putExtra("arg_start_path", android.os.Environment.getExternalStorageDirectory());

        // With a null path, arg_current_path is left out.
        if (currentPath != null) {
            intent.putExtra("arg_current_path", new File(currentPath));
        }

        intent.putExtra("arg_title", "Select reference file");

        // The result comes back to onActivityResult with this request code.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the reference URI from the current choices. For example, /sdcard/items.csv with
     * semicolon, skip on and picklist on gives
     * "/sdcard/items.csv?sep=;&skip=1&fields=3&picklist=1".
     */
    public final void validateInput() {
        if (file == null) {
            requireView().findViewById(R.id.button_save).setEnabled(false);
            return;
        }

        // Only a value of exactly 2 is raised, and turning picklist off later does not lower it
        // again.
        if (fields == 2 && isPicklist) {
            fields = 3;
        }

        TextView textView = requireView().findViewById(R.id.text_ref_info);
        String uri = file.getPath() + "?sep=" + separator + "&skip=" + skip + "&fields=" + fields + "&picklist=" + (isPicklist ? "1" : "0");
        CsvFileReferenceMap reference = new CsvFileReferenceMap(uri);
        try {
            reference.loadOrThrow();
            // lines is the number of entries in the loaded map, and it is also used to pick the
            // plural form of the status text.
            lines = reference.referenceMap.size();
            textView.setText(getResources().getQuantityString(
                    R.plurals.create_reference_file_status,
                    lines,
                    file.getName(),
                    lines)
            );
            referenceMap = reference;
            requireView().findViewById(R.id.button_save).setEnabled(true);

            // With open_picker, the first successful load saves by itself; the click is posted so
            // it runs after this call finishes.
            if (getArguments() != null && getArguments().getBoolean("open_picker", false)) {
                requireView().findViewById(R.id.button_save).post(() -> requireView().findViewById(R.id.button_save).callOnClick());
            }
        } catch (IOException | CsvValidationException exception) {
            // On a read or parse failure, the error text replaces the status, and the previous
            // referenceMap stays but cannot be saved.
            textView.setText(exception.getMessage());
            requireView().findViewById(R.id.button_save).setEnabled(false);
        }
    }

}
