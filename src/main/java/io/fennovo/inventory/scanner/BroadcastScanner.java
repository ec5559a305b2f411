/*
 * Receives scan results as broadcast intents sent from outside this class and forwards them to the
 * callback. initialize() reads the action and extra names from the default preferences, or the
 * overload takes them directly. It then builds a ScanReceiver and registers it for that action,
 * and terminate() unregisters it. The inner receiver reads the named string extra and reports an
 * empty or missing value as a scan error and any other value as a result.
 */
package io.fennovo.inventory.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class BroadcastScanner extends Scanner {
    /**
     * Set by initialize(); subclasses may put their own registration here, and terminate()
     * unregisters whichever instance is held.
     */
    public ScanReceiver scanReceiver;

    public BroadcastScanner(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public void initialize() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String action = prefs.getString("scan_broadcast_action", "android.intent.action.SCANRESULT");
        String extra = prefs.getString("scan_broadcast_extra", "value");
        initialize(action, extra);
    }

    @Override
    public boolean hasScanner() {
        return true;
    }

    /**
     * Nothing to start here: scans are fired elsewhere and only their results arrive through the
     * receiver.
     */
    @Override
    public void startScan() {
    }

    @Override
    public void terminate() {
        if (scanReceiver != null) {
            context.unregisterReceiver(scanReceiver);
        }
    }

    public void initialize(String action, String extra) {
        scanReceiver = new ScanReceiver(action, extra);
        context.registerReceiver(scanReceiver, new IntentFilter(action));
    }

    public class ScanReceiver extends BroadcastReceiver {
        public String action;
        public String extra;

        public ScanReceiver(String action, String extra) {
            this.action = action;
            this.extra = extra;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips intents whose action differs from the one this receiver was built with.
            if (action.equals(intent.getAction())) {
                String value = intent.getStringExtra(extra);
                if (TextUtils.isEmpty(value)) {
                    callback.onScanError();
                } else {
                    callback.onScanResult(value);
                }
            }
        }
    }
}
