/*
 * Drives a device scanner service entirely through broadcasts. initialize() sends three
 * configuration broadcasts, then registers the inherited receiver with fixed action and extra
 * names instead of the preference values. startScan() sends one broadcast to fire the reader.
 * Results and errors reach the callback through the inherited ScanReceiver, and terminate()
 * unregisters it.
 */
package io.fennovo.inventory.scanner.hardware;

import android.content.Context;
import android.content.Intent;

import io.fennovo.inventory.scanner.BroadcastScanner;
import io.fennovo.inventory.scanner.Scanner;

public class Nx2Scanner extends BroadcastScanner {
    public Nx2Scanner(Context context, Scanner.Callback callback) {
        super(context, callback);
    }

    /**
     * This and the next two methods return true without checking whether the device actually has a
     * reader.
     */
    @Override
    public boolean canTrigger() {
        return true;
    }

    @Override
    public boolean isHardware() {
        return true;
    }

    @Override
    public boolean hasScanner() {
        return true;
    }

    @Override
    public void initialize() {
        // configure the scanner service through broadcasts
        Intent scanIntent = new Intent("android.intent.action.BARCODESCAN");
        scanIntent.putExtra("android.intent.action.BARCODESCAN", true);
        context.sendBroadcast(scanIntent);

        Intent outputIntent = new Intent("android.intent.action.BARCODEOUTPUT");
        outputIntent.putExtra("android.intent.action.BARCODEOUTPUT", 1);
        context.sendBroadcast(outputIntent);

        Intent failureIntent = new Intent("android.intent.action.FAILUREBROADCAST");
        failureIntent.putExtra("android.intent.action.FAILUREBROADCAST", true);
        context.sendBroadcast(failureIntent);

        // then listen for the scan results
        super.initialize("android.intent.action.SCANRESULT", "value");
    }

    @Override
    public void startScan() {
        // call scanner with a broadcast
        Intent intent = new Intent("android.intent.action.BARCODESTARTSCAN");
        context.sendBroadcast(intent);
    }

    @Override
    public void terminate() {
        super.terminate();
    }
}
