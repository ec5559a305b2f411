/*
 * UI tests for the three ways a project gets references: a CSV file chosen in the reference file
 * dialog through the file picker, a CSV picklist whose rows become entries with targets, and a
 * reference URL answered by a local HttpServer. The field initializers start the app and create
 * the "Books" project, and reset clears the app's static state afterwards. Each test ends by
 * scanning a code and waiting for the named row. write is also used by ReferenceMapTest to create
 * its CSV files.
 */
package io.fennovo.inventory.data.reference;

import static io.fennovo.inventory.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.sun.net.httpserver.HttpServer;

import io.fennovo.inventory.MainActivity;
import io.fennovo.inventory.R;
import io.fennovo.inventory.Screens;
import io.fennovo.inventory.fragments.ProjectFragment;
import io.fennovo.inventory.fragments.dialogs.CsvFileDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferencesTest {
    /**
     * JUnit makes a new instance for each test method, so these initializers give every test its
     * own activity and project.
     */
    MainActivity activity = Screens.start();
    ProjectFragment fragment = Screens.createProject(activity, "Books");
    View screen = fragment.requireView();

    @After
    public void reset() throws ReflectiveOperationException {
        Screens.reset();
    }

    static File write(File folder, String name, String text) throws IOException {
        // mkdirs creates the folder when missing, such as "old" below storage.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    CsvFileDialogFragment openDialog() {
        shadowOf(activity).clickMenuItem(R.id.action_reference_file);
        // The dialog is shown as a fragment with the tag "reference_file".
        Screens.waitFor("the dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("reference_file") != null);
        return (CsvFileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reference_file");
    }

    void chooseSemicolon(CsvFileDialogFragment dialog) {
        AutoCompleteTextView separator = dialog.requireView().findViewById(R.id.edit_ref_sep);
        // Calls the separator list's item listener at position 1, which the status change after it
        // shows to be the semicolon.
        separator.getOnItemClickListener().onItemClick(null, null, 1, 1);
    }

    CharSequence status(CsvFileDialogFragment dialog) {
        return ((TextView) dialog.requireView().findViewById(R.id.text_ref_info)).getText();
    }

    @Test
    public void csvFilePickedInTheDialogNamesScannedCodes() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        write(storage, "items.csv", "code;name\n1;One\n2;Two\n");
        write(storage, "notes.md", "not a reference");
        write(new File(storage, "old"), "old.csv", "9;Nine\n");
        // Granting read access lets the picker list external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        CsvFileDialogFragment dialog = openDialog();
        View save = dialog.requireView().findViewById(R.id.button_save);
        // Save stays disabled until a usable file is loaded.
        assertFalse(save.isEnabled());
        dialog.requireView().findViewById(R.id.button_ref_file).performClick();
        // The file button starts the picker for a result; the test builds FilePickerActivity from
        // that intent itself.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        // The picker lists items.csv and the folder "old/" but not notes.md, so only CSV files and
        // folders are shown.
        assertEquals(List.of("items.csv", "old/"), List.of(picker.adapter.getItem(0), picker.adapter.getItem(1)));
        assertEquals(2, picker.adapter.getCount());
        // Opening the folder lists its file, back returns to the top, and choosing a file finishes
        // the picker.
        picker.open(picker.files[1]);
        assertEquals(List.of("old.csv"), List.of(picker.adapter.getItem(0)));
        picker.onBackPressed();
        picker.open(picker.files[0]);
        assertTrue(picker.isFinishing());
        // The picker's result is handed to the dialog by hand, with request code 1005.
        dialog.onActivityResult(1005, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // With the default comma each line has one value, so the file is refused and Save stays
        // disabled.
        assertEquals("Unsupported content. Require at least two values per line", status(dialog).toString());
        assertFalse(save.isEnabled());
        chooseSemicolon(dialog);
        // With semicolons the header counts as a reference, giving 3; checking skip drops it,
        // giving 2.
        assertEquals("items.csv: 3 references", status(dialog).toString());
        ((View) dialog.requireView().findViewById(R.id.checkRefSkip)).performClick();
        assertEquals("items.csv: 2 references", status(dialog).toString());
        assertTrue(save.isEnabled());
        save.performClick();

        fragment.onScanResult("2");
        // A named row shows the code and name separated by two spaces, "2  Two".
        Screens.waitFor("the named entry", () -> rows(screen).equals(List.of("2  Two | ×1")));
    }

    @Test
    public void picklistRowsBecomeEntriesWithTargets() throws IOException {
        // Code 8 is scanned before the picklist is loaded.
        fragment.onScanResult("8");
        Screens.waitFor("8", () -> rows(screen).equals(List.of("8 | ×1")));
        File file = write(RuntimeEnvironment.getApplication().getFilesDir(), "pick.csv", "7;Seven;3\n8;Eight;2\n");

        CsvFileDialogFragment dialog = openDialog();
        // Passes the path in the "result_file_path" extra without running the picker.
        dialog.onActivityResult(1005, Activity.RESULT_OK, new Intent().putExtra("result_file_path", file.getPath()));
        chooseSemicolon(dialog);
        ((View) dialog.requireView().findViewById(R.id.checkRefPicklist)).performClick();
        assertEquals("pick.csv: 2 references", status(dialog).toString());
        dialog.requireView().findViewById(R.id.button_save).performClick();
        // Existing entry 8 keeps its plain row, while 7 is added with count 0 and target 3.
        Screens.waitFor("the picklist entry", () -> rows(screen).equals(List.of("8 | ×1", "7  Seven | ×0 of 3")));
        // Loading the picklist records a change in the project.
        assertNotNull(fragment.project.lastChange);
    }

    @Test
    public void referenceUrlNamesScannedCodes() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/name", exchange -> {
            byte[] body = ("Name of " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            shadowOf(activity).clickMenuItem(R.id.action_reference_url);
            // <code> in the URL is filled with the scanned code, so scanning 5 asks for query "5"
            // and the server answers "Name of 5".
            Screens.answer("http://127.0.0.1:" + server.getAddress().getPort() + "/name?<code>");
            fragment.onScanResult("5");
            Screens.waitFor("the looked up name", () -> rows(screen).equals(List.of("5  Name of 5 | ×1")));
        } finally {
            server.stop(0);
        }
    }
}
