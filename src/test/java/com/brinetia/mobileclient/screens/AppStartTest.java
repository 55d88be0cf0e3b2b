package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.HostServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-in host on loopback, then the launcher activity, following the screens
 * that it opens (log-on as the host's user jdoe on a device that holds a security profile, the app list,
 * the first app); each screen's texts are
 * printed and a screenshot of it saved under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private HostServer host;
    private int step;

    @Before
    public void startHost() throws Exception {
        host = ScreensTestSupport.startHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void launcherReachesTheLogOnScreen() throws Exception {
        AppMain.needsInitialization = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ScreensTestSupport.PERMISSIONS);
        Activity splash = show(Robolectric.buildActivity(SplashScreen.class).setup().get());

        MCLogin login = show(Robolectric.buildActivity(MCLogin.class, next(splash, MCLogin.class)).setup().get());
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttonTCLoginOK).getVisibility());
    }

    private Intent next(Activity from, Class<?> expected) {
        Intent intent = ScreensTestSupport.nextStarted(from);
        assertNotNull(from.getClass().getSimpleName() + " opened no screen", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Prints the texts that the screen shows and saves a screenshot of it. */
    private <T extends Activity> T show(T activity) throws Exception {
        step++;
        System.out.println("== screen " + step + ": " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        String name = step + "-" + activity.getClass().getSimpleName();
        System.out.println("   screenshot: " + ScreensTestSupport.screenshot(activity, name).getPath());
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
