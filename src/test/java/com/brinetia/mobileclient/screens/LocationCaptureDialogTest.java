/*
 * Checks LocationCaptureDialog against Robolectric's shadow LocationManager, with fine location
 * granted and the GPS provider enabled before each test. The first test wires a LocationFinder to
 * the dialog, taps Capture and feeds fixes until one is accurate enough, then reads the location
 * stored in the session. The second runs a LocationCaptureStep on its own engine thread and lets
 * the app screen open the capture dialog. It then feeds one fix and checks that the step took its
 * Next exit.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.device.LocationFinder;
import app.engine.AppDefinition;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.flow.step.GpsAccuracy;
import app.flow.step.LocationCaptureStep;
import app.login.ClientSession;
import app.scanner.DeviceTestSession;

import com.brinetia.mobileclient.appmain.AppMain;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** A GPS item's dialog: capture starts the location manager's updates and a good enough fix is kept. */
@RunWith(RobolectricTestRunner.class)
public class LocationCaptureDialogTest {
    private ClientSession session;
    private Activity screen;
    private LocationManager locations;

    @Before
    public void setUp() {
        session = DeviceTestSession.start();
        // Grants fine location so that location updates can be requested from the shadow manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.setupActivity(Activity.class);
        locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** As the app screen opens it for a GPS item. */
    private LocationCaptureDialog open(LocationFinder finder) {
        // Wires the dialog and the finder both ways: the finder holds the dialog and the dialog
        // calls back into the finder; capture state 2 and the finder's stale flag are passed as
        // given.
        LocationCaptureDialog dialog = new LocationCaptureDialog(screen);
        dialog.setCaptureState(2, finder.isAllowStale());
        finder.setDialog(dialog);
        dialog.setCallback(finder);
        dialog.show();
        return dialog;
    }

    private static Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.7223);
        fix.setLongitude(-9.1393);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void captureKeepsTheFirstFixThatIsAccurateEnough() {
        // Medium_100Meters sets the accuracy a fix must meet: the 450 m fix below leaves the
        // dialog waiting and the 12 m fix is taken.
        LocationCaptureDialog dialog = open(new LocationFinder(0, GpsAccuracy.Medium_100Meters, true, locations));
        dialog.findViewById(R.id.buttonLocationCaptureCapture).performClick();
        // Capture stays disabled while updates are pending, so a second tap can't start another
        // request.
        assertFalse(dialog.findViewById(R.id.buttonLocationCaptureCapture).isEnabled());

        shadowOf(locations).simulateLocation(fix(450f));
        // Idling delivers the simulated fix to the listener on the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        shadowOf(locations).simulateLocation(fix(12f));
        ShadowLooper.idleMainLooper();

        // The 12 m fix closes the dialog and is written to the session; accuracy is stored as the
        // string 12.0.
        assertFalse(dialog.isShowing());
        assertEquals(38.7223, session.location.latitude, 1e-9);
        assertEquals(-9.1393, session.location.longitude, 1e-9);
        assertEquals("12.0", session.location.accuracy);
    }

    /**
     * A GPS item of a running app (an app file can't place it: its item-id key is blank): the step asks the app
     * screen, whose capture dialog takes the location manager's fix; the step goes on to its Next item.
     */
    @Test
    public void aGpsItemGetsTheFixThroughTheAppScreenAndGoesOnToItsNextItem() throws Exception {
        ScreensTestSupport.start();
        final ClientSession running = AppMain.appRepository;
        running.currentApp = new AppInfoWrapper(new AppInfo("SCRFORM", "EAST", "PROD", "Form test"));
        running.appRef = "";
        final ClientAppScreenImpl app = Robolectric.buildActivity(ClientAppScreenImpl.class).setup().get();
        // The app screen finishes on its own here, and the test waits for that before running the
        // step.
        ScreensTestSupport.idleUntil(app::isFinishing);
        // The client state the engine holds while an app's item runs.
        running.pushClientState();
        LocationManager appLocations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(appLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final LocationCaptureStep gps = new LocationCaptureStep("Where", "");
        // next leads to Arrived and errnext to NoFix, so the token shows which way the step went;
        // ti and ac are passed as given.
        gps.load(running, new ArrayList<String>(Arrays.asList("ti:30", "ac:2", "next:e~Arrived", "errnext:e~NoFix")));

        // execute waits for a fix, so it runs on its own thread while the test drives the dialog.
        Thread engine = new Thread(() -> gps.execute(running, new AppDefinition()));
        engine.start();
        // The dialog showing means the step is already waiting, so the simulated fix below isn't
        // delivered before anyone listens for it.
        ScreensTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LocationCaptureDialog);
        shadowOf(appLocations).simulateLocation(fix(30f));
        ShadowLooper.idleMainLooper();
        // A bounded join: if the step never returns, the thread stays alive and the assertion
        // below fails instead of the test hanging.
        engine.join(5000);

        assertFalse(engine.isAlive());
        assertEquals("Arrived", running.clientState.token);
        assertEquals(38.7223, running.location.latitude, 1e-9);
    }
}
