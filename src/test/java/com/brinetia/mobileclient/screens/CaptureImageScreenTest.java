package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import app.cache.list.StorageLocation;
import app.login.ClientSession;
import app.scanner.DeviceTestSession;
import app.scanner.FileStorage;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** A photo item's screen: takes or picks a picture, previews it, saves it where image sources find it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureImageScreenTest {
    private ClientSession session;

    @Before
    public void setUp() {
        session = DeviceTestSession.start();
    }

    private Intent request(String file, String source) {
        return new Intent(RuntimeEnvironment.getApplication(), CaptureImageScreen.class)
                .putExtra("FileName", file).putExtra("ImageSize", "small").putExtra("ImageSource", source);
    }

    private static void awaitFinish(Activity screen) {
        for (int i = 0; i < 6000 && !screen.isFinishing(); i++) {
            SystemClock.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void cameraPictureIsTakenAndSaved() {
        CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, request("shot.jpg", "CAMERA")).setup().get();
        Button ok = (Button) screen.findViewById(R.id.ok);
        Button snapshot = (Button) screen.findViewById(R.id.captureImage);
        assertTrue(!ok.isEnabled());

        snapshot.performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        awaitFinish(screen);

        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(new File(FileStorage.getFullPath(session, "shot.jpg", StorageLocation.LOCAL)).exists());
    }
}
