/*
 * Records a video with the device's capture activity and delivers it to the page. execute stores
 * the destination path as the videocapturefile parameter and starts capture with request code
 * 1009, telling the camera to write to ApplicationContext.tempVideoFile. getResult later moves
 * that temporary file to the destination and reports it as JSON, and also puts the JSON into a
 * datasource when one is named.
 */
package com.obsavio.android.intent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class VideoCaptureIntent extends LaunchIntent {
    @Override
    public String getResult(int resultCode, Intent data) {
        // A cancelled or failed capture yields null and leaves the temporary file where it is.
        if (resultCode != Activity.RESULT_OK)
            return null;

        // The stored value is an absolute path, so parsing it as a Uri and taking getPath gives
        // the same path back.
        Uri videoCaptureUri = Uri.parse(getParam("videocapturefile"));
        java.io.File
            destination = new java.io.File(videoCaptureUri.getPath());

        // A rename can fail, for example across file systems. In that case the file is copied and
        // the temporary one deleted.
        if (!ApplicationContext.tempVideoFile.renameTo(destination)) {
            FileUtils.copyFile(ApplicationContext.tempVideoFile, destination);
            ApplicationContext.tempVideoFile.delete();
        }

        RootView
            container = ApplicationContext.getInstance().getContainer();
        List<Uri>
            items = new ArrayList<Uri>();

        items.add(videoCaptureUri);

        try {
            if (items.isEmpty()) {
                throw new Exception("Error - user captured no video.  This should not happen.");
            }

            // Get a JSON object of the captured file paths.
            String
                json = toJson(items);

            // Attempt to get a datasource.
            String
                dsName = getParam("datasource");

            // The datasource is filled only when one is named, but the JSON is returned either
            // way.
            if (dsName != null) {
                setDatasourceData(container, dsName, json);
            }

            return toJson(items);
        } catch(Exception e) {
            Logger2.error("VideoCaptureIntent", e, "Error in image selection: %s.", e.getMessage());
        }
        return null;
    }

    @Override
    public void execute() {
        try {
            Intent
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Without tofile, the file is named rw_VIDEO_CAPTURE.mp4 and placed in the storage
            // directory.
            String
                filePath = (this.hasParam("tofile") ? this.getParam("tofile") : "rw_VIDEO_CAPTURE.mp4");
            java.io.File
                file = new java.io.File(FileUtils.getStorageDir(), filePath);

            this.getParams().put("videocapturefile", file.getAbsolutePath());
            // The parameters, including the destination path, are handed to ApplicationContext
            // before the camera starts.
            ApplicationContext.getInstance().applyParams(this.getParams());

            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AppMain.context, "com.brinetia.mobileclient.fileprovider", ApplicationContext.tempVideoFile));
            WireFragment.getInstance().startActivityForResult(intent, 1009);
        }
        catch(ActivityNotFoundException anfe) {
            Logger2.error("VideoCaptureIntent", anfe, "Default activity not found for video capture.");
        }
    }

    @Override
    public String getName() {
        return "videocapture";
    }

    @Override
    public int getRequestCode() {
        return 1009;
    }
}
