package android.barcode;

import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the scanner device's "barcode" system service, which is not rebuilt here. It opens
 * and closes, reports its reader type, keeps the listeners it is given, and when triggered while
 * open hands them the code put under it. Engine parameters and the clipboard are not modelled.
 */
public class BarCodeService extends IBarCodeManager.Stub {
    public final ArrayList<IBarCodeServiceCallback> listeners = new ArrayList<>();
    public int readerType;
    public boolean isOpen = false;
    /** The code under the scanner, handed to the listeners by the next trigger. */
    public String code;

    public BarCodeService(BarCodeManager.BCR_TYPE readerType) {
        this.readerType = readerType.ordinal();
    }

    @Override
    public void addBarCodeListener(IBarCodeServiceCallback listener) {
        listeners.add(listener);
    }

    @Override
    public void removeBarCodeListener(IBarCodeServiceCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean open() {
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        isOpen = false;
        return true;
    }

    @Override
    public int getBarCodeReaderType() {
        return readerType;
    }

    @Override
    public void trigger(boolean on) throws RemoteException {
        if (on && isOpen) {
            for (IBarCodeServiceCallback listener : new ArrayList<>(listeners)) {
                listener.notifyBarCodeInfor(code);
            }
        }
    }

    @Override
    public byte[] transreceive(byte[] data) {
        return null;
    }

    @Override
    public byte[] requestParameters(byte[] data) {
        return null;
    }

    @Override
    public byte[] setParameters(byte[] data) {
        return null;
    }

    @Override
    public void copyToClipboard(String data, boolean append, int lastChar) {
    }

    @Override
    public boolean setBarCodeToFocusView(String data) {
        return false;
    }

    @Override
    public void sendString(String data) {
    }

    @Override
    public String getDecoderRevision() {
        return null;
    }

    @Override
    public boolean setFactoryDefault() {
        return false;
    }

    @Override
    public void enablePower(boolean on) {
    }

    @Override
    public void setBarCodeTerminator(byte terminator) {
    }

    @Override
    public int getBarCodeWaitTime() {
        return 0;
    }

    @Override
    public int setBarCodeWaitTime(int time) {
        return 0;
    }

    @Override
    public boolean enableAIMCodeId(boolean enable) {
        return false;
    }

    @Override
    public int getAPIVersion() {
        return 0;
    }

    @Override
    public int getCharset() {
        return 0;
    }
}
