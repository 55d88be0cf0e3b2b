package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import app.cache.list.StorageLocation;
import app.image.source.BitmapResolver;
import app.image.source.DirectoryBitmapSource;
import app.image.source.WeakImageCache;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

    @Test
    public void pickedPictureIsPreviewedResizedAndLoadedByTheImageSources() {
        Bitmap big = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));   // the host's java2d starts here, not racing the save task
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));

        CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, request("picked.jpg", "CAMERA_ROLL")).setup().get();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        assertNotNull(((ImageView) screen.findViewById(R.id.preview)).getDrawable());
        awaitFinish(screen);
        assertEquals(1, shadowOf(screen).getResultCode());

        BitmapResolver images = new BitmapResolver(new WeakImageCache<Bitmap>());
        images.addSource(new DirectoryBitmapSource(FileStorage.getLocationDir(StorageLocation.LOCAL, session)));
        Bitmap saved = images.getCached("picked.jpg");
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
    }
}
