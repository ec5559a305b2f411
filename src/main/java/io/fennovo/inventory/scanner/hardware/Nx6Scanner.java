/*
 * Reads a scanner that types codes as key events from one specific input device, identified by its
 * name. The constructor looks for that device. interceptKeyEvent() consumes every event from it,
 * builds the code character by character and, on Enter, sends the collected text as a
 * package-restricted broadcast. initialize() registers a non-exported receiver for that action, so
 * the inherited ScanReceiver turns the broadcast into onScanResult or onScanError. startScan()
 * asks the scanner to fire by broadcasting a key event.
 */
package io.fennovo.inventory.scanner.hardware;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import io.fennovo.inventory.scanner.BroadcastScanner;
import io.fennovo.inventory.scanner.Scanner;

import java.util.List;

public class Nx6Scanner extends BroadcastScanner {
    /**
     * Both flags start false and are set only by the constructor when the named input device is
     * found.
     */
    public boolean canTrigger = false;
    public boolean hasScanner = false;

    /**
     * Characters typed so far for the current code; cleared after each Enter.
     */
    public String scannerInput = "";
    /**
     * Meta bits toggled by modifier keys since the last character, applied to the next character
     * only.
     */
    public int nextMeta = 0;

    public Nx6Scanner(Context context, Scanner.Callback callback) {
        super(context, callback);

        // The device search runs only when the configuration reports a QWERTY keyboard; otherwise,
        // or with no InputManager, the scanner stays reported as absent.
        if (context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY) {
            InputManager inputManager = context.getSystemService(InputManager.class);
            if (inputManager == null)
                return;
            int[] deviceIds = inputManager.getInputDeviceIds();
            for (int deviceId : deviceIds) {
                if (inputManager.getInputDevice(deviceId).getName().equals("Honeywell Imaging & Mobility     N3600")) {
                    hasScanner = true;
                    canTrigger = true;
                    break;
                }
            }
        }
    }

    @Override
    public boolean canTrigger() {
        return canTrigger;
    }

    @Override
    public boolean isHardware() {
        return true;
    }

    @Override
    public boolean hasScanner() {
        return hasScanner;
    }

    @Override
    public void initialize() {
        // the scan action is only sent from within this app, so the receiver is not exported
        scanReceiver = new ScanReceiver("io.fennovo.inventory.internal.SCAN", "value");
        ContextCompat.registerReceiver(context, scanReceiver,
                new IntentFilter("io.fennovo.inventory.internal.SCAN"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean interceptKeyEvent(KeyEvent event) {
        // Each null check short-circuits, so an event with no device or an unnamed device is
        // passed on untouched.
        boolean intercept = event != null && event.getDevice() != null &&
                event.getDevice().getName() != null &&
                event.getDevice().getName().equals("Honeywell Imaging & Mobility     N3600");

        if (!intercept) {
            // do nothing here, the event isnt from the scanner, dont intercept it, pass it to Android
            return false;
        }

        // from here the event comes from the scanner, so everything is intercepted for the scanner
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Enter ends a code. Keys 4, 2, space, Enter collect "42 ", which is trimmed to "42"
            // and reported as a result. An Enter after only whitespace sends an empty value, which
            // the receiver reports as a scan error.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String safeCode = scannerInput.trim();
                // hand the scanned code to the receiver registered in initialize()
                Intent intent = new Intent("io.fennovo.inventory.internal.SCAN");
                // Restricts delivery to this app's package, matching the non-exported
                // registration.
                intent.setPackage(context.getPackageName());
                intent.putExtra("value", safeCode);
                context.sendBroadcast(intent);
                scannerInput = "";
            } else if (KeyEvent.isModifierKey(event.getKeyCode())) {
                // toggle the meta state of shift, alt, ctrl and caps lock for the next character

                if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    // A modifier flips its left, right and general bits together: all three set
                    // means they are subtracted, otherwise they are added, and since they are only
                    // ever set together the check sees all or none. Shift then A yields "A", while
                    // Shift, Shift, A cancels out to "a".
                    if ((nextMeta & (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON)) == (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON)) {
                        nextMeta -= (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON);
                    } else {
                        nextMeta += (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON);
                    }
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT) {
                    if ((nextMeta & (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON)) == (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON)) {
                        nextMeta -= (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON);
                    } else {
                        nextMeta += (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON);
                    }
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT) {
                    if ((nextMeta & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON)) == (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON)) {
                        nextMeta -= (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON);
                    } else {
                        nextMeta += (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON);
                    }
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_CAPS_LOCK) {
                    if ((nextMeta & KeyEvent.META_CAPS_LOCK_ON) == (KeyEvent.META_CAPS_LOCK_ON)) {
                        nextMeta -= KeyEvent.META_CAPS_LOCK_ON;
                    } else {
                        nextMeta += KeyEvent.META_CAPS_LOCK_ON;
                    }
                }
            } else {
                // Combines the event's own meta state with the toggled bits, then resets nextMeta,
                // so a toggle, caps lock included, affects one character.
                scannerInput += (char)(event.getUnicodeChar(event.getMetaState() | nextMeta));
                nextMeta = 0;
            }
        }

        // Reached for every event from the scanner device, key-up included, so none of them reach
        // the rest of the app.
        return true;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void startScan() {
        Intent intent = new Intent("android.intent.action.KEY_EVENT");
        // key code 264 triggers the scanner
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 264));
        // Each receiver declaring this action gets its own copy, addressed to its component
        // explicitly and sent as an ordered broadcast; with no matches nothing is sent.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            Intent receiverIntent = new Intent(intent);
            receiverIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
            context.sendOrderedBroadcast(receiverIntent, null);
        }
    }

    @Override
    public void terminate() {
        super.terminate();
    }
}
