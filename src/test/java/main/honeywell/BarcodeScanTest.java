/*
 * Robolectric tests that feed a barcode through the app's scanner selector and check where the
 * text ends up. setUp starts a device test session, builds the screen activity without running its
 * lifecycle, makes it the current activity and gives focus to a scannable field. Each test then
 * makes a scanner source visible to the package manager, either a reader package or a ZXing
 * capture activity, and delivers a scan. It idles the main looper or hands back an activity result
 * before asserting on the field text or the session's entry and last key.
 */
package main.honeywell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.ComponentName;

import app.action.ActionType;
import app.login.ClientSession;
import app.scanner.DeviceTestSession;
import app.scanner.ScannerSelector;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.honeywell.aidc.BarcodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scans reaching the text field of a running app: the Honeywell reader, DataWedge and the ZXing camera scanner. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    /**
     * Records what a submitted step received: the entry text and the key that ended it.
     */
    private ClientSession session;
    private ClientAppScreenImpl screen;
    private DSIEditText field;

    @Before
    public void setUp() {
        session = DeviceTestSession.start();
        // Only get() is called, so onCreate has not run and no scanner is chosen by the screen
        // itself.
        screen = Robolectric.buildActivity(ClientAppScreenImpl.class).get();
        AppMain.currentActivity = screen;
        field = new DSIEditText(screen);
        field.setScannable(true);
        screen.getFocusListener().onFocusChange(field, true);   // the field the user is in
    }

    /**
     * Registers a bare PackageInfo with the shadow package manager so a lookup of this package
     * name finds it installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void honeywellReaderPutsTheScanInTheFieldOrHandsItToTheWaitingStep() {
        install("com.intermec.datacollectionservice");
        ScannerSelector scanner = new ScannerSelector(screen, null);
        // Runs anything the constructor posted to the main looper before the reader is resumed.
        ShadowLooper.idleMainLooper();
        scanner.resumeScanner(true);

        BarcodeReader.lastCreated.present("4006381333931");
        ShadowLooper.idleMainLooper();
        assertEquals("4006381333931", field.getText());

        // A scan-only field stops taking the text, so the scan goes to the session as a submitted
        // entry ending in a carriage return.
        field.setScanOnly(true);
        BarcodeReader.lastCreated.present("0012345678905");
        ShadowLooper.idleMainLooper();
        assertEquals("0012345678905", session.entry);
        assertEquals('\r', session.lastKey);

        scanner.pauseScanner();
        // The reader is paused, so this label must not replace the entry from the previous scan.
        BarcodeReader.lastCreated.present("9999");
        ShadowLooper.idleMainLooper();
        assertEquals("0012345678905", session.entry);
    }

    /** A reader set to send Enter after a label ("9, 10": Tab and Enter) submits the step; otherwise the label stays a field's text. */
    @Test
    public void aScanEndingInTheEnterWedgeKeySubmitsTheWaitingStep() throws Exception {
        install("com.intermec.datacollectionservice");
        ScannerSelector scanner = new ScannerSelector(screen, null);
        ShadowLooper.idleMainLooper();
        scanner.resumeScanner(true);

        // With no wedge-key setting, a label ending in CR LF leaves the session entry empty.
        BarcodeReader.lastCreated.present("12345\r\n");
        ShadowLooper.idleMainLooper();
        assertEquals("", session.entry);

        BarcodeReader.lastCreated.setProperty("DPR_WEDGE_KEY_CHARS", "9, 10");
        BarcodeReader.lastCreated.present("67890\r\n");
        ShadowLooper.idleMainLooper();
        // The trailing CR LF is removed from the entry: "67890\r\n" is submitted as "67890" with a
        // carriage-return key.
        assertEquals("67890", session.entry);
        assertEquals('\r', session.lastKey);
    }

    @Test
    public void withoutAReaderTheCameraScannerAsksZXingAndItsAnswerFillsTheField() {
        ComponentName zxing = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity and its SCAN filter with the default category are registered, so an
        // implicit SCAN intent resolves to this activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(zxing);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(zxing, filter);

        // No reader package is installed here, so the screen can only pick the camera scanner.
        screen = Robolectric.buildActivity(ClientAppScreenImpl.class).create().get();   // its scanner is chosen here
        screen.getDoneClickListener().onClick(field.findViewById(R.id.buttonBarCodeLaunchZXing));

        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        // The request code is the camera-scanner action code, which identifies the result when it
        // comes back to the screen.
        assertEquals(ActionType.BarCodeCameraScanner.getCode(), asked.requestCode);
        // The decoded text is returned in the SCAN_RESULT extra of a successful result.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780201379624"));
        assertEquals("9780201379624", field.getText());
    }

    @Test
    public void dataWedgeScanIsReadFromItsBroadcast() {
        install("com.symbol.datawedge");
        final List<String> scans = new ArrayList<>();
        // A one-element array lets the anonymous receiver call the selector it is passed to while
        // that selector is being constructed.
        final ScannerSelector[] dataWedge = new ScannerSelector[1];
        dataWedge[0] = new ScannerSelector(screen, new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                scans.add(dataWedge[0].getScannedBarcode(intent));
            }
        });
        dataWedge[0].resumeScanner(true);

        // DataWedge sends the label in the data_string extra of this broadcast action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.datawedge.action.RECEIVE")
                .putExtra("com.symbol.datawedge.data_string", "5012345678900"));
        ShadowLooper.idleMainLooper();

        // Exactly one broadcast was received, and it yielded one barcode.
        assertEquals(Arrays.asList("5012345678900"), scans);
    }
}
