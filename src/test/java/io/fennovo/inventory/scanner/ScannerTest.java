/*
 * Runs the app under Robolectric and checks that each scanner mode and device model picks its
 * scanner, and that a code from that scanner becomes a row of an open project, read as "code |
 * ×count". Tests set the mode preference and Build model through scannerMode before a project is
 * created. The camera test relies on the default camera mode instead. Each test then fakes the
 * device side: broadcasts, key events from a named input device, a binder service under "barcode",
 * or the camera sheet's callback. Results are awaited with Screens.waitFor, and reset() clears
 * shared static state after every test.
 */
package io.fennovo.inventory.scanner;

import static io.fennovo.inventory.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.barcode.BarCodeManager;
import android.barcode.BarCodeService;
import android.barcode.IBarCodeManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import io.fennovo.inventory.MainActivity;
import io.fennovo.inventory.R;
import io.fennovo.inventory.Screens;
import io.fennovo.inventory.fragments.HomeFragment;
import io.fennovo.inventory.fragments.ProjectFragment;
import io.fennovo.inventory.fragments.SettingsFragment;
import io.fennovo.inventory.scanner.camera.BarcodeBottomSheet;
import io.fennovo.inventory.scanner.camera.CameraScanner;
import io.fennovo.inventory.scanner.hardware.Nx2Scanner;
import io.fennovo.inventory.scanner.hardware.Nx6Scanner;
import io.fennovo.inventory.scanner.hardware.Nx9Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Name of the simulated scanner input device in the Nx6 test; the other device there has
     * another name, and its key is expected not to be intercepted.
     */
    static final String N3600 = "Honeywell Imaging & Mobility     N3600";

    Application app = RuntimeEnvironment.getApplication();

    /**
     * BarCodeManager.sService is static, so without nulling it here it would keep its value into
     * the next test.
     */
    @After
    public void reset() throws ReflectiveOperationException {
        Screens.reset();
        BarCodeManager.sService = null;
    }

    void scannerMode(String mode, String model) {
        // commit() writes synchronously, so the mode is stored before anything reads it; setModel
        // changes Build.MODEL, which decides the class in hardware mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scanner_mode", mode).commit();
        ShadowBuild.setModel(model);
    }

    List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // Every broadcast intent recorded for the application so far; callers only test
        // membership, so order and repeats do not matter.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void broadcastScannerReadsItsSettings() {
        MainActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Screens.waitFor("settings", () -> Screens.shown(activity) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) Screens.shown(activity);
        assertEquals("Settings", activity.getTitle());
        ListPreference mode = settings.findPreference("scanner_mode");
        // Defaults before any change: camera mode, comma separator and keyboard number input
        // switched on.
        assertEquals("camera", mode.getValue());
        assertEquals("comma", ((ListPreference) settings.findPreference("csv_separator")).getValue());
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("keyboard_input_numbers")).isChecked());
        // Broadcast mode listening for action com.example.SCAN with the code in extra "data"; the
        // project below is created after this change.
        mode.setValue("broadcast");
        ((EditTextPreference) settings.findPreference("scan_broadcast_action")).setText("com.example.SCAN");
        ((EditTextPreference) settings.findPreference("scan_broadcast_extra")).setText("data");
        activity.onSupportNavigateUp();
        Screens.waitFor("home", () -> Screens.shown(activity) instanceof HomeFragment);
        assertEquals("Inventory", activity.getTitle());

        ProjectFragment project = Screens.createProject(activity, "Dock");
        activity.sendBroadcast(new Intent("com.example.SCAN").putExtra("data", "501"));
        // Same action with the code under "value" instead of "data": it adds no row, and the
        // latest toast is expected to read "Nothing was scanned".
        activity.sendBroadcast(new Intent("com.example.SCAN").putExtra("value", "502"));
        Screens.waitFor("the broadcast code", () -> rows(project.requireView()).equals(List.of("501 | ×1")));
        assertEquals("Nothing was scanned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nx2ScannerIsSetUpAndTriggeredByBroadcasts() {
        scannerMode("hardware", "NAUTIZ_X2");
        MainActivity activity = Screens.start();
        ProjectFragment project = Screens.createProject(activity, "Nx2");
        // Creating the project has already sent these three setup broadcasts, before any scan is
        // asked for.
        assertTrue(broadcastActions().containsAll(List.of("android.intent.action.BARCODESCAN",
                "android.intent.action.BARCODEOUTPUT", "android.intent.action.FAILUREBROADCAST")));

        shadowOf(activity).clickMenuItem(R.id.action_scan);
        // The scan menu item asks for a scan by broadcast; the code comes back as SCANRESULT with
        // extra "value", not "data".
        assertTrue(broadcastActions().contains("android.intent.action.BARCODESTARTSCAN"));
        activity.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "601"));
        Screens.waitFor("the Nx2 code", () -> rows(project.requireView()).equals(List.of("601 | ×1")));
    }

    KeyEvent keyFrom(InputDevice device, int key) {
        // Arguments are downTime, eventTime, action, key code, repeat, meta state, device id and
        // scan code; setDevice makes getDevice() return this exact device, name included.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, 0, device.getId(), 0);
        shadowOf(event).setDevice(device);
        return event;
    }

    /**
     * Only the scanner device is registered with InputManager; the keyboard device exists just to
     * build a key event from another source.
     */
    @Test
    @Config(qualifiers = "qwerty")
    public void nx6ScannerTypesItsCodeThroughMainActivity() {
        scannerMode("hardware", "NAUTIZ_X6");
        InputDevice scanner = new InputDevice.Builder().setId(5).setName(N3600).build();
        InputDevice keyboard = new InputDevice.Builder().setId(6).setName("Keyboard").build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(scanner);
        MainActivity activity = Screens.start();
        ProjectFragment project = Screens.createProject(activity, "Nx6");
        assertTrue(project.scanner instanceof Nx6Scanner && project.scanner.canTrigger());

        // Shift affects only the next key: Shift, A, 7, B must build "A7b", and dispatchKeyEvent
        // must consume each key.
        int[] keys = {KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_B};
        for (int key : keys) {
            assertTrue(activity.dispatchKeyEvent(keyFrom(scanner, key)));
        }
        assertEquals("A7b", ((Nx6Scanner) project.scanner).scannerInput);
        assertEquals(false, project.scanner.interceptKeyEvent(keyFrom(keyboard, KeyEvent.KEYCODE_C)));
        // ENTER ends the code, which becomes one row.
        activity.dispatchKeyEvent(keyFrom(scanner, KeyEvent.KEYCODE_ENTER));
        Screens.waitFor("the Nx6 code", () -> rows(project.requireView()).equals(List.of("A7b | ×1")));
    }

    @Test
    public void nx9ScannerIsTriggeredThroughTheBarcodeService() {
        scannerMode("hardware", "Nautiz_X9");
        // The stub service gives its code to listeners only while open, so a row appears only if
        // creating the project opened it; the activity's base context returns a BarCodeManager
        // under "barcode".
        BarCodeService service = new BarCodeService(BarCodeManager.BCR_TYPE.TYPE_2D_N660X);
        service.code = "701";
        ShadowServiceManager.addBinderService("barcode", IBarCodeManager.class, service);
        MainActivity activity = Screens.start();
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.setSystemService("barcode", new BarCodeManager(activity));

        ProjectFragment project = Screens.createProject(activity, "Nx9");
        assertTrue(project.scanner instanceof Nx9Scanner && service.isOpen);
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        Screens.waitFor("the Nx9 code", () -> rows(project.requireView()).equals(List.of("701 | ×1")));

        // Leaving the project must close the service and remove every listener it added.
        activity.onSupportNavigateUp();
        Screens.waitFor("home", () -> !(Screens.shown(activity) instanceof ProjectFragment));
        assertEquals(false, service.isOpen);
        assertTrue(service.listeners.isEmpty());
    }

    @Test
    public void cameraSheetHandsItsResultToTheProject() {
        MainActivity activity = Screens.start();
        ProjectFragment project = Screens.createProject(activity, "Camera");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // ShadowMediaPlayer needs media info for each data source it plays; this provider gives
        // every source a default.
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        Screens.waitFor("the camera sheet", () -> project.getChildFragmentManager().findFragmentByTag("camera") != null);
        BarcodeBottomSheet closed = (BarcodeBottomSheet) project.getChildFragmentManager().findFragmentByTag("camera");
        assertFalse(closed.barcodeView.getBarcodeView().isCameraClosed());
        // The first sheet is only opened and dismissed, to check that dismissing closes the
        // camera; a fresh sheet is then looked up under the same tag.
        closed.dismiss();
        Screens.waitFor("the camera to close", () -> closed.barcodeView.getBarcodeView().isCameraClosed());

        shadowOf(activity).clickMenuItem(R.id.action_scan);
        Screens.waitFor("a new camera sheet", () -> project.getChildFragmentManager().findFragmentByTag("camera") != null);
        BarcodeBottomSheet sheet = (BarcodeBottomSheet) project.getChildFragmentManager().findFragmentByTag("camera");

        // The decoder callback is called directly with code 801 as EAN-13, with raw bytes, result
        // points and source data left null.
        sheet.callback.barcodeResult(new BarcodeResult(new Result("801", null, null, BarcodeFormat.EAN_13), null));
        Screens.waitFor("the camera code", () -> rows(project.requireView()).equals(List.of("801 | ×1")));
    }

    @Test
    public void scannerFollowsModeAndModel() {
        Context context = app;
        // Rows are mode, Build model and expected class: camera and broadcast ignore the model,
        // hardware models differ in case and in space or underscore, and both X2 and X41 map to
        // Nx2Scanner.
        String[][] cases = {
                {"camera", "any", CameraScanner.class.getName()},
                {"broadcast", "any", BroadcastScanner.class.getName()},
                {"hardware", "Nautiz X2", Nx2Scanner.class.getName()},
                {"hardware", "Nautiz X41", Nx2Scanner.class.getName()},
                {"hardware", "NAUTIZ_X6_EEA", Nx6Scanner.class.getName()},
                {"hardware", "Nautiz_X9", Nx9Scanner.class.getName()},
        };
        for (String[] c : cases) {
            scannerMode(c[0], c[1]);
            assertEquals(c[2], Scanner.create(context, null).getClass().getName());
        }
        // In hardware mode, a model that none of the rows name gives no scanner at all.
        scannerMode("hardware", "Pixel");
        assertNull(Scanner.create(context, null));
    }
}
