/*
 * Static helpers over the Android runtime-permission API: requesting one permission by numeric
 * code, requesting a batch, listing the permissions declared in the manifest, and checking grants.
 * Request outcomes arrive at the activity's permission-result callback under the request code used
 * here.
 */
package app.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

public class PermissionManager {

    /**
     * Codes 1, 2 and 3 select camera, fine location and external-storage write, and the same
     * number becomes the request code. Any other code sends no request but is still logged, with a
     * null permission.
     */
    public static void requestPermission(Activity activity, int permission) {

        String withPermission = null;

        switch (permission) {
            case 1:
                withPermission = Manifest.permission.CAMERA;
                break;
            case 2:
                withPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case 3:
                withPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }

        if (!StringUtils.isEmpty(withPermission))
            ActivityCompat.requestPermissions(activity, new String[]{withPermission}, permission);

        Log.d("PermissionManager", "requestSinglePermission: " + withPermission);
    }

    public static void requestPermissions(Activity activity, String withPermissions[]) {
        // Every batch uses the fixed request code 124, so the callback cannot tell one batch from
        // another by code.
        ActivityCompat.requestPermissions(activity, withPermissions, 124);
    }

    /**
     * Gets the permissions declared in the application's Android manifest
     *
     * @return the application-declared permissions
     */
    public static String[] getDeclaredPermissions() {
        PackageManager pm = AppMain.context.getPackageManager();

        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pm.getPackageInfo(AppMain.context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns an empty array, never null, when the package lookup fails or the manifest
        // declares no permissions.
        String[] permsReq = pkgInfo != null ? pkgInfo.requestedPermissions : null;
        return permsReq == null ? new String[]{} : permsReq;
    }

    public static boolean hasPermission(Activity activity, String withPermissions) {
        return ContextCompat.checkSelfPermission(activity, withPermissions) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when the activity or the array is null, and also for an empty array; it stops
     * at the first permission that is not granted.
     */
    public static boolean hasAllPermissions(Activity activity, String... permissions) {

        if (activity == null || permissions == null) {
            return true;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
