/*
 * Tests the photo capture screen in both modes: the camera, and a picture picked from the gallery.
 * request builds the intent with the file name, the size and the source. The screen saves the
 * image on a background thread and then finishes, so each test waits for isFinishing in real time.
 * loaded reads the saved file back through a BitmapResolver over the session's local storage
 * directory. The sizes asserted imply that the small size fits a picture into 640 by 480 and keeps
 * its shape.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** A photo item's screen: takes or picks a picture, previews it, saves it where image sources find it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureImageScreenTest {
    private ClientSession session;

    @Before
    public void setUp() {
        // Every test needs a device session, because storage paths are worked out per session.
        session = DeviceTestSession.start();
    }

    private Intent request(String file, String source) {
        return new Intent(RuntimeEnvironment.getApplication(), CaptureImageScreen.class)
                .putExtra("FileName", file).putExtra("ImageSize", "small").putExtra("ImageSource", source);
    }

    /** The save task runs on a real thread: wait in real time (SystemClock.sleep only moves Robolectric's clock). */
    private static void awaitFinish(Activity screen) {
        ScreensTestSupport.idleUntil(screen::isFinishing);
    }

    @Test
    public void cameraPictureIsTakenAndSaved() {
        CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, request("shot.jpg", "CAMERA")).setup().get();
        Button ok = (Button) screen.findViewById(R.id.ok);
        Button snapshot = (Button) screen.findViewById(R.id.captureImage);
        // OK stays disabled until a picture has been taken.
        assertTrue(!ok.isEnabled());

        snapshot.performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        awaitFinish(screen);

        // The screen ends with result code 1 once the image has been saved.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(new File(FileStorage.getFullPath(session, "shot.jpg", StorageLocation.LOCAL)).exists());
    }

    /** The person picks a w x h picture in the gallery; returns the screen once it has saved it. */
    private CaptureImageScreen pick(int w, int h, String file) {
        // A solid-colour PNG of the requested size stands for the gallery picture, so the only
        // thing tested is the resizing.
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // The size is part of the URI, so each pick has its own content entry.
        Uri picked = Uri.parse("content://media/external/images/media/" + w + "x" + h);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));

        CaptureImageScreen screen = Robolectric.buildActivity(CaptureImageScreen.class, request(file, "CAMERA_ROLL")).setup().get();
        // In gallery mode, the screen opens a GET_CONTENT picker for a result as soon as it is set
        // up.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The preview is shown as soon as the picked result arrives, before the save has finished.
        assertNotNull(((ImageView) screen.findViewById(R.id.preview)).getDrawable());
        awaitFinish(screen);
        assertEquals(1, shadowOf(screen).getResultCode());
        return screen;
    }

    private Bitmap loaded(String file) {
        // The resolver has a single directory source over local storage, so the file is found the
        // same way the image sources find it.
        BitmapResolver images = new BitmapResolver(new WeakImageCache<Bitmap>());
        images.addSource(new DirectoryBitmapSource(FileStorage.getLocationDir(StorageLocation.LOCAL, session)));
        return images.getCached(file);
    }

    @Test
    public void pickedPictureIsPreviewedResizedAndLoadedByTheImageSources() {
        pick(800, 600, "picked.jpg");
        Bitmap saved = loaded("picked.jpg");
        // 800 by 600 has the same shape as the box, so scaling by 640/800 = 0.8 gives 640 by 480.
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
    }

    /** Fitting the width leaves a portrait picture too tall: it is fitted to the height, keeping its shape. */
    @Test
    public void pickedPortraitPictureIsFittedToTheHeight() {
        pick(600, 900, "portrait.jpg");
        Bitmap saved = loaded("portrait.jpg");
        // Fitting 600 by 900 to a width of 640 would make it 960 tall, which is over 480. It is
        // scaled by 480/900 instead, giving 600 * 480 / 900 = 320 wide.
        assertEquals(320, saved.getWidth());
        assertEquals(480, saved.getHeight());
    }
}
