/*
 * Checks that a print item in a running app reaches a paired Zebra printer, and that each failure
 * picks its own connector. setUp starts a device session, clears the bytes captured by
 * ConnectionBuilder, and writes a ZPL template and a 200x100 PNG into the repository. pair
 * registers a bonded Bluetooth device of a chosen class. printItem loads and validates a step with
 * three connectors, two copies and two parameters. Each test then reads the exit connector from
 * session.clientState.token and the bytes captured under "BT:" plus the MAC.
 */
package app.printing.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import app.cache.list.StorageLocation;
import app.flow.step.DevicePrintingStep;
import app.login.ClientSession;
import app.scanner.DeviceTestSession;
import app.scanner.FileStorage;

import com.zebra.sdk.comm.ConnectionBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** A print item of a running app reaching a paired Zebra printer through ClientSession.printDocument. */
@RunWith(RobolectricTestRunner.class)
public class ZebraPrintTest {
    private static final String MAC = "00:11:22:33:44:55";
    private ClientSession session;

    @Before
    public void setUp() throws Exception {
        session = DeviceTestSession.start();
        // Clears the captured bytes so output from earlier tests is not counted.
        ConnectionBuilder.received.clear();
        File repository = new File(FileStorage.getLocationDir(StorageLocation.REPOSITORY, session));
        repository.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(repository, "label.zpl"))) {
            // $Name$ is the placeholder that the pn/pv parameter pair fills with "Ada".
            out.write("^XA^FO50,50^FD$Name$^FS^XZ".getBytes(StandardCharsets.US_ASCII));
        }
        try (FileOutputStream out = new FileOutputStream(new File(repository, "logo.png"))) {
            // A 200x100 image; the item scales it to width 50, which the first test expects as
            // 50x25.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void pair(String mac, int major) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        // Builds a BluetoothClass from the raw major class value through reflection, so the test
        // can mark the device as a printer or as a phone.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, major)));
        // Replaces the whole bonded set, so a later pair call swaps out the earlier device instead
        // of adding a second one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(device)));
    }

    /** The item as the app definition gives it: template, copies, connectors and two parameters. */
    private DevicePrintingStep printItem(String template) throws Exception {
        DevicePrintingStep item = new DevicePrintingStep("P1", "Print");
        // next, errnext and unsup name the success, error and no-Bluetooth connectors; nc:2 asks
        // for two copies.
        assertTrue(item.load(session, new ArrayList<>(Arrays.asList(
                "next:e~DONE", "errnext:e~FAIL", "unsup:e~NOBT", "pf:\"\"" + template + "\"\"", "nc:2"))));
        assertTrue(item.validate(session, new ArrayList<>(Arrays.asList("pn:\"\"$Name$\"\"", "pv:\"\"Ada\"\""))));
        // The image parameter names the file, a width of 50 and the zpl language, each field after
        // a "|".
        assertTrue(item.validate(session, new ArrayList<>(Arrays.asList("pn:\"\"$image1\"\"", "pv:\"\"logo.png|dw^50|pl^zpl\"\""))));
        // Rendering the item produces no text of its own.
        assertEquals("", item.render(session.appDefinition, "", "", 1));
        return item;
    }

    @Test
    public void labelWithItsImageReachesThePairedPrinter() throws Exception {
        pair(MAC, BluetoothClass.Device.Major.IMAGING);

        // The item's execute reports success, and the connector it took is checked next.
        assertTrue(printItem("label.zpl").execute(session, session.appDefinition));

        assertEquals("DONE", session.clientState.token);
        String sent = new String(ConnectionBuilder.received.get("BT:" + MAC).toByteArray(), StandardCharsets.US_ASCII);
        String label = "^XA^FO50,50^FDAda^FS^XZ";
        // The printer is switched to the ZPL language before anything else is sent.
        assertTrue(sent, sent.startsWith("! U1 setvar \"device.languages\" \"zpl\""));
        assertTrue(sent, sent.contains("~DGlogo,50x25"));
        // Counts copies: split with limit -1 keeps trailing empties, so "xLxL" split on L gives
        // three parts, which is two labels.
        assertEquals(sent, 2, sent.split(java.util.regex.Pattern.quote(label), -1).length - 1);
        // The graphic must be downloaded before the labels that use it.
        assertTrue(sent, sent.indexOf("~DGlogo") < sent.indexOf(label));
    }

    @Test
    public void printerMissingOrUnusableGoesToTheErrorConnector() throws Exception {
        // A paired device in the PHONE class is not used as a printer, so the error connector is
        // taken.
        pair(MAC, BluetoothClass.Device.Major.PHONE);
        printItem("label.zpl").execute(session, session.appDefinition);
        assertEquals("FAIL", session.clientState.token);

        pair(MAC, BluetoothClass.Device.Major.IMAGING);
        printItem("missing.zpl").execute(session, session.appDefinition);
        assertEquals("FAIL", session.clientState.token);
        // A connection was made, but the missing template means no filled-in label text went out.
        String sent = new String(ConnectionBuilder.received.get("BT:" + MAC).toByteArray(), StandardCharsets.US_ASCII);
        assertTrue(sent, !sent.contains("^FDAda"));

        // With no Bluetooth support at all, the unsup connector is taken instead of the error one.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        printItem("label.zpl").execute(session, session.appDefinition);
        assertEquals("NOBT", session.clientState.token);
    }
}
