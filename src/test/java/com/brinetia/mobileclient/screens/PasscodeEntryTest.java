/*
 * Remembers a user with passcode 1234, then starts the app again so that PasscodeEntry asks for
 * the passcode. The type helper enters digits into the last child of the PIN layout. The right
 * code goes on to MCLogin and the passcode stays stored. Three wrong tries start nothing, and a
 * fourth removes the stored passcode and falls back to MCLogin.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.RememberMeStore;

/** Job 4: the passcode asked for at start, checked, and revoked after four wrong tries. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeEntryTest {

    /**
     * The first start prepares the app; the second, after the user is remembered, returns the
     * intent that opens the passcode check.
     */
    private PasscodeEntry passcodeScreen() {
        ScreensTestSupport.start();
        ScreensTestSupport.rememberUserWithPasscode("jdoe", "secret", "1234");
        Intent check = ScreensTestSupport.start();
        return Robolectric.buildActivity(PasscodeEntry.class, check).setup().get();
    }

    private static void type(PasscodeEntry screen, String digits) {
        RelativeLayout pin = screen.findViewById(R.id.pinCode);
        // The PIN layout's last child is taken as the field that receives the typed digits.
        EditText input = (EditText) pin.getChildAt(pin.getChildCount() - 1);
        // Digits are appended one at a time, as single key presses would arrive.
        for (char c : digits.toCharArray())
            input.append(String.valueOf(c));
    }

    @Test
    public void rightPasscodeGoesOnToLogOn() {
        PasscodeEntry screen = passcodeScreen();
        type(screen, "1234");
        Intent next = ScreensTestSupport.nextStarted(screen);
        assertEquals(MCLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(RememberMeStore.isPasscodeStored());
    }

    @Test
    public void fourthWrongPasscodeRevokesItAndFallsBackToLogOn() {
        PasscodeEntry screen = passcodeScreen();
        type(screen, "0000");
        // The first wrong code shows the error message and keeps the screen open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errMsgLayout).getVisibility());
        type(screen, "0000");
        type(screen, "0000");
        // After three wrong tries, nothing is started within a second.
        assertNull(ScreensTestSupport.nextStarted(screen, 1000));
        type(screen, "0000");
        Intent next = ScreensTestSupport.nextStarted(screen);
        assertEquals(MCLogin.class.getName(), next.getComponent().getClassName());
        // The fourth wrong try removes the stored passcode, so the next start can't ask for it.
        assertFalse(RememberMeStore.isPasscodeStored());
    }
}
