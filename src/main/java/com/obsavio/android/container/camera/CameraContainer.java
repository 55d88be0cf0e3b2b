/*
 * Wraps the legacy Android Camera API as a container that shows a live preview in a TextureView,
 * takes still photos, records video with MediaRecorder, and scans barcodes from preview frames
 * with ZBar. buildLayout creates the TextureView and registers this object as its surface
 * listener. When the surface becomes available, the camera is found, opened and attached, with a
 * frame callback for scanning. Commands arrive as event types through applyType. Photos are saved
 * on an AsyncTask, and the static pendingCaptures counter keeps buildLayout from rebuilding until
 * each save finishes. onPause and unload stop the preview at once but queue the camera release as
 * a layout task.
 */
package com.obsavio.android.container.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.ContainerLifecycle;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraContainer extends Container implements TextureView.SurfaceTextureListener, ContainerLifecycle {
    /**
     * Null until openCamera succeeds, and set back to null when the camera is released on a face
     * change, pause or unload. Most methods check it before use.
     */
    private Camera camera;
    /**
     * Created lazily by initRecorder and set to null by releaseRecorder. startVideoCapture reads
     * null after prepareRecorder as the sign that prepare failed.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Index passed to Camera.open and Camera.getCameraInfo. initCamera stores findCameraId's
     * result here even when it is -1, meaning no camera matched.
     */
    private int cameraId = 0;
    /**
     * Set by findCameraId and read by SavePictureTask to decide whether a portrait photo is
     * mirrored.
     */
    private boolean isFrontCamera = false;
    /**
     * Backing values for the read-only "photo" and "scanvalue" properties; both are null until the
     * first saved photo or successful scan.
     */
    private String lastPhotoPath, lastScanValue;
    /**
     * Static, so it is shared by every CameraContainer. It rises before each takePicture and falls
     * on failure or in SavePictureTask.onPostExecute; buildLayout returns early while it is above
     * zero.
     */
    private static int pendingCaptures = 0;
    /**
     * Three states: null means never set, and onSurfaceTextureAvailable turns null into true.
     * buildLayout restarts the preview only when this is non-null and true.
     */
    private Boolean previewEnabled = null;
    private final ShutterListener shutterCallback = new ShutterListener(getContext(), this);
    private final Camera.PictureCallback pictureCallback = new PictureTakenCallback();
    /**
     * Display rotation recorded by the last buildLayout; onSurfaceTextureUpdated compares against
     * it to spot a device rotation.
     */
    private int lastRotation;
    private Display display;
    private TextureView previewView;
    /**
     * Starting from 0, frames 1 to 11 only increment it and frame 12 finds it above 10, scans and
     * resets it, so one frame in twelve is scanned.
     */
    private int frameCounter; // Frame counter to help reduce processor load when using the barcode scanner.
    /**
     * Created in applyAttributes. It also holds the symbols of the last scan, which
     * BarcodeFrameCallback reads after a hit.
     */
    private ImageScanner imageScanner;

    static {
        // Runs once when the class is first loaded, so the native library is loaded before any
        // instance or ZBar scanner exists.
        System.loadLibrary("iconv");
    }

    public CameraContainer(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    private int findCameraId() {
        // Stays -1 when no camera faces the requested way.
        int result = -1;
        int cameraCount = Camera.getNumberOfCameras();

        // Comes from the "face" property, which defaults to BACK.
        CameraFace face = (CameraFace) propertyManager.getObject("face"); // Are we looking for a back camera or front camera?
        for (int i = 0; i < cameraCount; i++) { // Loop through all available cameras.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo(); // Get the camera info.
            Camera.getCameraInfo(i, cameraInfo);

            // The first camera in index order that matches wins. For example, with cameras [back,
            // front] and face FRONT, index 0 is skipped and 1 is returned. Any face other than
            // FRONT selects a back camera.
            if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT&&face.equals(CameraFace.FRONT)) { // Front facing camera is desired and requested.
                result = i; // Set the result to the current camera.
                isFrontCamera = true;
                break;
            } else if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK&&!face.equals(CameraFace.FRONT)) { // Back facing camera is desired and requested.
                result = i; // Set the result to the current camera.
                isFrontCamera = false;
                break;
            }
        }

        return result;
    }

    /**
     * Opens the camera only when none is held, but reapplies zoom, focus mode and preview size on
     * every call, so a repeat call reconfigures an open camera. A RuntimeException from opening or
     * configuring is logged and swallowed, which can leave camera null.
     */
    private void openCamera() {
        try {
            if (camera == null) {
                Logger2.info("Camera", "Connecting to camera...");
                camera = Camera.open(cameraId);
            }

            Camera.Parameters params = camera.getParameters();
            params.setZoom(0); // Set the camera to the minimum zoom level.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO); // The camera autofocuses continuously.

            // The container's layout width and height bound the preview; findPreviewSize returns
            // the largest supported size that fits them.
            Camera.Size previewSize = findPreviewSize(getLayoutParams().width, getLayoutParams().height); // Find the appropriate preview size.
            params.setPreviewSize(previewSize != null ? previewSize.width : 0, previewSize.height); // Set the preview size.
            camera.setParameters(params);
        } catch (RuntimeException e) { // Couldn't open the camera.
            Logger2.error("Camera", e, "Couldn't open camera: %s", e.getMessage());
        }
    }
    
    /**
     * findCameraId runs on every call, so a changed "face" property takes effect here. When the id
     * is -1, openCamera is not called and camera keeps its previous value.
     */
    private void initCamera() {
        Logger2.info("Camera", "Initializing camera.");
        cameraId = findCameraId(); // Find the camera matching the requested face.
        if (cameraId < 0) { // No matching camera is available.
            Toast.makeText(getContext(), "No front facing camera found.", Toast.LENGTH_LONG).show();
        } else {
            openCamera();
        }
    }

    @SuppressWarnings("deprecation")
	private void initRecorder() {
		Logger2.info("Camera", "Camera video recorder mode initializing.");
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}
		camera.unlock(); // Unlock the camera.

		mediaRecorder.setOnErrorListener(new RecorderErrorListener());
		mediaRecorder.setOnInfoListener(new RecorderInfoListener());
		mediaRecorder.setCamera(camera); // Set the camera.		
		mediaRecorder.setAudioSource (MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource (MediaRecorder.VideoSource.DEFAULT);
		
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		mediaRecorder.setProfile(profile);

        mediaRecorder.setOutputFile(ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + "videorecorder-temp.mp4"); // Make a temporary video to write/record to.
        Logger2.info("Camera", "Recording to %s", ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + "videorecorder-temp.mp4");
        // The limit is in milliseconds: 600000 ms is 10 minutes.
        mediaRecorder.setMaxDuration(600000); // 10 minutes maximum.
        mediaRecorder.setMaxFileSize(500000000L); // Approximately 500 MB.
        // Both properties hold a name relative to the external files directory, which is how
        // stopVideoCapture and saveVideoToAlbum find the file.
        propertyManager.setValue("asset", "videorecorder-temp.mp4");
        propertyManager.setValue("video", "videorecorder-temp.mp4");
    }

    /**
     * On either failure the recorder is released, so mediaRecorder becomes null, and
     * startVideoCapture checks for exactly that.
     */
    private void prepareRecorder() {
        try {
            mediaRecorder.prepare(); // Prepare the media recorder for use.
        } catch (IllegalStateException e) { // Illegal state.
            Logger2.error("Camera", e.getMessage());
            releaseRecorder();
        } catch (IOException e) { // I/O exception.
            Logger2.error("Camera", e.getMessage());
            releaseRecorder();
        }    
    }

    /**
     * The listener is cleared before the view is removed so the old surface sends no further
     * callbacks to this container.
     */
    private void removePreview() { // Unset the surface listener and remove the preview.
        if (previewView != null) {
	        previewView.setSurfaceTextureListener(null);
	        removeView(previewView);
	        previewView = null;
        }
    }

    /**
     * Runs on the layout queue. Dropping previewView makes buildLayout create a new TextureView,
     * and its new surface reaches onSurfaceTextureAvailable, which reopens the camera with the
     * current face.
     */
    private void resetPreview() {
        ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(this) {
            @Override
            public void execute() {
                removeView(previewView);
                previewView = null;
                Logger2.info("Camera", "Reset preview.");
                buildLayout();
            }

            @Override
            public String toString() {
                return "CameraContainer: reset preview";
            }
        });
    }

    /**
     * Requires a non-null mediaRecorder; each caller checks this first. reset is called before
     * release, and the field is cleared so the next start calls initRecorder again.
     */
    private void releaseRecorder() {
        mediaRecorder.reset(); // Reset the media recorder.
        Logger2.verbose("Camera", "Releasing recorder.");
        mediaRecorder.release(); // Release the media recorder.
        mediaRecorder = null;
    }

    /**
     * Runs the "onsave" attribute's action through the root view's action manager; any exception
     * is logged and dropped.
     */
    private void runSaveAction() {
        String action = getAttributeManager().getString("onsave", this);
        try {
            getRootView().getActionManager().runAction(action, this, getVariables(), this);
        } catch (Exception e) {
            Logger2.error("Camera", "Error running save action");
        }
    }

    /**
     * Same as runSaveAction but for the "oncapture" attribute, run after a video recording stops.
     */
    private void runCaptureAction() {
        String action = getAttributeManager().getString("oncapture", this);
        try {
            getRootView().getActionManager().runAction(action, this, getVariables(), this);
        } catch (Exception e) {
            Logger2.error("Camera", "Error running capture action");
        }
    }

    /**
     * Renames the file named by "asset" to the current time in whole seconds plus ".mp4" in the
     * same directory; for example, 1234567 ms gives "1234.mp4". "asset" and "video" then hold the
     * new name, the path is registered in the MediaStore video table, and onsave runs.
     */
    private void saveVideoToAlbum() {
        ContentValues values = new ContentValues(2);

        File oldFile = new File(ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + this.propertyManager.getString("asset"));
        String newName = Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".mp4";
        File newFile = new File(ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + newName);
        oldFile.renameTo(newFile);

        propertyManager.setValue("asset", newName);
        propertyManager.setValue("video", newName);

        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, newFile.toString());
        WireFragment.getCurrentActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        runSaveAction();
    }

    /**
     * "recording" is set to true before preparing and set back to false if prepare fails. The
     * orientation hint is applied before prepare, as MediaRecorder requires.
     */
    private void startVideoCapture() {
        notifyUserActivity();
        propertyManager.setBoolean("recording", true);

        if (mediaRecorder == null) { // The media recorder isn't initialized.
            initRecorder(); // Initialize the media recorder.
        }

        mediaRecorder.setOrientationHint(getCameraRotation()); // Set the video orientation.
        prepareRecorder(); // Prepare the video recorder for recording.
        if (mediaRecorder == null) { // Prepare failed and the recorder was released.
            propertyManager.setBoolean("recording", false);
            return;
        }
        mediaRecorder.start(); // Start the video recording.
    }

    /**
     * Requires an active recording; applyType and onPause check "recording" before calling it.
     * After stop the recorder is released, so the next start builds a new one, and the file size
     * is logged for the asset path.
     */
    private void stopVideoCapture() {
        mediaRecorder.stop(); // Stop the MediaRecorder.
        releaseRecorder(); // Release the MediaRecorder.

        propertyManager.setBoolean("recording",  false); // We are no longer recording.
        runCaptureAction(); // Run the capture action.
        notifyUserActivity();

        File file = new File(ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + this.propertyManager.getString("asset"));
        Logger2.info("Camera", "File saved to " + ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + this.propertyManager.getString("asset"));
        Logger2.info("Camera", "File size is %d", file.length());
    }

    /**
     * Fits the preview's aspect ratio inside the container and centres it. Example: a 1000x1000
     * container on a portrait device with a 640x480 preview uses 480x640. heightRatio is 1.5625
     * and widthRatio is about 2.083, so the ratio is 1.5625, giving 750x1000 at x=125, y=0.
     */
    private WireLayout.LayoutParams getAdjustedLayoutParams() {
        WireLayout.LayoutParams result = new WireLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height);

        int baseWidth = result.width;
        int baseHeight = result.height;

        // Without a camera there is no preview size, so the container's own size is returned.
        if (camera == null) {
            return result;
        }

        Camera.Size size = camera.getParameters().getPreviewSize();
        // On a device that is not landscape, the preview's width and height are swapped before
        // fitting.
        int width = DeviceMatcher.isLandscapeDevice() ? size.width : size.height;
        int height = DeviceMatcher.isLandscapeDevice() ? size.height : size.width;

        float heightRatio = baseHeight / (float) height;
        float widthRatio = baseWidth / (float) width;

        float ratio = Math.min(heightRatio, widthRatio);

        result.width = (int) (width * ratio);
        result.height = (int) (height * ratio);
        result.x = (baseWidth - result.width) / 2;
        result.y = (baseHeight - result.height) / 2;

        return result;
    }

    /**
     * Combines the sensor orientation with the display rotation. Back camera: orientation 90 at
     * rotation 0 gives 90. Front camera: orientation 270 at rotation 90 gives (270+90)%360 = 0,
     * then (360-0)%360 = 0. Used for the preview, the recorder hint and photo rotation.
     */
    private int getCameraRotation() { // Determine the current rotation the camera should be at.
        Camera.CameraInfo info = new Camera.CameraInfo(); // Get the camera info.
        Camera.getCameraInfo(cameraId, info);

        int rotation = rotationToDegrees(getRotationModifier());
        int result;

        if (info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation)%360;
            // A front camera's image is mirrored, so its angle is negated modulo 360.
            result = (360-result)%360;
        } else { // Capture logic for back camera.
            // Adding 360 keeps the value non-negative before the modulo; for example, orientation
            // 90 at rotation 270 gives (90-270+360)%360 = 180.
            result = (info.orientation - rotation + 360)%360;
        }

        return result;
    }

    /**
     * Returns the current activity's Surface.ROTATION_* constant, which rotationToDegrees turns
     * into degrees.
     */
    private int getRotationModifier() {
        WindowManager wm = (WindowManager) WireFragment.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Run the onscan action.
     */
    private void runScanAction(Container source) {
        // The "onscan" attribute is read from this container's attribute manager, resolved against
        // source. The action runs in source's root action manager with source's variables; a null
        // attribute means nothing runs.
        String action = getAttributeManager().getString("onscan", source);
        if (action != null) {
            try {
                source.getRootView().getActionManager().runAction(action, source, source.getVariables(), this);
            } catch (Exception e) {
                Logger2.error("Camera", e, "There was an error running capture action %s: %s.", action, e.getMessage());
            }
        }
    }

    /**
     * Run the oncapture action of the given capture target. The target is a container other than the CameraContainer,
     * such as an Image container which displays a captured camera still image.
     * 
     * @param source The Container that should get the captured image.
     */
    private void runCaptureTargetAction(Container source) {
        // Unlike runScanAction, the "oncapture" attribute is read from the target's own attribute
        // manager.
        String action = source.getAttributeManager().getString("oncapture", source);
        if (action != null) {
            try {
                source.getRootView().getActionManager().runAction(action, source, source.getVariables(), this);
            } catch (Exception e) {
                Logger2.error("Camera", e, "There was an error running capture action %s: %s.", action, e.getMessage());
            }
        }
    }

    @Override
    public void unload() {
        if (camera != null) {
            camera.stopPreview();
            previewEnabled = false;
            ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(this) {
                @Override
                public void execute() {
                    Logger2.info("Camera", "Releasing the camera.");
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }

                @Override
                public String toString() {
                    return "CameraContainer: release camera on unload.";
                }
            });
        }

        // The preview view is removed right away, before the queued release runs.
        removePreview();
        
    }

    /**
     * Infers the device's natural orientation from the rotation and the current configuration. A
     * device reporting ROTATION_90 with a portrait configuration, for example, is naturally
     * landscape; every other mismatch-free case returns portrait.
     */
    int getDeviceDefaultOrientation() { // Returns the static device default orientation.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE); // Get the Window Manager service.
        Configuration config = getResources().getConfiguration(); // Get the configuration according to the device, by using the resources.
        int rotation = windowManager.getDefaultDisplay().getRotation(); // Get the current rotation.

        if ( ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) && config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else if ( ( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ) && config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public void onPause() {
        if(mediaRecorder != null) {
            if(propertyManager.getBoolean("recording")) { // The video is still recording. Stop it now.
                stopVideoCapture();
            } else { // Just release the mediarecorder.
                releaseRecorder(); // Release the MediaRecorder.
            }
        }

        if (camera != null) {
            Logger2.verbose("Camera", "Stopping preview.");
            camera.stopPreview(); // Stop the preview screen on the camera.
            ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(this) {
                @Override
                public void execute() {
                    Logger2.info("Camera", "Releasing the camera.");
                    camera.setPreviewCallback(null);

                    camera.release(); // Release the camera.
                    camera = null;
                }
    
                @Override
                public String toString() {
                    return "CameraContainer: release camera";
                }
            });
        }

        removePreview();
    }
    
    @Override
    public void onCreate(Bundle bundle) { // Nothing to do.
    }

    @Override
    public void restoreState(Map<String, String> state) { // Nothing to restore.
    }

    @Override
    public void onResume() {
        Logger2.info("Camera", "Resuming the camera.");
        buildLayout();
    }

    @Override
    public void onStart() { // Nothing to do.
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Initialize and open the camera.
        initCamera();

        try {
            if (camera != null) {
                camera.setDisplayOrientation(getCameraRotation()); // Set the camera orientation flag.
                camera.setPreviewTexture(surface); // Configure the camera preview through the Surface texture.

                camera.setPreviewCallback(new BarcodeFrameCallback());

                if (previewEnabled == null) {
                    previewEnabled = Boolean.TRUE; // Enable the preview by default.
                }

                if (previewEnabled) { // Start the preview unless it's disabled.
                    camera.startPreview();
                }
            } else {
                Logger2.warn("Camera", "No surface texture after initCamera().");
            }
        } catch (IOException e) {
            // setPreviewTexture is the call that throws IOException.
            Logger2.error("Camera", e, "I/O exception in camera: %s.", e.getMessage());
        }

        String type = getAttributeManager().getString("type", this);
        if (camera != null && type != null && type.equalsIgnoreCase("video")) {
            initRecorder();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mediaRecorder != null) {
            releaseRecorder();
            try {
                Logger2.verbose("Camera", "Reconecting to the camera.");
                camera.reconnect();
            } catch (IOException e) {
                Logger2.error("Camera", e.getMessage());
            }
        }
        initCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (lastRotation != display.getRotation()) {
            ApplicationContext.getInstance().getWire().queueLayout(this);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void applyAttributes() {
        super.applyAttributes();

        propertyManager.addProperty(new StringProperty("album", Property.Access.ReadWrite)); // Property for storing the directory.
        
        // Defaults to BACK and accepts only CameraFace values. toString lowercases the value, so
        // BACK prints as "back".
        propertyManager.addProperty(new ListValidatedProperty<CameraFace>("face", Property.Access.ReadWrite, CameraFace.BACK, CameraFace.values()) { // Property for validating the 'face' i.e. Front Camera vs. Back Camera.
            @Override
            public void setValue(CameraFace value) {
                super.setValue(value);
                // Changing face while the camera is open releases it and rebuilds the preview. The
                // new surface runs findCameraId with the new face. When the camera is closed, the
                // new face takes effect at the next open.
                if (camera != null) { // The camera is initialized; release it and switch cameras.
                    Logger2.verbose("Camera", "Releasing camera (new face value, switching cameras).");
                    // The frame callback is cleared before stopping and releasing, so no frame
                    // arrives for a released camera.
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;

                    resetPreview();
                }
            }

            @Override
            public String toString() {
                return getValue().toString().toLowerCase(Locale.US);
            }
        });

        // "asset", "video" and "recording" are read-only from outside; this class sets them itself
        // through setValue and setBoolean.
        propertyManager.addProperty(new StringProperty("asset", Property.Access.ReadOnly));

        propertyManager.addProperty(new StringProperty("video", Property.Access.ReadOnly));

        propertyManager.addProperty(new BooleanProperty("recording", Property.Access.ReadOnly));

        // SavePictureTask saves to this name, under FileUtils' storage directory, when the
        // "outputfile" attribute is present.
        propertyManager.addProperty(new StringProperty("outputfile", Property.Access.ReadWrite));

        // Defaults to CAMERA; BarcodeFrameCallback compares this property with BARCODESCAN on
        // every frame.
        propertyManager.addProperty(new ListValidatedProperty<CameraType>("type", Property.Access.ReadWrite, CameraType.CAMERA,
            CameraType.values()));

        // The getter returns lastPhotoPath each time it is read, so the value follows the most
        // recent saved photo.
        propertyManager.addProperty(new StringProperty("photo", Property.Access.ReadOnly) {
            @Override
            public String getValue() {
                return lastPhotoPath;
            }
        });

        // Defaults to HIGH, which compresses portrait photos at JPEG quality 100.
        propertyManager.addProperty(new ListValidatedProperty<PhotoQuality>("photoquality", Property.Access.ReadWrite,
            PhotoQuality.HIGH, PhotoQuality.values()));

        propertyManager.addProperty(new StringProperty("scanvalue", Property.Access.ReadOnly) {
            @Override
            public String getValue() {
                return lastScanValue;
            }
        });

        display = WireFragment.currentActivity.getWindowManager().getDefaultDisplay();
        ((WireFragment) WireFragment.getInstance()).addListener(this);

        imageScanner = new ImageScanner();
    }

    @Override
    public void buildLayout() { // Build the layout.
        Logger2.verbose("Camera", "Building camera layout: %s.", getPath());

        super.buildLayout();

        if (pendingCaptures > 0) { // If we're doing a capture, return.
            return;
        }

        if (camera != null) { // Pause the camera.
            camera.stopPreview();
        }

        // The TextureView is created once and reused; removePreview and resetPreview set it to
        // null to force a new one.
        if (previewView == null) { // Build the layout.
            previewView = new TextureView(WireFragment.getCurrentActivity());
            addView(previewView);
        }

        // The listener is set on every build because removePreview clears it.
        previewView.setSurfaceTextureListener(this);

        // The x and y offsets from getAdjustedLayoutParams are applied through setX and setY to
        // centre the preview.
        previewView.setLayoutParams(getAdjustedLayoutParams());
        previewView.setX(((WireLayout.LayoutParams)previewView.getLayoutParams()).x);
        previewView.setY(((WireLayout.LayoutParams)previewView.getLayoutParams()).y);

        // One retry is made; a second RuntimeException propagates out of buildLayout.
        if (camera != null) { // Set the orientation, retrying once if it fails.
            try {
                camera.setDisplayOrientation(getCameraRotation());
            } catch (RuntimeException e) {
                camera.setDisplayOrientation(getCameraRotation());
            }
            camera.setPreviewCallback(new BarcodeFrameCallback());
        }

        lastRotation = display.getRotation();

        if (camera != null && previewEnabled != null && previewEnabled) { 
            camera.startPreview();
        }

        // Each child is detached from any earlier parent, since a view can have only one parent.
        // Children are added after the TextureView, so they draw on top of the preview.
        for (ViewGroup aChild : children) { // Add all the children onto the CameraContainer.
            if (aChild.getParent() != null) {
                ((ViewGroup)aChild.getParent()).removeView(aChild);
            }
            addView(aChild);
        }
    }

    /**
     * Picks the supported size with the largest area that fits within width by height; on equal
     * areas, the earlier size is kept. Example: a 1000x800 bound with [1280x720, 800x600, 640x480]
     * gives 800x600. When none fits, including when the layout size is negative (MATCH_PARENT or
     * WRAP_CONTENT), the first supported size is used.
     */
    private Camera.Size findPreviewSize(int width, int height) {
        if (camera == null) { // The camera isn't initialized yet.
            return null;
        }

        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes(); // Get the supported preview sizes.
        Camera.Size result = null; // Preview size result.
        int area = 0; // Area of the current result.

        for (Camera.Size aSize : sizes) {
            if (aSize.width <= width && aSize.height <= height) { // Make sure the new camera size is smaller than the width/height.
                int newArea = aSize.width * aSize.height; // Find the new area.
                if (result == null || newArea > area) { // This camera size is currently the biggest fitting size.
                    result = aSize;
                    area = newArea;
                }
            }
        }

        if (result == null) {
            result = camera.getParameters().getSupportedPreviewSizes().get(0); // Get at least one default resolution.
        }

        Logger2.verbose("Camera", "Setting preview size to %dw x %dh.", result.width, result.height);

        return result;
    }

    @Override
    public void applyType(AttributeManager attributes) {
        String typeString = attributes.getString("type", this);
        if (typeString == null) {
            Logger2.error("Camera", "The `type` attribute is required for events.");
            return;
        }

        typeString = typeString.toLowerCase(Locale.US);

        if (camera == null) {
            Logger2.error("Camera", "Camera container received a %s event before initialization.", typeString);
            return;
        }

        if (typeString.equals("focus")) { // Handle focusing.
            camera.autoFocus(new FocusCallback(getContext()));
        } else if (typeString.equals("capturestillimage")) {
            // The count rises before takePicture so buildLayout holds off during the capture. A
            // thrown exception undoes it; otherwise SavePictureTask.onPostExecute does.
            pendingCaptures++;
            try {
                // The raw callback is null, so only the JPEG bytes reach pictureCallback.
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception e) {
                pendingCaptures--; // Error handler.
                Logger2.error("Camera", e, "Error taking picture: %s.", e.getMessage());
            }
        } else if (typeString.equals("pausepreview")) { // Handle pausing the camera preview.
            camera.stopPreview();
            // With previewEnabled false, a later buildLayout does not restart the preview.
            previewEnabled = false;
        } else if (typeString.equals("resumepreview")) { // Handle resuming the camera preview.
            camera.startPreview();
            previewEnabled = true;
		} else if (typeString.equals("torchmodeon")) {
			// A device that rejects torch mode makes setParameters throw; the error is only
			// logged.
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(params);
			} catch (RuntimeException e) {
				Logger2.error("Camera", e, "Couldn't set torch mode on: %s.", e.getMessage());
			}
		} else if (camera != null && typeString.equals("torchmodeoff")) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
                camera.setParameters(params);
            } catch (RuntimeException e) {
                Logger2.error("Camera", e, "Couldn't set torch mode off: %s.", e.getMessage());
            }
        } else if (typeString.equals("capturevideostart")) { // Start capturing video
            Logger2.info("Camera", "Start capturing video");
            startVideoCapture();
        } else if (typeString.equals("capturevideostop")) { // Stop capturing video
            Logger2.info("Camera", "Stop capturing video");
            // stopVideoCapture runs only while recording, so a stop with no active recorder is
            // ignored.
            if (propertyManager.getBoolean("recording")) { // If the camera is recording.
                stopVideoCapture();
            }
        } else if (typeString.equals("savevideotoalbum")) { // Save the captured video.
            Logger2.info("Camera", "Save captured video");
            // Saves whichever file "asset" names at that moment.
            saveVideoToAlbum();
        }
    }

    /**
     * Converts a Surface.ROTATION_* constant to degrees; any other value gives 0.
     */
    private int rotationToDegrees(int rotation) {
        int result = 0;

        switch (rotation) { // Convert the display rotation constant to degrees.
            case(Surface.ROTATION_0): {
                result = 0;
                break;
            }
            case(Surface.ROTATION_90): {
                result = 90;
                break;
            }
            case(Surface.ROTATION_180): {
                result = 180;
                break;
            }
            case(Surface.ROTATION_270): {
                result = 270;
                break;
            }
        }

        return result;
    }

    /**
     * Reports the result of one autofocus attempt as a toast.
     */
    private class FocusCallback implements Camera.AutoFocusCallback {
        private final Context context;

        public FocusCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Toast.makeText(context, "Focused", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Auto-Focus not supported", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * The constructor arguments are not stored, and onShutter does nothing; the object only fills
     * the shutter argument of takePicture.
     */
    private class ShutterListener implements Camera.ShutterCallback {
        public ShutterListener(Context context, CameraContainer container) {
        }

        @Override
        public void onShutter() {
            // NOOP
        }
    }

    private class PictureTakenCallback implements Camera.PictureCallback {
        public PictureTakenCallback() {
            // NOOP.
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new SavePictureTask().execute(data); // AsyncTask decoupling the saving operation from this callback.
            notifyUserActivity();
            camera.startPreview();
            previewEnabled = true;
        }
    }

    /**
     * doInBackground writes the photo off the UI thread. Every path returns normally, so
     * onPostExecute runs and decrements pendingCaptures even when saving fails.
     */
    private class SavePictureTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... data) {
            // The default file comes from the "album" property; the "outputfile" attribute can
            // replace it below.
            File pictureFile = ApplicationContext.createMediaFile(propertyManager.getString("album"), 1); // 1: image file.
            FileUtils theUtils = new FileUtils();

            if (pictureFile == null) {
                Logger2.warn("Camera", "No picture file specified: can't save picture.");
                return null;
            }

            FileOutputStream fos = null;
            try {
                if (getAttributeManager().hasAttribute("outputfile")) {
                    // Save to the given output file, replacing any existing one.
                    pictureFile = theUtils.getFile(FileUtils.getStorageDir().getAbsolutePath() + File.separator + propertyManager.getString("outputfile"));
                    if (pictureFile.exists()) {
                        pictureFile.delete();
                    }
                    Logger2.info("Camera", "Saving picture to: %s.", pictureFile.getPath());
                }

                fos = new FileOutputStream(pictureFile); // Open the output file.

                // On landscape devices the JPEG bytes are written unchanged. Otherwise the image
                // is decoded, mirrored for a front camera, rotated by getCameraRotation and
                // re-encoded at the "photoquality" level.
                if (DeviceMatcher.isLandscapeDevice()) {
                    fos.write(data[0]); // Save the data to the FOS.
                } else {
                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);

                    Matrix matrix = new Matrix();
                    Matrix reflect = new Matrix();
                    if (isFrontCamera) {
                        // Row-major 3x3 values that multiply x by -1, flipping the image left to
                        // right before the rotation is appended.
                        float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1}; // Create a new float array.
                        reflect = new Matrix(); // Create a new matrix variable.

                        Matrix matrixMirrorY = reflect; // Set matrixMirrorY to a new matrix.
                        matrixMirrorY.setValues(mirrorY); // Set the matrix values to the float.
                        matrix.postConcat(matrixMirrorY); // Flip the picture on the y-axis.
                    }

                    // For example, a rotation of 90 turns a 1920x1080 image into 1080x1920.
                    matrix.postRotate(getCameraRotation()); // Rotate the picture appropriately.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, false); // Create the newly matrix-managed bitmap picture.

                    ByteArrayOutputStream bitmapData = new ByteArrayOutputStream(); // Create a new output stream.

                    PhotoQuality quality = (PhotoQuality) propertyManager.getObject("photoquality");
                    Logger2.info("Camera", "Taking picture at %s quality (%d%%).", quality.label, quality.quality);
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality.getQuality(), bitmapData); // Compress it as a jpeg.
                    fos.write(bitmapData.toByteArray()); // Save the contents to the file output stream.
                }

                // The stream is closed before the file is registered, so the full contents are on
                // disk.
                fos.close();

                // The saved file is both inserted into the MediaStore images table and passed to
                // the media scanner.
                MediaStore.Images.Media.insertImage(WireFragment.getCurrentActivity().getContentResolver(), pictureFile.getAbsolutePath(), "NAME", "DESCRIPTION");

                MediaScannerConnection.scanFile(WireFragment.getCurrentActivity(), new String[] {
                    pictureFile.getAbsolutePath()
                }, null, null);

                lastPhotoPath = pictureFile.getAbsolutePath();

                // By default the capture action runs on this container. The "oncapturetarget"
                // attribute names another container, which findContainer resolves.
                Container imageTarget = CameraContainer.this;

                String attrOnCaptureTarget = imageTarget.getAttributeManager().getString("oncapturetarget", imageTarget);

                if (attrOnCaptureTarget != null) { // The capture target is specified.
                    imageTarget = findContainer(attrOnCaptureTarget);
                }

                // This runs on the background thread, so the target's oncapture action runs off
                // the UI thread.
                runCaptureTargetAction(imageTarget);
            } catch (FileNotFoundException e) { // File not found exception.
                Logger2.error("Camera", e, "File not found while taking picture.  This is a programmer error.");
            } catch (IOException e2) {
                Logger2.error("Camera", e2, "I/O Exception while taking picture: %s.", e2.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e3) {
                        Logger2.error("Camera", e3, "Couldn't close picture file: %s.", e3.getMessage());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread after every save attempt, balancing the
            // increment made in applyType.
            pendingCaptures--; // Save operation complete.
        }
    }

    private class RecorderErrorListener implements MediaRecorder.OnErrorListener {
        @Override
        public void onError (MediaRecorder mr, int what, int extra) {
            Logger2.error("Camera", "MediaRecorder encountered error: %i", what);
        }
    }

    private class RecorderInfoListener implements MediaRecorder.OnInfoListener {
        @Override
        public void onInfo (MediaRecorder mr, int what, int extra) {
            Logger2.error("Camera", "MediaRecorder info message: %i", what);
        }
    }

    /**
     * Acts only when the "type" property is BARCODESCAN. The frame is wrapped as a "Y800"
     * grayscale image of the preview size, which reads the luminance plane at the start of each
     * preview frame.
     */
    private class BarcodeFrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (CameraType.BARCODESCAN.equals(propertyManager.getObject("type"))) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                // Only scan every few frames.
                int result = 0;
                if (frameCounter > 10) {
                    result = imageScanner.scanImage(barcode);
                    frameCounter = 0;
                } else {
                    frameCounter++;
                }

                // After a hit, frame callbacks and the preview stop, so one scan result is
                // reported. The preview stays paused until resumepreview or a taken picture
                // restarts it.
                if (result != 0) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    previewEnabled = false;
                    notifyUserActivity();

                    Container imageTarget = CameraContainer.this;

                    // The "onscantarget" attribute can name another container to run the scan
                    // action on; otherwise it runs on this container.
                    String attrOnCaptureTarget = imageTarget.getAttributeManager().getString("onscantarget", imageTarget);

                    if (attrOnCaptureTarget != null) { // The scan target is specified.
                        imageTarget = findContainer(attrOnCaptureTarget);
                    }

                    SymbolSet syms = imageScanner.getResults();
                    // When several symbols are found, the last one iterated is stored.
                    for (Symbol sym: syms) {
                        lastScanValue = sym.getData();
                    }

                    runScanAction(imageTarget);
                }
            }
        }
    }

    /**
     * The code shown compares only BARCODESCAN; video setup reads the "type" attribute string
     * instead.
     */
    private enum CameraType { // Types of camera usage.
        CAMERA, BARCODESCAN, VIDEO, PHOTO
    }

    private enum CameraFace { // Which camera to use.
        FRONT, BACK
    }

    /**
     * quality is the JPEG compression level (0 to 100) passed to Bitmap.compress, and label is
     * what toString returns.
     */
    private enum PhotoQuality {
        HIGH("high", 100), MEDIUM("medium", 50), LOW("low", 25);

        private final String label;
        private final int quality;

        private PhotoQuality(String label, int quality) {
            this.label = label;
            this.quality = quality;
        }

        @Override
        public String toString() {
            return label;
        }

        public int getQuality() {
            return quality;
        }
    }
}
