/*
 * Robolectric tests of BarCodeManager against a fake service registered under the "barcode" binder
 * name. They check that copying to the clipboard trims one trailing tab or carriage return and
 * that enum values come from integers. They also check that one service registration serves any
 * number of listeners and is removed only with the last one. Finally, they check that calls fail
 * without a service, and that a later listener registers once the service exists.
 */
package android.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class BarCodeManagerTest {
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetService() {
        // The manager keeps the looked-up service in a static field, so clearing it stops one
        // test's fake service from reaching the next test.
        BarCodeManager.sService = null;
    }

    String clip() {
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // This reads the text of the first item in the primary clip.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void copyToClipboardDropsOneTrailingTabOrReturn() {
        BarCodeManager manager = new BarCodeManager(context);
        manager.copyToClipboard("ABC\r", false);
        assertEquals("ABC", clip());
        manager.copyToClipboard("ABC\t", false);
        assertEquals("ABC", clip());
        // A lone tab is kept. Copying an empty string then leaves that earlier clip in place.
        manager.copyToClipboard("\t", false);
        assertEquals("\t", clip());
        manager.copyToClipboard("", false);
        assertEquals("\t", clip());
    }

    @Test
    public void typesComeFromIntegers() {
        assertEquals(BarCodeManager.BCR_TYPE.TYPE_2D_PL3307, BarCodeManager.BCR_TYPE.fromInteger(2));
        // The value 4 maps to no reader type, so the lookup returns null.
        assertNull(BarCodeManager.BCR_TYPE.fromInteger(4));
        assertEquals(BarCodeManager.CharsetType.UTF8, BarCodeManager.CharsetType.fromInteger(1));
        assertEquals(BarCodeManager.CharsetType.GB18030, BarCodeManager.CharsetType.fromInteger(2));
    }

    @Test
    public void manyListenersShareOneServiceRegistration() {
        BarCodeService service = new BarCodeService(BarCodeManager.BCR_TYPE.TYPE_1D_SE955);
        ShadowServiceManager.addBinderService("barcode", IBarCodeManager.class, service);
        BarCodeManager manager = new BarCodeManager(context);
        BarCodeManager.OnBarCodeReceivedListener first = code -> { };
        BarCodeManager.OnBarCodeReceivedListener second = code -> { };

        // Adding the first listener twice still gives one registration. Removing the first
        // listener keeps it, and removing the second, which is the last, drops it.
        manager.addListener(first);
        manager.addListener(second);
        manager.addListener(first);
        assertEquals(1, service.listeners.size());
        manager.removeListener(first);
        assertEquals(1, service.listeners.size());
        manager.removeListener(second);
        assertEquals(0, service.listeners.size());

        // The reader type is null until open is called, and open reads it from the service.
        assertNull(manager.getBarCodeReaderType());
        manager.open();
        assertEquals(BarCodeManager.BCR_TYPE.TYPE_1D_SE955, manager.getBarCodeReaderType());
    }

    @Test
    public void anAbsentServiceFailsCallsAndIsRegisteredOnALaterAdd() {
        BarCodeManager manager = new BarCodeManager(context);
        manager.addListener(code -> { });
        // Without a service, both open and close return false instead of throwing.
        assertFalse(manager.open());
        assertFalse(manager.close());

        BarCodeService service = new BarCodeService(BarCodeManager.BCR_TYPE.TYPE_1D_SE955);
        ShadowServiceManager.addBinderService("barcode", IBarCodeManager.class, service);
        // This second add finds the newly registered service and registers with it once.
        manager.addListener(code -> { });
        assertEquals(1, service.listeners.size());
    }
}
