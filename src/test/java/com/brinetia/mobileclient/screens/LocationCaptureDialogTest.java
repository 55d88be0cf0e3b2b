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
import app.flow.step.GpsAccuracy;
import app.login.ClientSession;
import app.scanner.DeviceTestSession;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A GPS item's dialog: capture starts the location manager's updates and a good enough fix is kept. */
@RunWith(RobolectricTestRunner.class)
public class LocationCaptureDialogTest {
    private ClientSession session;
    private Activity screen;
    private LocationManager locations;

    @Before
    public void setUp() {
        session = DeviceTestSession.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.setupActivity(Activity.class);
        locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** As the app screen opens it for a GPS item. */
    private LocationCaptureDialog open(LocationFinder finder) {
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
        LocationCaptureDialog dialog = open(new LocationFinder(0, GpsAccuracy.Medium_100Meters, true, locations));
        dialog.findViewById(R.id.buttonLocationCaptureCapture).performClick();
        assertFalse(dialog.findViewById(R.id.buttonLocationCaptureCapture).isEnabled());

        shadowOf(locations).simulateLocation(fix(450f));
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        shadowOf(locations).simulateLocation(fix(12f));
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals(38.7223, session.location.latitude, 1e-9);
        assertEquals(-9.1393, session.location.longitude, 1e-9);
        assertEquals("12.0", session.location.accuracy);
    }
}
