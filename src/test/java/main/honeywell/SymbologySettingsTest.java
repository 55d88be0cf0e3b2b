/*
 * Checks, under Robolectric, that a symbology change made in the barcode settings is saved and
 * then applied to the next reader. setUp registers the Intermec data collection package, sets a
 * current activity and opens the symbology_preferences file. openSettings opens the settings and
 * drains the main looper before the test reads BarcodeReader.lastCreated.
 */
package main.honeywell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import app.scanner.DeviceTestSession;
import app.scanner.ScannerSelector;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.honeywell.aidc.BarcodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The barcode settings of the main menu on a Honeywell device: defaults, the editor, saved choices. */
@RunWith(RobolectricTestRunner.class)
public class SymbologySettingsTest {
    private SharedPreferences saved;

    @Before
    public void setUp() {
        DeviceTestSession.start();
        PackageInfo aidc = new PackageInfo();
        aidc.packageName = "com.intermec.datacollectionservice";
        // Registers the package in Robolectric's package manager, so lookups of installed packages
        // find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(aidc);
        AppMain.currentActivity = Robolectric.buildActivity(AppMainScreen.class).get();
        saved = RuntimeEnvironment.getApplication().getSharedPreferences("symbology_preferences", Context.MODE_PRIVATE);
    }

    /** As the main menu's barcode settings item opens them. */
    private ScannerSelector openSettings() {
        ScannerSelector settings = new ScannerSelector();
        settings.showSymbologyPreferences();
        // Drains the main looper, so work posted by opening the settings has run before callers
        // read lastCreated.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void changedSymbologiesAreSavedAndAppliedToTheNextReader() throws Exception {
        ScannerSelector settings = openSettings();
        BarcodeReader reader = BarcodeReader.lastCreated;
        assertEquals(true, reader.getAllProperties().get("DEC_CODE128_ENABLED"));
        assertEquals(false, reader.getAllProperties().get("DEC_CODABAR_ENABLED"));
        assertEquals("autoControl", reader.getAllProperties().get("TRIG_CONTROL_MODE"));

        reader.setProperty("DEC_CODABAR_ENABLED", true);   // the person's choice in the editor
        settings.saveSymbologyPreferemces();
        settings.stopScanner();
        // The saved key is the reader property name itself, and the fallback is false, so this
        // passes only if the save wrote true.
        assertTrue(saved.getBoolean("DEC_CODABAR_ENABLED", false));

        openSettings();
        // lastCreated is read again after reopening, so this checks the newly built reader:
        // Codabar is true here, where the first open gave false.
        assertEquals(true, BarcodeReader.lastCreated.getAllProperties().get("DEC_CODABAR_ENABLED"));
    }
}
