/*
 * Takes a photo with the device camera and delivers the saved file's location as JSON. execute()
 * picks the final destination: "tofile" relative to the storage directory, "toalbum" through
 * ApplicationContext.createMediaFile, or a fixed default name. It stores that path in the params
 * as "imagecapturefile" and launches the camera with request code 1007, writing to the shared
 * ApplicationContext.tempImageFile through a FileProvider URI. getResult() moves the temp file to
 * the stored destination and adds it to the gallery when it lies outside the storage root. It then
 * builds a one-entry JSON object, optionally loads it into a named datasource, and returns it.
 */
package com.obsavio.android.intent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ImageCaptureIntent extends LaunchIntent {
    private String resolveAlbumPath(final String relativePath) {
        // Returns null when createMediaFile yields no file.
        final File resolved = ApplicationContext.createMediaFile(relativePath, 1);
        return resolved != null ? resolved.getAbsolutePath() : null;
    }

    @Override
    public int getRequestCode() {
        // Matches the code passed to startActivityForResult in execute().
        return 1007;
    }

    @Override
    public String getResult(final int resultCode, final Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            return null;
        }

        // Reads the path that execute() put into the params, so getResult depends on execute
        // having run with the same map. An absolute path parses to a URI whose getPath() is that
        // path.
        final Uri uri = Uri.parse(getParam("imagecapturefile"));
        final File destinationFile = new File(uri.getPath());
        // A rename can fail, for example across file systems. The fallback copies the file and
        // then deletes the temp file, so tempImageFile is gone either way.
        final boolean success = ApplicationContext.tempImageFile.renameTo(destinationFile);
        if (!success) {
            FileUtils.copyFile(ApplicationContext.tempImageFile, destinationFile);
            ApplicationContext.tempImageFile.delete();
        }
        Logger2.info("ImageCaptureIntent", "Captured image file: %s.", destinationFile);

        // Images outside the storage root are added to the device gallery.
        final String sdCardPath = FileUtils.getStorageDir().getAbsolutePath();
        // A plain prefix test on absolute paths: "/storage/x/a.jpg" counts as inside the root
        // "/storage/x".
        if (!destinationFile.getAbsolutePath().startsWith(sdCardPath)) {
            try {
                MediaStore.Images.Media.insertImage(WireFragment.getCurrentActivity().getContentResolver(), destinationFile.getAbsolutePath(), destinationFile.getName(), destinationFile.getName());
                MediaScannerConnection.scanFile(WireFragment.getCurrentActivity(), new String[]{destinationFile.getAbsolutePath()}, null, null);
            } catch (final FileNotFoundException ex) {
                Logger2.error("ImageCaptureIntent", ex, "Couldn't insert image %s into image gallery: %s.", destinationFile, ex.getMessage());
            }
        }

        final RootView container = ApplicationContext.getInstance().getContainer();

        // The list always holds exactly one URI, so the emptiness check below never throws. toJson
        // yields a single object such as {"url":"/path/a.jpg"} rather than an array.
        final List<Uri> imageURIS = new ArrayList<Uri>();
        imageURIS.add(uri);

        try {
            // If nothing was selected, abort.
            if (imageURIS.isEmpty()) {
                throw new Exception("Error - user selected no images.  This should not happen.");
            }

            final String result = toJson(imageURIS);

            final String datasourceName = getParam("datasource");
            if (datasourceName != null) {
                // Throws when the datasource is missing or is not JSON-backed. The catch below
                // then logs the error and the method returns null, even though the image was
                // already moved.
                setDatasourceData(container, datasourceName, result);
            }

            return toJson(imageURIS);
        } catch (final Exception ex) {
            Logger2.error("ImageCaptureIntent", ex, "Error in image selection: %s.", ex.getMessage());
        }
        return null;
    }

    @Override
    public void execute() {
        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The imagecaptureFile is set to the location where the image will end up.
            // The camera writes to ApplicationContext.tempImageFile instead, which is moved there afterwards.
            File imagecaptureFile;

            if (hasParam("tofile")) {
                final String resolvedPath = getParam("tofile");
                imagecaptureFile = new File(FileUtils.getStorageDir(), resolvedPath);
            } else if (hasParam("toalbum")) {
                final String resolvedPath = resolveAlbumPath(getParam("toalbum"));
                // A null from resolveAlbumPath makes this constructor throw NullPointerException.
                // That is not caught here and passes to launch(), which logs RuntimeExceptions.
                imagecaptureFile = new File(resolvedPath);
            } else {
                imagecaptureFile = new File(FileUtils.getStorageDir(), "rw_IMAGE_CAPTURE.jpg");
            }

            // Add this file to the params; getResult reads it back to find the file.
            getParams().put("imagecapturefile", imagecaptureFile.getAbsolutePath());

            ApplicationContext.getInstance().applyParams(getParams());

            // Set the actual output to the temp image file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AppMain.context, "com.brinetia.mobileclient.fileprovider", ApplicationContext.tempImageFile));
            WireFragment.getInstance().startActivityForResult(intent, 1007);
        } catch (final ActivityNotFoundException anfe) {
            Logger2.error("ImageCaptureIntent", anfe, "Default activity not found for image capture.");
        }
    }

    @Override
    public String getName() {
        return "iamgecapture";
    }

}
