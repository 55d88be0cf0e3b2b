/*
 * Drives three user-facing paths of a running app under Robolectric. The first runs an Electronic
 * Signature item against a local host on a background engine thread while the test plays the
 * log-on screen it starts. The second feeds a form's signature control with strokes from the
 * capture screen, and the third checks a group control that nests its children's views. The
 * started helper pumps the main looper until the app screen launches its next activity, and signIn
 * fills in and submits that log-on screen. The test then hands the log-on result back to the app
 * screen by hand so the engine call can return. show and control build a form item the way the
 * engine runs one, and both share the screen field with the tests.
 */
package com.brinetia.mobileclient.screens;

import static com.brinetia.mobileclient.screens.ScreensTestSupport.touch;
import static com.brinetia.mobileclient.screens.ClientAppScreenImplTest.named;
import static com.brinetia.mobileclient.screens.ClientAppScreenImplTest.onEngineThread;
import static com.brinetia.mobileclient.screens.ClientAppScreenImplTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.engine.AppDefinition;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.flow.step.FormItem;
import app.flow.step.ItemBase;
import app.form.controls.ControlEvent;
import app.form.controls.FormComponent;
import app.form.controls.FormTextBox;
import app.form.controls.FormulaLabel;
import app.form.controls.SignatureEntry;
import app.login.ClientSession;
import app.login.HostSession;
import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.view.BorderedImageView;
import com.brinetia.mobileclient.ui.view.ChildContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubs.host.HostServer;

/**
 * What a running app asks of the user for a signature: the e-signature log-on of an Electronic
 * Signature item, checked by the host, and the signature control of a form; and a group control
 * showing its child controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormSignaturesTest {

	/**
	 * Set by each test, or by show, before started or onEngineThread use it; started reads the
	 * next activity this screen launched.
	 */
	private ClientAppScreenImpl screen;

	/** Runs the engine's call on its own thread and returns the screen it starts. */
	private Intent started(Runnable engineCall) throws Exception {
		// The engine call runs off the test thread so the test thread stays free to idle the main
		// looper and drive the screen that call starts.
		new Thread(engineCall).start();
		Intent next = null;
		// Polls up to 500 times at 10 ms each, about 5 seconds in all; if nothing was started by
		// then, the result is null.
		for (int i = 0; next == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(screen).getNextStartedActivity();
		}
		return next;
	}

	/** The message dialog the log-on screen shows (not its progress dialog). */
	private static androidx.appcompat.app.AlertDialog refusal() {
		// Only a showing androidx AlertDialog counts, so a progress dialog or a dismissed dialog
		// gives null, which lets idleUntil wait on refusal() != null.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing() ? (androidx.appcompat.app.AlertDialog) d : null;
	}

	/**
	 * Counts the host's ElectronicSignature requests, so each check the item sends shows as the
	 * count going from 1 to 2.
	 */
	private static int signatureRequests(HostServer host) {
		int n = 0;
		for (HostServer.Request r : host.received)
			if (r.type.equals("ElectronicSignature")) n++;
		return n;
	}

	/** The log-on screen in its e-signature mode: the user types and taps OK. */
	private MCLogin signIn(Intent started, String user, String password) {
		// The started intent must target MCLogin; a null from started fails here with a
		// NullPointerException.
		assertEquals(MCLogin.class.getName(), started.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		MCLogin login = Robolectric.buildActivity(MCLogin.class, started).setup().get();
		((EditText) login.findViewById(R.id.editTextTCLoginUserId)).setText(user);
		((EditText) login.findViewById(R.id.editTextTCLoginPassword)).setText(password);
		login.findViewById(R.id.buttonTCLoginOK).performClick();
		return login;
	}

	@Test
	public void anElectronicSignatureItemAsksTheHostAndGoesOnOrIsRefused() throws Exception {
		HostServer host = ScreensTestSupport.startHost();
		try {
			ScreensTestSupport.logOn(host, "jdoe", "secret");
			ClientSession session = AppMain.appRepository;
			// The device's profile checks users on the host (not against the cached user file).
			HostSession.cacheSecurityProfile(session, "1,20261201000000", "SecurityMode,ADVANCED");
			AppInfoWrapper app = new AppInfoWrapper(new AppInfo("ESIG", "R", "P", ""));
			// The app goes from Start to U1 to E1; E1 refers to U1 and carries the prompt "Sign
			// as", and leads to exit OK on success or exit NO on cancel, which the token checks
			// below confirm.
			app.list = new ArrayList<String>(Arrays.asList("app,key:ESIG,start:S1", "start,:S1,desc:\"Start\",next:e~U1",
					"var,:U1,type:s,next:e~E1", "esig,:E1,lv:U1,p:\"\\\"Sign as\\\"\",next:e~OK,cb:e~NO",
					"exss,:OK", "exss,:NO"));
			AppDefinition def = AppDefinition.loadApplication(session, app, "ESIG", "ESIG", new StringBuffer());
			assertEquals("", def.validate(session, ""));
			screen = open(new Intent()).get();
			session.appDefinition = def;
			session.pushClientState();
			// Holds the engine call's boolean result; null means it hasn't returned yet, which the
			// idleUntil waits rely on.
			final AtomicReference<Boolean> done = new AtomicReference<Boolean>();

			// Right password: the host says yes, the item stores the signer and goes on.
			Intent started = started(() -> done.set(def.items.findByHandle("E1").execute(session, def)));
			MCLogin login = signIn(started, "jdoe", "secret");
			// The log-on screen finishing shows that the host accepted the credentials.
			ScreensTestSupport.idleUntil(login::isFinishing);
			assertEquals("Sign as", ((TextView) login.findViewById(R.id.textViewTCLoginLableUserId)).getText().toString());
			// Robolectric doesn't deliver activity results by itself, so the log-on screen's
			// result code and intent are passed back to the app screen, after which the engine
			// call can return.
			shadowOf(screen).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			ScreensTestSupport.idleUntil(() -> done.get() != null);
			assertTrue(done.get());
			assertEquals(1, signatureRequests(host));
			// The stored signer is the upper-cased user id, not the text as it was typed.
			assertEquals("JDOE", session.clientState.properties.get("U1").toString());
			assertEquals("OK", session.clientState.token);

			// Wrong password: refused, the screen stays; leaving it takes the Cancel way.
			session.clientState.properties.remove("U1");
			// Reset so the wait below sees only the second call's result.
			done.set(null);
			Intent again = started(() -> done.set(def.items.findByHandle("E1").execute(session, def)));
			MCLogin refused = signIn(again, "jdoe", "wrong");
			ScreensTestSupport.idleUntil(() -> refusal() != null);
			assertEquals(Messages.getString("LoginInvalid"), ((TextView) refusal().findViewById(android.R.id.message)).getText().toString());
			// The second request shows that the wrong password also went to the host to be
			// checked.
			assertEquals(2, signatureRequests(host));
			assertFalse(refused.isFinishing());
			// Cancel finishes the log-on screen with a result the item takes as its cancel branch,
			// so execute still returns true and the token becomes NO.
			refused.findViewById(R.id.buttonTCLoginCancel).performClick();
			shadowOf(screen).receiveResult(again, shadowOf(refused).getResultCode(), shadowOf(refused).getResultIntent());
			ScreensTestSupport.idleUntil(() -> done.get() != null);
			assertTrue(done.get());
			assertNull(session.clientState.properties.get("U1"));
			assertEquals("NO", session.clientState.token);
		} finally {
			host.stop();
		}
	}

	/** A form with the given controls, run as the engine runs it. */
	private FormScreen show(ClientSession session, ItemBase... controls) throws Exception {
		// Each form test opens a fresh app screen and pushes a new client state for the form.
		screen = open(new Intent()).get();
		session.pushClientState();
		final FormItem form = new FormItem("Sign", "");
		form.title = "\"Sign\"";
		// (the size guide reads height x width: a portrait form, as the device is held)
		form.load(session, new ArrayList<String>(Arrays.asList("sg:1000x720")));
		form.getControls().addAll(Arrays.asList(controls));
		assertEquals("", form.render(session.appDefinition, "", "", 0));
		// The form's execute must run on the engine thread and return true; after that, the
		// screen's current screen is the form.
		assertTrue(onEngineThread(() -> form.execute(session, session.appDefinition)));
		return screen.getCurrentScreen();
	}

	/**
	 * Loads the property strings, marks every event flag fired and names the control; the
	 * signature test relies on the fired flags to see Sign_Changed queued.
	 */
	private static <C extends ItemBase> C control(C c, String name, String... props) {
		c.loadProperties(new ArrayList<String>(Arrays.asList(props)));
		for (ControlEvent e : c.flags) {
			e.fired = true;
		}
		return named(c, name);
	}

	@Test
	public void aSignatureControlTakesTheDrawnSignatureAndTheEngineReadsIt() throws Exception {
		ScreensTestSupport.start();
		ClientSession session = AppMain.appRepository;
		FormScreen shown = show(session, control(new SignatureEntry(), "Sign", "fn:\"\\\"sign.png\\\"\""));
		// Clears the events queued while the form opened, so the first poll after the capture is
		// the Changed event.
		session.itemQueues.lastElement().clear();
		BorderedImageView box = (BorderedImageView) shown.findControl("Sign").getView();
		// The width and height set here end up in the signature value as its 600x200 prefix.
		onEngineThread(() -> screen.storeDouble("Sign", "Width", 600));
		onEngineThread(() -> screen.storeDouble("Sign", "Height", 200));

		// A tap on the control opens the signature screen; what is drawn there comes back.
		box.performClick();
		// The tap asks the app screen to start SignatureCapture, which Robolectric records instead
		// of launching.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(SignatureCapture.class.getName(), started.getComponent().getClassName());
		SignatureCapture capture = Robolectric.buildActivity(SignatureCapture.class, started).setup().get();
		// One stroke: down at 10,10, a move to 60,40 and up at 60,40; the value read below holds
		// just the two points 10:10 and 60:40.
		touch(capture.signatureView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(capture.signatureView, MotionEvent.ACTION_MOVE, 60, 40);
		touch(capture.signatureView, MotionEvent.ACTION_UP, 60, 40);
		capture.okButton.performClick();
		shadowOf(screen).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// Idling runs the posted work that sets the drawn image on the box and queues the Changed
		// event.
		shadowOf(Looper.getMainLooper()).idle();

		// The control shows it, its Changed runs and the engine reads the strokes.
		assertNotNull(box.getDrawable());
		assertEquals("Sign_Changed", session.itemQueues.lastElement().poll().getKey());
		String signature = onEngineThread(() -> screen.getValue("Sign", "Signature"));
		// The value is the size set above, then the stroke's points: 600x200;10:10,60:40.
		assertEquals("600x200;10:10,60:40", signature);
	}

	@Test
	public void aGroupShowsItsChildControls() throws Exception {
		ScreensTestSupport.start();
		ClientSession session = AppMain.appRepository;
		// The group's two children are added before the form is shown, so the screen builds their
		// views along with it.
		FormComponent group = control(new FormComponent(), "Address");
		FormulaLabel street = control(new FormulaLabel(), "Street", "txt:\"\\\"Main St\\\"\"");
		group.getChildren().add(street);
		group.getChildren().add(control(new FormTextBox(), "Number"));
		FormScreen shown = show(session, group);

		// The children are the form's controls, shown inside the group's view.
		TextView label = (TextView) shown.findControl("Street").getView();
		assertEquals("Main St", label.getText().toString());
		// Each child sits in a ChildContainerView whose parent is the group's own view, and both
		// children share that container.
		assertTrue(label.getParent() instanceof ChildContainerView);
		assertEquals(shown.findControl("Address").getView(), label.getParent().getParent());
		assertEquals(label.getParent(), shown.findControl("Number").getView().getParent());
		// storeString and getValue reach the nested control by its name, as they would a top-level
		// one.
		assertTrue(onEngineThread(() -> screen.storeString("Number", "Text", "12")));
		assertEquals("12", onEngineThread(() -> screen.getValue("Number", "Text")));
	}
}
