/*
 * Reads a built-in reader through a platform barcode system service, looked up by name and cached
 * in mBarCode. initialize() adds this object as listener and opens the reader. terminate() removes
 * the listener, closes the reader and drops the cache. Each received code goes to the callback,
 * with an empty one reported as an error.
 */
package io.fennovo.inventory.scanner.hardware;

import android.annotation.SuppressLint;
import android.barcode.BarCodeManager;
import android.content.Context;
import android.text.TextUtils;

import io.fennovo.inventory.scanner.Scanner;

@SuppressLint("WrongConstant")
public class Nx9Scanner extends Scanner implements BarCodeManager.OnBarCodeReceivedListener {
    public BarCodeManager mBarCode;
    public boolean isOpen = false;

    public boolean hasScanner;
    public boolean hasCheckedForScanner = false;

    public Nx9Scanner(Context context, Scanner.Callback callback) {
        super(context, callback);
    }

    @Override
    public boolean isHardware() {
        return true;
    }

    @Override
    public boolean canTrigger() {
        // Returns the cached field, so it stays false until hasScanner() has run once.
        return hasScanner;
    }

    public final BarCodeManager getInstance() {
        if (mBarCode == null) {
            mBarCode = (BarCodeManager) context.getSystemService("barcode");
        }
        return mBarCode;
    }

    @Override
    public boolean hasScanner() {
        // The check runs once. It opens the reader only when it is not already open and treats any
        // known reader type as present. It closes the reader again in that case and records the
        // answer in hasCheckedForScanner, which terminate() does not reset.
        if (!hasCheckedForScanner) {
            if (getInstance() == null)
                hasScanner = false;
            else {
                if (!isOpen)
                    getInstance().open();
                hasScanner = getInstance().getBarCodeReaderType() != BarCodeManager.BCR_TYPE.TYPE_UNKNOWN;
                if (!isOpen)
                    getInstance().close();
            }
            hasCheckedForScanner = true;
        }
        return hasScanner;
    }

    @Override
    public void initialize() {
        if (getInstance() != null) {
            getInstance().addListener(this);
            isOpen = getInstance().open();
        }
    }

    @Override
    public void startScan() {
        getInstance().trigger(true);
    }

    @Override
    public void terminate() {
        if (mBarCode != null) {
            getInstance().removeListener(this);
            getInstance().close();
            isOpen = false;
            mBarCode = null;
        }
    }

    @Override
    public void OnBarCodeReceived(String code) {
        if (TextUtils.isEmpty(code)) {
            callback.onScanError();
        } else {
            callback.onScanResult(code);
        }
    }
}
