/*
 * Covers biometric log-on for a user who has already logged on once with a password. Each test
 * first logs on through ScreensTestSupport, tells the shadow BiometricManager that authentication
 * is possible, and builds a new log-on screen. It then waits until that screen has shown a
 * biometric prompt and ends the prompt through ShadowBiometricPrompt with either success or an
 * error. Success must open the app list, and an error must leave the user on the log-on screen.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;

import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.honeywell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stubs.host.HostServer;

/** Job 4: on a device with a biometric sensor, the user who logged on before logs on with it. */
@RunWith(RobolectricTestRunner.class)
public class BiometricLogOnTest {

    @Test
    public void enrolledUserLogsOnWithTheSensor() throws Exception {
        HostServer host = ScreensTestSupport.startHost();
        try {
            // This first log-on, with a password, is what sets up the user the sensor later logs
            // on.
            assertNotNull(ScreensTestSupport.logOn(host, "jdoe", "secret"));
            ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
                    .setCanAuthenticate(true);

            // A new start intent and log-on screen, as on a later launch of the app.
            Intent logOn = ScreensTestSupport.start();
            MCLogin login = Robolectric.buildActivity(MCLogin.class, logOn).setup().get();
            // The prompt is shown asynchronously, so the test waits for it before answering.
            ScreensTestSupport.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();

            Intent next = ScreensTestSupport.nextStarted(login);
            assertEquals(AppMainScreen.class.getName(), next.getComponent().getClassName());
            // The user id field holds the remembered user in upper case after a sensor log-on.
            assertEquals("JDOE", ((EditText) login.findViewById(R.id.editTextTCLoginUserId)).getText().toString());
        } finally {
            host.stop();
        }
    }

    @Test
    public void sensorErrorLeavesTheUserOnTheLogOnScreen() throws Exception {
        HostServer host = ScreensTestSupport.startHost();
        try {
            ScreensTestSupport.logOn(host, "jdoe", "secret");
            ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
                    .setCanAuthenticate(true);
            MCLogin login = Robolectric.buildActivity(MCLogin.class, ScreensTestSupport.start()).setup().get();
            ScreensTestSupport.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
            // An error result from the sensor must neither start another screen nor fill in a
            // password.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");

            // Null within the 1000 limit means that no screen was started.
            assertNull(ScreensTestSupport.nextStarted(login, 1000));
            assertEquals("", ((EditText) login.findViewById(R.id.editTextTCLoginPassword)).getText().toString());
        } finally {
            host.stop();
        }
    }
}
