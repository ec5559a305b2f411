/*
 * Robolectric tests that drive the app through the Screens helper. The first stores three scans in
 * a project and checks the semicolon-separated export file. The second checks the ad banner's
 * fallback text and its parsing of ad JSON, including the link opened on a click. The third checks
 * FileUtils.getDataColumn against a small content provider. Screens is reset after each test so
 * state does not carry over.
 */
package io.fennovo.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import io.fennovo.inventory.fragments.ProjectFragment;
import io.fennovo.inventory.utils.FileUtils;
import io.fennovo.library.widget.adview.AdView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportAndBannerTest {

    @After
    public void reset() throws ReflectiveOperationException {
        Screens.reset();
    }

    @Test
    public void exportWritesTheProjectWithTheChosenSeparator() throws Exception {
        // commit writes the preference synchronously, so the export reads "semicolon" before the
        // activity even starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("csv_separator", "semicolon").commit();
        MainActivity activity = Screens.start();
        ProjectFragment fragment = Screens.createProject(activity, "Cellar");
        View screen = fragment.requireView();
        fragment.onScanResult("2");
        // Inserts run on the executor, so the test polls the rows instead of checking them at
        // once.
        Screens.waitFor("2", () -> Screens.rows(screen).size() == 1);
        fragment.onScanResult("1");
        Screens.waitFor("1", () -> Screens.rows(screen).size() == 2);
        // A second scan of "2" counts onto the existing row instead of adding a third row.
        fragment.onScanResult("2");
        Screens.waitFor("2 again", () -> Screens.rows(screen).contains("2 | ×2"));

        // The menu click goes through the activity's shadow, like a user tap.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_export);
        File out = new File(activity.getExternalFilesDir(null), "Cellar.csv");
        Screens.waitFor("the export message", () -> ("Exported to " + out.getPath()).contentEquals(Screens.latestMessage()));
        // The rows come out in code order, not scan order. Each row is the quoted code and count
        // joined by ';', so "1" scanned once gives "1";"1" and "2" scanned twice gives "2";"2".
        assertEquals("\"1\";\"1\"\n\"2\";\"2\"\n", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void bannerShowsItsFallbackOrTheAd() throws JSONException {
        MainActivity activity = Screens.start();
        AdView banner = activity.findViewById(R.id.ad_view);
        // After the connectivity broadcast, the test expects the banner to show its fallback text.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.waitFor("the fallback", () -> banner.textView.getVisibility() == View.VISIBLE);
        assertEquals("Inventory - Scan, count and export your stock", banner.textView.getText().toString());

        // A response whose success flag is false is rejected with a JSONException.
        assertThrows(JSONException.class, () -> banner.updateViews("{\"success\":false}"));
        banner.updateViews("{\"success\":true,\"data\":{\"title\":\"Crates\",\"text\":\"Half price\","
                + "\"image\":\"file:///none.jpg\",\"link\":\"https://shop.example\"}}");
        // The ad's title and text are joined with " - ".
        assertEquals("Crates - Half price", banner.textView.getText().toString());
        // A click starts an activity whose data is the ad's link.
        banner.performClick();
        assertEquals(Uri.parse("https://shop.example"),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * A minimal provider. A query on /photo returns one row with a fixed path in the requested
     * column, and any other path returns an empty cursor. Every write method does nothing.
     */
    public static class DataProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes its columns from the projection, so its single value lands in
            // whatever column the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/photo")) {
                cursor.addRow(new Object[]{"/sdcard/photo.jpg"});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void dataColumnOfAContentUri() {
        // The provider is registered under the "io.fennovo.test" authority that the URIs below
        // use.
        Robolectric.setupContentProvider(DataProvider.class, "io.fennovo.test");
        assertEquals("/sdcard/photo.jpg", FileUtils.getDataColumn(RuntimeEnvironment.getApplication(),
                Uri.parse("content://io.fennovo.test/photo"), null, null));
        // The empty cursor for any other path makes getDataColumn return null.
        assertNull(FileUtils.getDataColumn(RuntimeEnvironment.getApplication(),
                Uri.parse("content://io.fennovo.test/none"), null, null));
    }
}
