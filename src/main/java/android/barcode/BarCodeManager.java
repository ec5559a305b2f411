package android.barcode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * Client for the "barcode" system service. Scan results reach registered listeners on the thread
 * whose looper was current when this manager was built.
 */
public class BarCodeManager {
    public static final String TAG = "BarCodeManager";
    public final static String BARCODE_CHINESE_CHARSET = "EncodingMode";
    public static final String ACTION_PASTE = "android.textview.action.paste";
    public static final boolean DEBUG_BARCODE = true;
    public static final int MSG_BARCODE_RECEIVED = 1;

    public final Context mContext;
    public final ArrayList<BarCodeManager.OnBarCodeReceivedListener> mListeners = new ArrayList<>();
    public static IBarCodeManager sService;
    public BCR_TYPE mBcrType;

    /** Callbacks for BarCode events. */
    public interface OnBarCodeReceivedListener {
        public void OnBarCodeReceived(String barcode);
    }

    public BarCodeManager(Context context) {
        mContext = context;
    }

    /**
     * The binder proxy is cached in a static field shared by all instances. AIDL asInterface
     * returns null for a null binder, so while the service is absent sService stays null and the
     * lookup is repeated on the next call.
     */
    public static IBarCodeManager getService() {
        if (sService != null) {
            return sService;
        }
        IBinder b = ServiceManager.getService("barcode");
        sService = IBarCodeManager.Stub.asInterface(b);
        return sService;
    }

    /**
     * The service calls this on a binder thread. Each scan is posted to mHandler so that listeners
     * run on the manager's looper thread instead.
     */
    public final IBarCodeServiceCallback.Stub mServiceListener = new IBarCodeServiceCallback.Stub() {
        @Override
        public void notifyBarCodeInfor(String barCodeDate) {
            if (DEBUG_BARCODE) Log.d(TAG, "OnBarCodeReceived() " + barCodeDate);
            mHandler.obtainMessage(MSG_BARCODE_RECEIVED, barCodeDate).sendToTarget();
        }

        @Override
        public void configBarCode(byte[] data, int cmd) {
            if (DEBUG_BARCODE) Log.d(TAG, "config(BARCODE_PRTOTOCOL) cmd=" + cmd);
        }
    };

    /**
     * Uses the looper of the thread that constructs this manager. The true flag makes its messages
     * asynchronous, so sync barriers on that queue do not hold them back.
     */
    public final Handler mHandler = new Handler(Looper.myLooper(), null, true) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BARCODE_RECEIVED:
                    // Listeners are iterated over a snapshot, so a listener may add or remove
                    // listeners during dispatch without a ConcurrentModificationException.
                    ArrayList<BarCodeManager.OnBarCodeReceivedListener> clone = new ArrayList<BarCodeManager.OnBarCodeReceivedListener>(mListeners);
                    final int n = clone.size();
                    String data = (String)msg.obj;
                    for (int i=0; i<n; i++) {
                        clone.get(i).OnBarCodeReceived(data);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds a listener.
     */
    public void addListener(BarCodeManager.OnBarCodeReceivedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }

        // A listener that is already registered is ignored.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            // The service holds one registration for the whole local list. It is made only when
            // the first listener arrives. While the service is absent the listener is not kept,
            // so the next add tries again.
            if (mListeners.size() == 1) {
                try {
                    getService().addBarCodeListener(mServiceListener);
                } catch (NullPointerException ne) {
                    mListeners.remove(listener);
                } catch (RemoteException ex) {
                }
            }
        }

    }

    /**
     * Stops receiving barcode.
     */
    public void removeListener(BarCodeManager.OnBarCodeReceivedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        mListeners.remove(listener);
        // The service registration is dropped only when the last listener goes. Removing a
        // listener while the list is already empty asks the service to remove it again.
        if (mListeners.isEmpty()) {
            try {
                getService().removeBarCodeListener(mServiceListener);
            } catch (NullPointerException ne) {
            } catch (RemoteException ex) {
            }
        }
    }

    /**
     * Open the barcode scanner
     */
    public boolean open() {
        try {
            boolean result = getService().open();
            if (result) {
                // The reader type is only refreshed after a successful open. fromInteger returns
                // null for codes outside 0..3, so mBcrType can be null here.
                mBcrType = BCR_TYPE.fromInteger(getService().getBarCodeReaderType());
                Log.d(TAG, "bcr type = " + mBcrType);
            }
            return result;
        } catch (RemoteException ex) {
        } catch (Exception e) {
            Log.d(TAG, "ex: " + e.getMessage());
        }
        return false;
    }

    public boolean close() {
        try {
            return getService().close();
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
        return false;
        
    }

    /**
     * Sends binary data to the barcode engine and returns the response
     * @param pData data to send content
     * @return data received
     */
    public byte[] transreceive(byte[] pData) {
        try {
            return getService().transreceive(pData); 
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
        return null;
    }

    /**
     * Gets bar code reader type
     * @return bar code reader type
     */
    public BCR_TYPE getBarCodeReaderType() {
        // Null until open() has succeeded, or when the service reported an unmapped type code.
        return mBcrType;
    }

    /**
     * Requests parameters of the barcode engine
     * @param pData data to send content
     * @return data received
     */
    public byte[] requestParameters(byte[] pData) {
        try {
            return getService().requestParameters(pData);
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
        return null;
    }

    /**
     * Sets parameters of the barcode engine
     * @param pData data to send content
     * @return data received
     */
    public byte[] setParameters(byte[] pData) {
        try {
            return getService().setParameters(pData);
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
        return null;
    }

    /**
     * Copies the data to clip board
     * @param data data to copy; a trailing tab or carriage return is left out of the clip
     * @param append append the data to end of primary clip data
     */
    public void copyToClipboard(String data, boolean append) {
        // lastChar is 0, LAST_CHAR_CR or LAST_CHAR_TAB. Only one can apply, because both tests
        // look at the same final character.
        int lastChar = 0;
        final int LAST_CHAR_CR = 1;
        final int LAST_CHAR_TAB = 2;

        try {
            if ((data == null) || data.isEmpty()) {
                /* do nothing while data is null or empty */
                return;
            }

            ClipboardManager cService =
              (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);

            lastChar = 0;
            // A single-character string is never trimmed, so "\t" alone is copied as is.
            if (data.length()>1) {
                lastChar += data.charAt(data.length()-1) == '\t' ? LAST_CHAR_TAB : 0;
                lastChar += data.charAt(data.length()-1) == '\r' ? LAST_CHAR_CR : 0;
            }
            // The local clip drops the flagged terminator, for example "ABC\r" becomes "ABC" with
            // lastChar 1.
            ClipData clipData = ClipData.newPlainText("text", lastChar == 0 ? data : data.substring(0, data.length()-1));
            cService.setPrimaryClip(clipData);

            // The service receives the untrimmed text together with the flag, so it can see which
            // terminator was removed. Any failure in this method is swallowed.
            getService().copyToClipboard(data, append, lastChar);
        } catch (Exception e) {
        }
    }

    /**
     * Sends barcode data to the focused view
     * @param data data to send
     * @return result of send data
     */
    public boolean setBarCodeToFocusView(String data) {
        try {
            if ((data == null) || data.isEmpty()) {
                /* do nothing while data is null or empty */
                return false;
            }
            return getService().setBarCodeToFocusView(data);
        } catch (NullPointerException ne) {
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Sends a string to the barcode service
     * @param data data to send
     */
    public void sendString(String data) {
        try {
            if ((data == null) || data.isEmpty()) {
                /* do nothing while data is null or empty */
                return;
            }
            getService().sendString(data);
        } catch (Exception e) {
        }
    }

    /**
     * Get barcode decoder revision
     * @return barcode decoder revision
     */
    public String getDecoderRevision() {
        try {
            return getService().getDecoderRevision();
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
        return null;
    }

    /**
     * Restore barcode factory setting
     * @return result of restore factory
     */
    public boolean setFactoryDefault() {
        try {
            return getService().setFactoryDefault();
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
        return false;
    }

    /**
     * Control the barcode engine trigger status
     * @param on trigger the barcode engine
     */
    public void trigger(boolean on) {
        try {
            getService().trigger(on);
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
    }

    /**
     * Connect the barcode device power
     * @param on power on/off
     */
    public void enablePower(boolean on) {
        try {
            getService().enablePower(on);
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
    }

    /**
     * Set the barcode input data terminator
     * @param terminator terminator byte
     */
    public void setBarCodeTerminator(byte terminator) {
        try {
            getService().setBarCodeTerminator(terminator);
        } catch (NullPointerException ne) {
        } catch (RemoteException ex) {
        }
    }

    /**
     * Get barcode input data wait time
     * @return wait time, 0 if the service call failed
     */
    public int getBarCodeWaitTime() {
        try {
            return getService().getBarCodeWaitTime();
        } catch (NullPointerException ne) {
        } catch (RemoteException e) {
        }
        // 0 is also what a failed call returns, so it cannot be told apart from a real wait time
        // of 0.
        return 0;
    }

    /**
     * Set barcode input data wait time
     * @param time wait time, 0 is returned if the service call failed
     */
    public int setBarCodeWaitTime(int time) {
        try {
            return getService().setBarCodeWaitTime(time);
        } catch (NullPointerException ne) {
        } catch (RemoteException e) {
        }
        return 0;
    }

    /**
     * Enable AIM code ID
     * @param enable: true or false
     * @return result of set enable
     */
    public boolean enableAIMCodeId(boolean enable) {
        try {
            return getService().enableAIMCodeId(enable);
        } catch (NullPointerException ne) {
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Get API Version
     * @return API Version
     */
    public int getAPIVersion() {
        try {
            return getService().getAPIVersion();
        } catch (NullPointerException ne) {
        } catch (RemoteException e) {
        }
        return 0;
    }

    /** Chinese character set type*/
    public enum CharsetType {
        GB18030,
        UTF8,
        CHARSET_MAX,
        ;

        /**
         * Codes outside 0..1, including the CHARSET_MAX position, fall back to GB18030.
         */
        public static CharsetType fromInteger(int x) {
            switch(x) {
                case 0:
                    return GB18030;
                case 1:
                    return UTF8;
                default:
                    break;
            }
            return GB18030;
        }
    }

    /**
     * Set chinese character set
     * @param type chinese character set type
     * @return result of set chinese character set
     */
    public boolean setCharset(CharsetType type) {
        try {
            // Stores the enum ordinal, so reordering CharsetType changes the meaning of stored
            // values. Any failure, such as a missing permission, is logged and reported as false.
            Settings.System.putInt(mContext.getContentResolver(), BARCODE_CHINESE_CHARSET, type.ordinal());
            if (DEBUG_BARCODE) Log.d(TAG, "OK --> Set Charset: " + type.name());
            return true;
        } catch (Exception e) {
            Log.d(TAG, "\"" + type.name() + "\" cant change: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get chinese character set
     * @return CharsetType chinese character set
     */
    public CharsetType getCharset() {
        try {
            // Reads through the service rather than the setting written by setCharset. If the call
            // fails, the result defaults to GB18030.
            return CharsetType.fromInteger(getService().getCharset());
        } catch (RemoteException e) {
            Log.d(TAG, "getCharset: " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "getCharset: " + e.getMessage());
        }
        return CharsetType.GB18030;
    }

    /** Barcode reader type*/
    public enum BCR_TYPE {
        TYPE_UNKNOWN,
        TYPE_1D_SE955,      //1D BARCODE
        TYPE_2D_PL3307, //2D BARCODE
        TYPE_2D_N660X,
        ;

        /**
         * Unlike CharsetType, an unknown code yields null rather than a default.
         */
        public static BCR_TYPE fromInteger(int x) {
            switch(x) {
                case 0:
                    return TYPE_UNKNOWN;
                case 1:
                    return TYPE_1D_SE955;
                case 2:
                    return TYPE_2D_PL3307;
                case 3:
                    return TYPE_2D_N660X;
                default:
                    break;
            }
            return null;
        }
    }
}
