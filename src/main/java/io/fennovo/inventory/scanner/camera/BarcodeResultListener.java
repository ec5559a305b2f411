/*
 * Implemented by a parent fragment or activity to receive a barcode decoded by the camera bottom
 * sheet.
 */
package io.fennovo.inventory.scanner.camera;

import com.journeyapps.barcodescanner.BarcodeResult;

public interface BarcodeResultListener {
    void onBarcodeResult(BarcodeResult result);
}
