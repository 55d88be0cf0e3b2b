package com.brinetia.mobileclient.screens;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brinetia.mobileclient.appmain.AppMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.host.HostServer;

/**
 * What the screens tests share: the stand-in host on 127.0.0.1 and the program's start
 * (SplashScreen, its init thread, the screen it routes to).
 */
public final class ScreensTestSupport {
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.GET_TASKS, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private ScreensTestSupport() {
    }

    public static HostServer startHost() throws Exception {
        HostServer host = new HostServer();
        host.start(0);
        host.startHttp(0);
        return host;
    }

    /** Starts the program as the launcher does and returns the intent of the screen it routes to. */
    public static Intent start() {
        AppMain.needsInitialization = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return nextStarted(splash);
    }

    /** What log-on with "remember me" and a new passcode leaves behind. */
    public static void rememberUserWithPasscode(String user, String password, String passcode) {
        app.login.LoginSession remembered = new app.login.LoginSession(user, password);
        remembered.setStatus(7);
        app.device.RememberMeStore.saveRememberUser(remembered);
        app.device.RememberMeStore.updatePasscode(passcode);
    }

    /** Points the session's comm settings at the stand-in host. */
    public static void useHost(HostServer host) {
        AppMain.appRepository.configStore.setHostIp("127.0.0.1");
        AppMain.appRepository.configStore.setHostPort(host.getPort());
        AppMain.appRepository.configStore.setHostHttpPort(host.getHttpPort());
        AppMain.appRepository.configStore.setCommType(true);
        AppMain.appRepository.configStore.save();
    }

    /** Logs on from the log-on screen the start routes to; returns the intent of the next screen. */
    public static Intent logOn(HostServer host, String user, String password) {
        Intent intent = start();
        useHost(host);
        MCLogin login = Robolectric.buildActivity(MCLogin.class, intent).setup().get();
        try { // after the log-on screen's first-start reset: the device holds a profile from an earlier log-on
            app.login.HostSession.cacheSecurityProfile(AppMain.appRepository, "1,20261201000000", "SecurityMode,STANDARD");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ((android.widget.EditText) login.findViewById(com.brinetia.mobileclient.honeywell.R.id.editTextTCLoginUserId)).setText(user);
        ((android.widget.EditText) login.findViewById(com.brinetia.mobileclient.honeywell.R.id.editTextTCLoginPassword)).setText(password);
        login.findViewById(com.brinetia.mobileclient.honeywell.R.id.buttonTCLoginOK).performClick();
        return nextStarted(login);
    }

    /** Runs the main looper until the activity starts another one (worker threads post to it). */
    public static Intent nextStarted(Activity activity) {
        return nextStarted(activity, 20000);
    }

    public static Intent nextStarted(Activity activity, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            sleep();
        }
        return null;
    }

    public static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Hands the view one touch event at (x, y), as a finger would. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Draws the activity's window into a PNG under target/screenshots (or -Dscreenshots.dir). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
