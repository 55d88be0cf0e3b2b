/*
 * Lets the user supply one image, either by taking a picture through a live camera preview or by
 * picking one from the gallery, and saves it as a JPEG file, reporting the outcome through the
 * activity result code. onCreate reads the intent extras for the file name, an optional maximum
 * size and the source, then builds the layout with initViews. For the camera source, onResume
 * opens the camera and its shared cameraParameters, the preview surface callbacks set size, focus
 * and rotation before starting the preview, and the picture callback stores the JPEG bytes in
 * pictureData. For the gallery source, the picker result starts the save at once and the image is
 * scaled to fit imageSize. Saving runs in a background task that ends the activity with result 1
 * on success or 3 on failure, while cancelling gives 2.
 */
package com.brinetia.mobileclient.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.device.CaptureSize;
import app.flow.step.CaptureImageItem.ImageSource;
import app.util.Services;
import app.util.StringUtils;
import app.cache.list.StorageLocation;
import app.cache.list.SessionTracer;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Marker;
import app.marker.Messages;
import app.scanner.FileStorage;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

@SuppressLint("Wakelock")
public class CaptureImageScreen extends MCActivity implements Marker
{
    private ImageView previewImage;
    /**
     * Set only in onActivityResult from the picker result and read by resizeSelectedImage, so it
     * stays null for the camera source.
     */
    private Uri selectedImageUri = null;
    private ImageView flashLightImage;

    /**
     * Mirrors the persisted preference: loaded in onCreate, toggled by flashLightOnOff, and pushed
     * to the camera by applyFlashMode in onResume.
     */
    private boolean flashLightOn = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Key in the "MyPrefs" shared preferences, so the flash choice carries over to the next time
     * the screen opens.
     */
    private static String FLASH_LIGHT_PREF_KEY = "Flash_Light_On_OFF";

    /**
     * Stays CAMERA unless the "ImageSource" extra names another constant. It decides whether
     * onResume opens the camera and whether writeImageToDisk writes pictureData or a decoded
     * bitmap.
     */
    private ImageSource imageSource = ImageSource.CAMERA;

    // Layout that holds the preview surface
    LinearLayout previewLayout;

    // Camera variables
    Camera camera;
    /**
     * A single copy taken in onResume and changed in several places (surfaceCreated,
     * applyFlashMode, applyCameraRotation). The changes reach the camera only when it is passed to
     * camera.setParameters in applyFlashMode or surfaceChanged.
     */
    Camera.Parameters cameraParameters;

    // Buttons
    Button captureButton, okButton, cancelButton;

    // current image size
    private CaptureSize imageSize = null;

    // Filename of the file where we write the image to
    String fileName = new String();

    // Data for the picture
    byte[] pictureData;

    // Options for-resizing captured image
    private BitmapFactory.Options decodeOptions = null;

    /**
     * Runs from onCreate and again from onConfigurationChanged, so it must be repeatable: each
     * call replaces the content view and finds every view again, replacing the old references and
     * listeners.
     */
    private void initViews()
    {
        // The theme is set before setContentView so the layout inflates without an action bar.
        setTheme(R.style.Theme_AppCompat_NoActionBar);

        // sets the content view
        this.setContentView(R.layout.image);

        RelativeLayout innerBar = findViewById(R.id.innerBar);

        okButton = findViewById(R.id.ok);

        // initializes the button labels with correct locale
        okButton.setText(Messages.getText(0, "OK"));
        // OK stays disabled until pictureCallback has filled pictureData, so a save cannot start
        // with no image.
        okButton.setEnabled(false);

        cancelButton = findViewById(R.id.cancel);

        // initializes the button labels with correct locale
        cancelButton.setText(Messages.getText(0, "Cancel"));

        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        captureButton = findViewById(R.id.captureImage);

        // initializes the button label
        captureButton.setText("Snapshot");

        captureButton.setOnClickListener(clickListener);

        previewImage = findViewById(R.id.preview);
        flashLightImage = findViewById(R.id.flashLight);

        // we don't use the camera if image is chosen from gallery
        if (imageSource == ImageSource.CAMERA_ROLL)
        {
            // In gallery mode the camera controls are hidden and the image view shows the picked
            // bitmap instead.
            innerBar.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);

            // create decode info for the selected image
            decodeOptions = new BitmapFactory.Options();
        }
    }

    /**
     * Receives the JPEG bytes from takePicture. It keeps them for writeImageToDisk and leaves only
     * OK, or the Restart Camera menu item, to move on.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            pictureData = data;
            okButton.setEnabled(true);
            captureButton.setEnabled(false);
        }
    };

    /**
     * Does nothing; the raw image bytes are not used.
     */
    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera)
        {

        }
    };

    /**
     * Does nothing on the shutter event.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
    {
        @Override
        public void onShutter()
        {

        }
    };

    /**
     * One listener shared by the three buttons, which tells them apart by comparing the clicked
     * view with each field.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (v.equals(okButton))
            {
                // The camera is released before saving because the save only needs the bytes
                // already held in pictureData.
                releaseCamera();
                startSaveTask();
            }
            else if (v.equals(cancelButton))
            {
                releaseCamera();
                // Result 2 signals a cancel, the same code used when the gallery picker returns
                // without a picture.
                setResult(2);
                finish();
            }
            else if (v.equals(captureButton))
            {
                // Disabled at once so a second tap cannot call takePicture while a capture is
                // still running. Only the Restart Camera menu item turns it back on.
                captureButton.setEnabled(false);
                camera.takePicture(shutterCallback, rawPictureCallback, pictureCallback);
            }
        }
    };

    /**
     * Works out the clockwise degrees to turn camera output for the current screen rotation as
     * (sensor orientation - display degrees + 360) % 360, using camera id 0. Example: a sensor at
     * 90 gives 90 on a display at ROTATION_0 and (90 - 90 + 360) % 360 = 0 at ROTATION_90. Adding
     * 360 keeps the result non-negative, so sensor 0 with display 270 gives 90.
     */
    private int getCameraRotation()
    {
        int rotation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        Camera.getCameraInfo(cameraId, info);
        int displayRotation = getDisplayRotation();

        // Turns a Surface.ROTATION_* constant into degrees; any other value counts as 0.
        switch (displayRotation)
        {
        case Surface.ROTATION_0:
            displayRotation = 0;
            break;
        case Surface.ROTATION_90:
            displayRotation = 90;
            break;
        case Surface.ROTATION_180:
            displayRotation = 180;
            break;
        case Surface.ROTATION_270:
            displayRotation = 270;
            break;
        default:
            displayRotation = 0;
        }
        rotation = (info.orientation - displayRotation + 360) % 360;

        return rotation;
    }

    private int getDisplayRotation()
    {
        // Returns a Surface.ROTATION_* constant, not degrees, read from the window manager of
        // AppMain.currentActivity.
        WindowManager wm = (WindowManager) AppMain.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Preview view whose holder callbacks drive camera setup: surfaceCreated sets the picture
     * options and attaches the holder as the preview display, then surfaceChanged applies
     * rotation, pushes the parameters and starts the preview. Any exception in either callback
     * releases the camera.
     */
    class CameraPreviewSurface extends SurfaceView implements SurfaceHolder.Callback
    {
        SurfaceHolder surfaceHolder = getHolder();

        CameraPreviewSurface(Context context)
        {
            super(context);

            surfaceHolder.addCallback(this);
            // Push buffers is the surface type that older Android versions require for camera
            // preview; newer versions ignore it.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // Called after surfaceCreated and again on every size change, so rotation is computed
            // again and the preview restarted each time.
            try
            {

                // Apply the rotation parameters
                applyCameraRotation();

                // Options set earlier in surfaceCreated and applyCameraRotation only take effect
                // here.
                camera.setParameters(cameraParameters);
                camera.startPreview();
            }
            catch (Exception e)
            {
                // This leaves camera null, so later code that checks for null (Restart Camera,
                // onConfigurationChanged) skips it.
                releaseCameraAndReset();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            try
            {
                // JPEG quality on the usual 0 to 100 scale; applyFlashMode sets the same value
                // again.
                cameraParameters.setJpegQuality(80);
                setContinuousFocus();
                setPictureSize();

                // Only attaches the surface; the preview itself starts in surfaceChanged.
                camera.setPreviewDisplay(holder);
            }
            catch (Exception e)
            {
                releaseCameraAndReset();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // make full screen
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, which runs later inside initViews.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // initialize the preferences for flash light
        preferences = this.getApplicationContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The editor is kept for the commits in flashLightOnOff.
        preferencesEditor = preferences.edit();
        flashLightOn = preferences.getBoolean(FLASH_LIGHT_PREF_KEY, false);

        // get the intent bundle
        Bundle intentExtras = this.getIntent().getExtras();

        // get filename to be saved from intent extras and set it
        fileName = intentExtras.getString("FileName");

        // Optional. If it is missing or empty, imageSize stays null, so setPictureSize leaves the
        // camera's picture size alone. In gallery mode resizeSelectedImage then returns null and
        // the save reports failure.
        String sizeString = intentExtras.getString("ImageSize", null);

        if (!StringUtils.isEmpty(sizeString))
        {
            // Enum valueOf throws IllegalArgumentException if the string names no constant.
            imageSize = CaptureSize.valueOf(sizeString);
        }

        String imageSourceString = intentExtras.getString("ImageSource", null);

        if (!StringUtils.isEmpty(imageSourceString))
        {
            // A string that names no ImageSource constant throws here as well.
            imageSource = ImageSource.valueOf(imageSourceString);
        }

        // get the display metrics and density
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float density = metrics.density;

        initViews();

        // let the user choose the image from gallery
        if (imageSource == ImageSource.CAMERA_ROLL)
        {
            // The picker opens after initViews, so previewImage exists when the result comes back.
            openImagePicker();
        }

        // Shows the persisted flash state on the icon; the camera itself only gets it in onResume.
        updateFlashLightIcon(flashLightOn);
    }

    /**
     * Rebuilds the layout and a fresh preview surface on a configuration change while keeping the
     * same open camera. The new surface's callbacks then apply the new rotation and restart the
     * preview.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // stop the preview but keep the camera open
        if (camera != null)
            camera.stopPreview();

        // remove the previewLayout
        ViewGroup vg = findViewById(R.id.camera_container);
        // The old views are removed before initViews sets the layout again.
        vg.removeAllViews();

        super.onConfigurationChanged(newConfig);

        // now load the views and the preview again
        initViews();
        updateFlashLightIcon(flashLightOn);
        setupPreview();
    }

    /**
     * Can be called more than once: after the first call camera is null and nothing happens.
     */
    public void releaseCamera()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    /**
     * Used on surface errors, on pause and on session timeout; after it, camera is null until
     * onResume opens it again.
     */
    public void releaseCameraAndReset()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void doThisOnResume()
    {
        // A timed-out session releases the camera that onResume has just opened.
        if (AppMain.sessionTimedOut)
        {
            releaseCameraAndReset();
        }
        super.doThisOnResume();
    }

    /**
     * Called with a View, so a layout click can trigger it. It flips the flag, updates the icon,
     * saves the flag with a synchronous commit and applies it to the camera, so the camera must
     * already be open.
     */
    public void flashLightOnOff(View v)
    {
        if (!flashLightOn)
        {
            flashLightImage.setImageResource(R.drawable.flashlight_on_foreground);
            flashLightOn = true;

            preferencesEditor.putBoolean(FLASH_LIGHT_PREF_KEY, flashLightOn);
            preferencesEditor.commit();

            applyFlashMode(flashLightOn);
        }
        else
        {
            flashLightImage.setImageResource(R.drawable.flashlight_off_foreground);
            flashLightOn = false;

            preferencesEditor.putBoolean(FLASH_LIGHT_PREF_KEY, flashLightOn);
            preferencesEditor.commit();

            applyFlashMode(flashLightOn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 2 matches the one used in openImagePicker.
        if (resultCode == RESULT_OK && requestCode == 2)
        {
            // show the selected image
            previewImage.setImageBitmap(getBitmapFromUri(data.getData()));

            // cache the image uri
            selectedImageUri = data.getData();

            // save the selected image right away
            startSaveTask();
        }
        else
        {
            // cancel also returns here, so provide selection canceled
            setResult(2);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // if the onBack is pressed return result ok
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    /**
     * Each call creates a new surface and replaces any earlier child of previewLayout, so only one
     * surface's callbacks drive the camera.
     */
    private void setupPreview()
    {
        CameraPreviewSurface surface = new CameraPreviewSurface(AppMain.context);
        surface.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        surface.setPadding(5, 5, 5, 5);
        previewLayout = findViewById(R.id.previewLayout);
        previewLayout.removeAllViews();
        previewLayout.addView(surface);

        // repaint the screen to show the surface
        surface.requestLayout();
    }

    private void openImagePicker()
    {
        // let the user choose the image from gallery
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 2 lets onActivityResult recognise the reply.
        startActivityForResult(photoPickerIntent, 2);
    }

    /**
     * Decodes the picked image and scales it to fit inside imageSize, keeping its aspect ratio. It
     * returns null when there is no size or uri, or on any exception, after recording the error in
     * client state, the log and the tracer.
     */
    private Bitmap resizeSelectedImage()
    {
        try
        {
            if (imageSize != null && selectedImageUri != null)
            {
                // get the maximum image sizes
                int maxImageHeight = imageSize.getHeight();
                int maxImageWidth = imageSize.getWidth();

                // get original image
                InputStream stream = getContentResolver().openInputStream(selectedImageUri);

                // Decoding also fills decodeOptions.outWidth and outHeight, which the size check
                // below reads.
                Bitmap original = BitmapFactory.decodeStream(stream, null, decodeOptions);
                stream.close();

                // check whether resizing is needed at all
                if ((decodeOptions.outHeight > maxImageHeight) || (decodeOptions.outWidth > maxImageWidth))
                {
                    // figure out the target sizes
                    int width = decodeOptions.outWidth;
                    int height = decodeOptions.outHeight;

                    // First fit the width, then check the height. With a 1600x1200 limit, a
                    // 4000x3000 image gives 1600x(1600*3000/4000)=1600x1200. A 3000x4000 image
                    // first gives 1600x2133; that height is over 1200, so the width becomes
                    // 1200*3000/4000=900 and the result is 900x1200. Integer division truncates.
                    int targetHeight = ((width > maxImageWidth) ? (maxImageWidth * height / width) : height);
                    int targetWidth = ((width > maxImageWidth) ? maxImageWidth : width);

                    if (targetHeight > maxImageHeight)
                    {
                        targetWidth = maxImageHeight * width / height;
                        targetHeight = maxImageHeight;
                    }

                    Services.fileOptions.logError(3, String.format(Locale.US, "Original Image is %d X %d . Target is %d X %d .", width, height, targetWidth, targetHeight), null);

                    // the image is only scaled down, never up
                    // return the resized image
                    return Bitmap.createScaledBitmap(original, targetWidth, targetHeight, false);
                }
                else
                {
                    // return the original image
                    return original;
                }
            }
        }
        catch (Exception e)
        {
            AppMain.appRepository.clientState.setError(ErrorCode.UnknownError, e.getMessage());
            Services.fileOptions.logError(1, "Error in resizeImageBasedOnSelection", e);
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error in resizeImageBasedOnSelection : %s", e.getMessage());
        }

        return null;
    }

    /**
     * Runs writeImageToDisk off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread, showing a spinner and then setting result 1 or 3 before finishing.
     */
    private void startSaveTask()
    {
        AsyncTask<Void, Void, Boolean> saveImageTask = new AsyncTask<Void, Void, Boolean>()
        {
            ProgressDialog progressDialog = null;

            protected void onPostExecute(Boolean result)
            {
                // The dialog is dismissed before finish so it does not outlive the activity
                // window.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                // set the results
                if (result)
                {
                    setResult(1);
                }
                else
                {
                    setResult(3);
                }

                // finish the activity
                finish();
            }

            @Override
            protected void onPreExecute()
            {
                // show a progress dialog
                progressDialog = ProgressDialog.show(CaptureImageScreen.this, null, null);

                // add progress bar to the dialog
                ProgressBar progressBar = new ProgressBar(CaptureImageScreen.this);

                progressDialog.setContentView(progressBar);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                // write the image to disk
                return writeImageToDisk();
            }
        };

        // start the background task
        saveImageTask.execute();
    }

    /**
     * Leaves the device's default focus mode when continuous picture focus is not supported.
     */
    private void setContinuousFocus()
    {
        // Set continuous Focus if yes
        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    /**
     * Uses the requested size if the camera lists it, otherwise the size from findCloseMatchSize.
     * Camera.Size equality compares width and height, so contains matches by value.
     */
    private void setPictureSize()
    {
        // Set PictureSize for Camera.
        if (imageSize != null)
        {
            List<Camera.Size> list = camera.getParameters().getSupportedPictureSizes();
            Camera.Size newSize = camera.new Size(imageSize.getWidth(), imageSize.getHeight());

            if (list.contains(newSize))
            {
                Services.fileOptions.logError(3, "Picture Size bieng modified as" + newSize.width + "x" + newSize.height, null);
            }
            else
            {
                newSize = findCloseMatchSize(list);
                Services.fileOptions.logError(3, "Picture Size not supported. Getting close match  ", null);
            }

            // If findCloseMatchSize found nothing, newSize is null and this throws; surfaceCreated
            // catches it and releases the camera.
            cameraParameters.setPictureSize(newSize.width, newSize.height);
        }
    }

    /**
     * setRotation changes the saved JPEG output and setDisplayOrientation changes the preview,
     * both by the same degrees.
     */
    private void applyCameraRotation()
    {
        // set the rotation
        cameraParameters.setRotation(getCameraRotation());
        camera.setDisplayOrientation(getCameraRotation());
    }

    /**
     * Runs on the save task's background thread. It resolves the local path for fileName, creates
     * missing parent folders, then writes the raw camera JPEG or a compressed resized bitmap. It
     * returns false on a missing bitmap or any write or open failure.
     */
    private boolean writeImageToDisk()
    {
        ClientSession clientSess = Services.fileOptions.getAppState();
        File file = new File(FileStorage.getFullPath(clientSess, fileName, StorageLocation.LOCAL));

        // make sure the dir path exists
        File dirPath = file.getParentFile();

        if (!dirPath.exists())
        {
            // The mkdirs result is not checked; a failure shows up as the FileNotFoundException
            // caught below.
            dirPath.mkdirs();
        }

        try
        {
            // write the data to the file
            FileOutputStream outputStream = new FileOutputStream(file);

            try
            {
                if (imageSource == ImageSource.CAMERA_ROLL)
                {
                    Bitmap selectedImageData = resizeSelectedImage();

                    if (selectedImageData == null)
                    {
                        // image resizing failed and so save is also a failure
                        return false;
                    }
                    else
                    {
                        // write out the image at 70% quality
                        selectedImageData.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);

                        // release the image as soon as it has been saved
                        selectedImageData.recycle();
                    }
                }
                else
                {
                    // The camera bytes are written unchanged, so the quality and rotation set at
                    // capture time still apply.
                    outputStream.write(pictureData, 0, pictureData.length);
                }

                outputStream.close();
            }
            catch (IOException e)
            {
                Services.fileOptions.logError(1, this.getClass().getName() + ": Error writing Image file to disk", e);
                return false;
            }
            finally
            {
                try
                {
                    // Also runs on the early return-false path, so the stream is closed there too;
                    // closing an already closed FileOutputStream has no effect.
                    outputStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        catch (FileNotFoundException e)
        {
            Services.fileOptions.logError(1, CaptureImageScreen.class.getName() + ":FileNotFoundException writeImageToDisk ", e);
            return false;
        }
        return true;
    }

    /**
     * When the system destroys the screen without finish having been called, it returns result
     * 9999, asks the app for a reset and stops the wake lock and inactivity monitor first.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // If the activity is destroyed at any time other than the user finishing the screen, request a reset.
        if (!isFinishing())
        {
            setResult(9999);
            {
                AppMain.appRepository.resetRequested = true;

                if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld())
                {
                    AppMain.wakeLock.release();
                }

                // Stop the inactivity monitor before resetting components
                if (AppMain.inactivityMonitor != null)
                {
                    AppMain.inactivityMonitor.stopMonitor();
                }

                // Wait for the inactivity monitor thread to end before we destroy the activity
                while (AppMain.inactivityMonitor != null && AppMain.inactivityMonitor.isAlive())
                    ;

                this.finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, "Restart Camera");
        menu.add(0, 1, 0, "About");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // takePicture stops the preview, so restarting it, clearing pictureData and resetting the
        // buttons lets the user take the picture again. It does nothing if the camera has been
        // released.
        case 0:
            if (camera == null)
                break;
            camera.startPreview();
            okButton.setEnabled(false);
            captureButton.setEnabled(true);
            pictureData = null;
            break;
        case 1:
            // show the about dialog
            FragmentTransaction ft;
            // A new fragment is created on each selection and added under the tag "AboutDialog".
            Fragment dialogFragment = new FullWidthDialogFragment();

            if (dialogFragment.isAdded())
            {
                ft = getSupportFragmentManager().beginTransaction();
                ft.show(dialogFragment);
                ft.commit();
            }
            else
            {
                ft = getSupportFragmentManager().beginTransaction();
                ft.add(dialogFragment, "AboutDialog");
                ft.commit();
                break;
            }
        }

        // Both items still reach the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Release the camera while paused
        releaseCameraAndReset();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If Capturing from camera then open the camera
        if (imageSource == ImageSource.CAMERA)
        {
            // Camera.open() opens the first back-facing camera.
            camera = Camera.open();
            cameraParameters = camera.getParameters();
            // Order matters: applyFlashMode needs both camera and cameraParameters, and the
            // preview surface set up next uses them in its callbacks.
            applyFlashMode(flashLightOn);
            setupPreview();

            // This runs after the preview is set up. On a timeout it releases the camera that was
            // just opened.
            this.doThisOnResume();
        }
    }

    @Override
    public void onUserInteraction()
    {
        // Each interaction is recorded so the inactivity monitor does not time out the session
        // while the user is working here.
        if (AppMain.inactivityMonitor != null)
        {
            AppMain.inactivityMonitor.recordActivity();
            super.onUserInteraction();
        }
    }

    /**
     * Returns the first supported size, in the camera's list order, whose aspect ratio matches the
     * ratio of CaptureSize.max and whose pixel count does not exceed the requested width times
     * height. It returns null if none qualifies.
     */
    private Camera.Size findCloseMatchSize(List<Camera.Size> supportedSizes)
    {
        // Ratios are rounded to one significant digit, HALF_UP, so the match is coarse: 4:3 (1.33)
        // becomes 1, while 3:2 (1.5) and 16:9 (1.78) both become 2.
        MathContext math = new MathContext(1, RoundingMode.HALF_UP);
        BigDecimal ratio = new BigDecimal(((double) (CaptureSize.max.getWidth()) / (CaptureSize.max.getHeight())), math);

        // It finds the first size with the ratio of the maximum size that is not larger than the requested size
        double imageSizeF = (imageSize.getWidth() * imageSize.getHeight());
        Camera.Size result = null;

        for (Camera.Size s : supportedSizes)
        {
            BigDecimal current = new BigDecimal(((double) s.width / s.height), math);

            if (current.compareTo(ratio) == 0)
            {
                if (s.width * s.height <= imageSizeF)
                {
                    result = s;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Changes only the icon; the camera is untouched.
     */
    private void updateFlashLightIcon(boolean on)
    {
        if (on == true)
            flashLightImage.setImageResource(R.drawable.flashlight_on_foreground);
        else
            flashLightImage.setImageResource(R.drawable.flashlight_off_foreground);
    }

    /**
     * Requires an open camera, because it pushes the parameters straight to it, including JPEG
     * quality 80.
     */
    private void applyFlashMode(boolean on)
    {
        // Set the flash parameter
        if (on)
        {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        }
        else
        {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // Now set the parameters so we can take a picture
        cameraParameters.setJpegQuality(80);
        camera.setParameters(cameraParameters);
    }

    /**
     * Decodes the image at full size for display; any exception gives null.
     */
    public Bitmap getBitmapFromUri(Uri uri)
    {
        try
        {
            return MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
