/*
 * Tests the drawer's passcode items for a user who logs on through the real log-on screen with
 * remember-me on or off. logOn builds the log-on activity, caches a security profile, fills in the
 * credentials, sets the checkbox and presses OK, then builds the app list and opens its drawer.
 * enter takes the passcode screen that the list started and types digits into it. It then hands
 * that screen's result back to the list, whose next action the following enter call sees.
 * RememberMeStore is then read to see what was stored.
 */
package com.brinetia.mobileclient.appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.PasscodeEntry;
import com.brinetia.mobileclient.screens.ScreensTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.RememberMeStore;
import app.login.HostSession;
import stubs.host.HostServer;

/** Jobs 3 and 4: the drawer's passcode items (17 on/off, 18 reset) for a user logged on with remember-me. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeMenuTest {
    private HostServer host;
    private AppMainScreen screen;

    @Before
    public void setUp() throws Exception {
        // A fresh host for each test; logOn in each test points the log-on screen at it.
        host = ScreensTestSupport.startHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs on at the log-on screen (profile allows remember-me and a passcode) and opens the app list's drawer. */
    private void logOn(boolean rememberMe) throws Exception {
        Intent intent = ScreensTestSupport.start();
        ScreensTestSupport.useHost(host);
        MCLogin login = Robolectric.buildActivity(MCLogin.class, intent).setup().get();
        // The profile is cached after the log-on activity is built and before OK is pressed, so
        // the log-on that follows uses it.
        HostSession.cacheSecurityProfile(AppMain.appRepository, "1,20261201000000", "SecurityMode,STANDARD",
                "AllowRememberMe,1", "AllowPasscode,1");
        ((EditText) login.findViewById(R.id.editTextTCLoginUserId)).setText("jdoe");
        ((EditText) login.findViewById(R.id.editTextTCLoginPassword)).setText("secret");
        CheckBox remember = login.findViewById(R.id.checkBoxRememberMe);
        // The box is clicked only when its state differs, so it ends in the requested state
        // whatever its default is.
        if (remember.isChecked() != rememberMe)
            remember.performClick();
        login.findViewById(R.id.buttonTCLoginOK).performClick();
        // The log-on only has to start some next screen; the app list is then built separately
        // rather than from that intent.
        assertNotNull(ScreensTestSupport.nextStarted(login));
        screen = Robolectric.buildActivity(AppMainScreen.class).setup().get();
        ScreensTestSupport.idleUntil(() -> screen.findViewById(R.id.apps) != null
                && ((ListView) screen.findViewById(R.id.apps)).getAdapter().getCount() > 0);
        screen.menuIconClicked(null);
    }

    /**
     * Returns the first drawer item with the id, or null when the drawer leaves it out; the tests
     * use null to mean hidden.
     */
    private MenuItem item(int id) {
        ListView drawer = screen.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == id)
                return (MenuItem) drawer.getAdapter().getItem(i);
        return null;
    }

    private void click(int id) {
        ListView drawer = screen.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == id)
                drawer.performItemClick(null, i, 0);
    }

    /** Types the digits on the passcode screen the app list opened and hands its result back. */
    private Intent enter(String digits) {
        Intent asked = ScreensTestSupport.nextStarted(screen, 5000);
        assertEquals(PasscodeEntry.class.getName(), asked.getComponent().getClassName());
        PasscodeEntry entry = Robolectric.buildActivity(PasscodeEntry.class, asked).setup().get();
        RelativeLayout pin = entry.findViewById(R.id.pinCode);
        // The last child of the pin layout is taken as the text field the digits go into.
        EditText input = (EditText) pin.getChildAt(pin.getChildCount() - 1);
        // Appending one character at a time lets any text watcher on the field see each digit as
        // it arrives.
        for (char c : digits.toCharArray())
            input.append(String.valueOf(c));
        shadowOf(screen).receiveResult(asked, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        // The start intent is returned so that callers can check whether the screen was launched
        // as the re-entry step.
        return asked;
    }

    @Test
    public void turningThePasscodeOnStoresItAndOffRemovesIt() throws Exception {
        logOn(true);
        assertTrue(RememberMeStore.isRememberMeChecked());
        // Item 18 (reset) is absent until a passcode has been stored.
        assertNull(item(18));
        click(17);
        // The default given to getBooleanExtra is the opposite of the expected value, so a missing
        // extra also fails. The first prompt is a plain entry and the second is the re-entry that
        // confirms it.
        assertFalse(enter("1234").getBooleanExtra("launchAsReEnter", true));
        assertTrue(enter("1234").getBooleanExtra("launchAsReEnter", false));
        assertEquals("1234", RememberMeStore.loadRememberUser().getToken());
        // The drawer is opened again before looking for item 18, which now appears.
        screen.menuIconClicked(null);
        assertNotNull(item(18));
        // Clicking item 17 a second time turns the passcode off. The stored passcode goes, but the
        // remembered user stays.
        click(17);
        assertFalse(RememberMeStore.isPasscodeStored());
        assertNotNull(RememberMeStore.loadRememberUser());
    }

    @Test
    public void resetAsksForTheNewPasscodeTwice() throws Exception {
        logOn(true);
        click(17);
        enter("1234");
        enter("1234");
        screen.menuIconClicked(null);
        click(18);
        // Reset needs the new digits twice as well, and only after the matching second entry does
        // 5678 replace 1234.
        enter("5678");
        enter("5678");
        assertEquals("5678", RememberMeStore.loadRememberUser().getToken());
    }

    @Test
    public void aConfirmationThatDiffersStoresNothingAndAsksAgain() throws Exception {
        logOn(true);
        click(17);
        enter("1234");
        // A mismatch stores nothing and starts over, so the next prompt is again a first entry,
        // not a re-entry.
        enter("4321");
        assertFalse(RememberMeStore.isPasscodeStored());
        assertFalse(enter("1111").getBooleanExtra("launchAsReEnter", true));
    }

    @Test
    public void withoutRememberMeThePasscodeItemsAreHidden() throws Exception {
        logOn(false);
        // Without remember-me, the item with id Menu.FIRST + 12 still shows, but both passcode
        // items are left out.
        assertTrue(item(Menu.FIRST + 12) != null && item(17) == null && item(18) == null);
    }
}
