/*
 * Fixed camera capture resolutions as width/height pairs. The max entry is probed from the device
 * camera while the enum initializes, and userSelect is 0 by 0. Without camera permission, or on
 * any failure, max keeps the large dimensions.
 */
package app.device;

import android.Manifest;
import android.hardware.Camera;
import android.util.Log;

import app.scanner.PermissionManager;
import com.brinetia.mobileclient.appmain.AppMain;

import java.util.List;

public enum CaptureSize{
	small(640, 480), medium(1280, 960), large(2048, 1536), max(detectMaxSize().width, detectMaxSize().height), userSelect(0,0);

	CaptureSize(int width, int height){
		this.width = width;
		this.height = height;
	}

	private int width;
	private int height;
	private static ImageSize cachedMaxSize;

	/**
	 * Caches its result in cachedMaxSize, so the second call made by the max constant returns the
	 * same object without opening the camera again.
	 */
	private static ImageSize detectMaxSize() {
		if (CaptureSize.cachedMaxSize != null) {
			return CaptureSize.cachedMaxSize;
		} else {
			// ImageSize takes height first, so this fallback is width 2048 and height 1536,
			// matching large.
			CaptureSize.cachedMaxSize = new ImageSize(CaptureSize.large.height, CaptureSize.large.width);
		}

		try {
			if (PermissionManager.hasPermission(AppMain.currentActivity, Manifest.permission.CAMERA)) {
				try {// get the camera resolution here.
					Log.i("CaptureImageSize",
							"Getting maximum resolution of Camera");
					Camera camera = Camera.open();
					List<Camera.Size> list = camera.getParameters().getSupportedPictureSizes();
					camera.release();
					// Takes the first entry of the supported picture sizes; a null or empty list
					// keeps the fallback.
					if(list != null && list.size() > 0) {
							CaptureSize.cachedMaxSize.width = list.get(0).width;
							CaptureSize.cachedMaxSize.height = list.get(0).height;
					}
				} catch (Exception e) {
					Log.e("CaptureImageSize","Exception in getting maximum resolution of Camera",e);
				}
			}
		} catch (NullPointerException e) {
			Log.i("CaptureImageSize","Unable to get the Camera maximum resolution.",e);
		}

		return CaptureSize.cachedMaxSize;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
