package android.barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device vendor's callback interface of its "barcode" system service, in the
 * shape AIDL gives it: the service calls it with each scanned code.
 */
public interface IBarCodeServiceCallback extends IInterface {
    String DESCRIPTOR = "android.barcode.IBarCodeServiceCallback";

    void notifyBarCodeInfor(String barCodeDate) throws RemoteException;

    void configBarCode(byte[] data, int cmd) throws RemoteException;

    abstract class Stub extends Binder implements IBarCodeServiceCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBarCodeServiceCallback asInterface(IBinder binder) {
            return binder == null ? null : (IBarCodeServiceCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
