/*
 * Base type for every scan source, plus a factory that picks one from the "scanner_mode"
 * preference. Each source reports through the shared Callback, with onScanResult for the decoded
 * text or onScanError. Subclasses set up listening in initialize(), release it in terminate() and
 * may start a scan in startScan(). interceptKeyEvent lets a source consume key presses before the
 * rest of the app sees them.
 */
package io.fennovo.inventory.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import io.fennovo.inventory.scanner.camera.CameraScanner;
import io.fennovo.inventory.scanner.hardware.Nx2Scanner;
import io.fennovo.inventory.scanner.hardware.Nx6Scanner;
import io.fennovo.inventory.scanner.hardware.Nx9Scanner;

public abstract class Scanner {
    public Context context;

    public Callback callback;

    public interface Callback {
        void onScanError();
        void onScanResult(String result);
    }

    public Scanner(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Maps the preference to a subclass. "broadcast" gives BroadcastScanner, and "camera" or any
     * unrecognised value gives CameraScanner. "hardware" chooses by Build.MODEL. In hardware mode
     * a model string matching none of the cases leaves scanner null, so the caller gets null back;
     * only the hardware branch can return null.
     */
    public static Scanner create(Context context, Callback callback) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String scannerMode = sharedPref.getString("scanner_mode", "camera");

        Scanner scanner = null;

        switch (scannerMode) {
            case "broadcast":
                scanner = new BroadcastScanner(context, callback);
                break;
            case "hardware":
                // Three model strings map to Nx2Scanner, two to Nx6Scanner and one to Nx9Scanner;
                // each comparison is exact and case-sensitive.
                switch (Build.MODEL) {
                    case "NAUTIZ_X2":
                    case "Nautiz X2":
                        scanner = new Nx2Scanner(context, callback);
                        break;
                    case "NAUTIZ_X6":
                    case "NAUTIZ_X6_EEA":
                        scanner = new Nx6Scanner(context, callback);
                        break;
                    case "Nautiz_X9":
                        scanner = new Nx9Scanner(context, callback);
                        break;
                    case "Nautiz X41":
                        scanner = new Nx2Scanner(context, callback);
                        break;
                }
                break;
            case "camera":
            default:
                scanner = new CameraScanner(context, callback);
                break;
        }

        return scanner;
    }

    public abstract void initialize();

    /**
     * Return true if the scanner is a hardware one, false if using the camera
     */
    public boolean isHardware() {
        return false;
    }

    /**
     * Return true if the scanner can be triggered to start recording
     */
    public boolean canTrigger() {
        return false;
    }

    public abstract void terminate();

    public abstract boolean hasScanner();

    public abstract void startScan();

    public boolean interceptKeyEvent(KeyEvent event) {
        // default does not do interception
        return false;
    }
}
