/*
 * Camera-mode source whose lifecycle methods do nothing. hasScanner() returns false, so callers
 * see no hardware reader and no results arrive through this object.
 */
package io.fennovo.inventory.scanner.camera;

import android.content.Context;

import io.fennovo.inventory.scanner.Scanner;

public class CameraScanner extends Scanner {
    public CameraScanner(Context context, Scanner.Callback callback) {
        super(context, callback);
    }

    @Override
    public boolean hasScanner() {
        return false;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void startScan() {

    }

    @Override
    public void terminate() {

    }
}
