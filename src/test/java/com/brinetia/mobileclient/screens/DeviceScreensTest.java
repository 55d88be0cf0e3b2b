/*
 * Tests the device screens a running app opens: SignatureCapture and PayPalMECL. setUp starts a
 * fresh device session. openSignature gives that session a new CommandThread and builds the screen
 * with an empty "ID" extra. The signature tests send touch events through
 * ScreensTestSupport.touch, press OK or Cancel, and read what the session kept. The PayPal test
 * calls the page's WebViewClient directly with the cancel, return and other addresses, and checks
 * the order of the static payment callback's calls.
 */
package com.brinetia.mobileclient.screens;

import static com.brinetia.mobileclient.screens.ScreensTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import app.device.NavigationUrls;
import app.engine.CommandThread;
import app.login.ClientSession;
import app.scanner.DeviceTestSession;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device screens a running app opens, each opened and closed with its result. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private ClientSession session;

    @Before
    public void setUp() {
        session = DeviceTestSession.start();
    }

    /** As a running app opens it: its engine thread has no signature control to draw on. */
    private SignatureCapture openSignature() {
        // Set before the activity is built, so its setup finds this session's command thread.
        session.setCommandThread(new CommandThread());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureCapture.class).putExtra("ID", "");
        return Robolectric.buildActivity(SignatureCapture.class, intent).setup().get();
    }

    @Test
    public void signatureIsDrawnSavedAndReturned() {
        SignatureCapture screen = openSignature();
        // Down, two moves and up make the first stroke. The test expects three points from it, the
        // third at x 60. The down and up at 80,80 make the second stroke.
        touch(screen.signatureView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(screen.signatureView, MotionEvent.ACTION_MOVE, 30, 12);
        touch(screen.signatureView, MotionEvent.ACTION_MOVE, 60, 40);
        touch(screen.signatureView, MotionEvent.ACTION_UP, 60, 40);
        touch(screen.signatureView, MotionEvent.ACTION_DOWN, 80, 80);
        touch(screen.signatureView, MotionEvent.ACTION_UP, 80, 80);

        screen.okButton.performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(session.signatureCaptured);
        assertEquals(2, session.signatureStrokes.size());
        assertEquals(3, session.signatureStrokes.get(0).size());
        assertEquals(60, session.signatureStrokes.get(0).get(2).posX);
        // The header records the drawing size as digits "x" digits.
        assertTrue(session.signatureHeader.matches("\\d+x\\d+"));
    }

    @Test
    public void cancelledSignatureLeavesNothingCaptured() {
        SignatureCapture screen = openSignature();
        touch(screen.signatureView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(screen.signatureView, MotionEvent.ACTION_UP, 10, 10);

        // A cancel keeps no strokes, even though one was drawn, and leaves signatureCaptured
        // false.
        screen.cancelButton.performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(session.signatureCaptured);
        assertEquals(0, session.signatureStrokes.size());
    }

    /** The checkout page: the cancel address closes it; the return address approves, then closes. */
    @Test
    public void payPalPageClosesOnCancelOrApproval() {
        final List<String> events = new ArrayList<>();
        // The callback is static, so the list records calls from both screens in the order they
        // come.
        PayPalMECL.paymentCallback = new PayPalMECL.PaymentCallback() {
            public void onApproved() {
                events.add("approved");
            }

            public void onFinished() {
                events.add("finished");
            }
        };
        PayPalMECL cancelled = Robolectric.buildActivity(PayPalMECL.class).setup().get();
        WebView web = (WebView) cancelled.findViewById(R.id.webViewPayPalMECL);
        // Returning true takes over the cancel address; the page closes and neither callback runs.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, NavigationUrls.cancelUrl));
        assertTrue(cancelled.isFinishing());
        assertTrue(events.isEmpty());

        PayPalMECL approved = Robolectric.buildActivity(PayPalMECL.class).setup().get();
        web = (WebView) approved.findViewById(R.id.webViewPayPalMECL);
        // Any other address returns false, so the WebView loads it as usual.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1/checkout"));
        // The return address, here with a token query, is taken over too. Approval and closing
        // follow from it, and onApproved must run before onFinished.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, NavigationUrls.returnUrl + "?token=1"));
        ScreensTestSupport.idleUntil(approved::isFinishing);   // its task runs on a real thread: wait in real time
        assertTrue(approved.isFinishing());
        assertEquals(Arrays.asList("approved", "finished"), events);
    }
}
