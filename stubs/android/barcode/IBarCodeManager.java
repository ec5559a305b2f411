/*
 * Declares the barcode service calls and a Stub that attaches itself under DESCRIPTOR, so a lookup
 * in this process finds it.
 */
package android.barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device vendor's interface of its "barcode" system service, in the shape AIDL
 * gives it. The service itself lives on the scanner device; Stub.asInterface hands out a service
 * of this process (see BarCodeService).
 */
public interface IBarCodeManager extends IInterface {
    String DESCRIPTOR = "android.barcode.IBarCodeManager";

    void addBarCodeListener(IBarCodeServiceCallback listener) throws RemoteException;

    void removeBarCodeListener(IBarCodeServiceCallback listener) throws RemoteException;

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    int getBarCodeReaderType() throws RemoteException;

    byte[] transreceive(byte[] data) throws RemoteException;

    byte[] requestParameters(byte[] data) throws RemoteException;

    byte[] setParameters(byte[] data) throws RemoteException;

    void copyToClipboard(String data, boolean append, int lastChar) throws RemoteException;

    boolean setBarCodeToFocusView(String data) throws RemoteException;

    void sendString(String data) throws RemoteException;

    String getDecoderRevision() throws RemoteException;

    boolean setFactoryDefault() throws RemoteException;

    void trigger(boolean on) throws RemoteException;

    void enablePower(boolean on) throws RemoteException;

    void setBarCodeTerminator(byte terminator) throws RemoteException;

    int getBarCodeWaitTime() throws RemoteException;

    int setBarCodeWaitTime(int time) throws RemoteException;

    boolean enableAIMCodeId(boolean enable) throws RemoteException;

    int getAPIVersion() throws RemoteException;

    int getCharset() throws RemoteException;

    abstract class Stub extends Binder implements IBarCodeManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBarCodeManager asInterface(IBinder binder) {
            // A binder with no local interface gives null in this stub, where AIDL-generated code
            // wraps it in a proxy.
            return binder == null ? null : (IBarCodeManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
