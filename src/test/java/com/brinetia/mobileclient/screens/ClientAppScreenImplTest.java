package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.action.ActionType;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.flow.step.CaptureImageItem;
import app.flow.step.FormItem;
import app.flow.step.ItemBase;
import app.form.controls.ButtonView;
import app.form.controls.CheckBoxControl;
import app.form.controls.ControlEvent;
import app.form.controls.FormTextBox;
import app.form.controls.FormulaLabel;
import app.login.ClientSession;
import app.login.ProfileItem;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.presenter.Presenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The client app screen as AppMainScreen opens it: a form the engine shows, its controls, a tap
 * reaching the engine's queue, a screen's result going back to the waiting engine thread and the
 * result AppMainScreen reads when the app ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientAppScreenImplTest {

	private ClientSession session;

	/** The session state the program's start (the splash screen's init) sets before an app runs. */
	@Before
	public void setUp() {
		ScreensTestSupport.start();
		session = AppMain.appRepository;
	}

	/** Opens the screen with an app that names nothing to run: its run ends at once and the screen finishes. */
	static ActivityController<ClientAppScreenImpl> open(Intent intent) {
		ClientSession session = AppMain.appRepository;
		session.currentApp = new AppInfoWrapper(new AppInfo("SCRFORM", "EAST", "PROD", "Form test"));
		session.appRef = "";
		return Robolectric.buildActivity(ClientAppScreenImpl.class, intent).setup();
	}

	/** Runs an AppController call the way the engine does: on another thread, waiting for it. */
	static <T> T onEngineThread(final java.util.concurrent.Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		t.start();
		for (int i = 0; t.isAlive() && i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			t.join(20);
		}
		if (error.get() != null) throw error.get();
		return result.get();
	}

	static <C extends ItemBase> C named(C control, String name) {
		control.name = name;
		control.alphaFormula = "100"; // a form's file gives every control its Alpha
		return control;
	}

	@Test
	public void showsTheFormTheEngineRunsWithItsControlsAndTakesTaps() throws Exception {
		final ClientAppScreenImpl screen = open(new Intent()).get();
		// The run's end pops every client state, so the engine's state is pushed only after it.
		ScreensTestSupport.idleUntil(screen::isFinishing);
		// The client state (and its event queue) the engine holds while a form runs.
		session.pushClientState();
		final FormItem form = new FormItem("Orders", "");
		form.title = "Orders";
		form.load(session, new java.util.ArrayList<String>(java.util.Arrays.asList("sg:800x480", "psg:800x480", "vsg:800x480")));
		FormulaLabel label = named(new FormulaLabel(), "Caption");
		FormTextBox text = named(new FormTextBox(), "Qty");
		CheckBoxControl check = named(new CheckBoxControl(), "Urgent");
		ButtonView button = named(new ButtonView(), "Send");
		for (ControlEvent e : button.flags) {
			if (e.name.equals("Press")) e.fired = true;
		}
		form.getControls().add(label);
		form.getControls().add(text);
		form.getControls().add(check);
		form.getControls().add(button);
		form.render(session.appDefinition, "", "", 0);

		assertTrue(onEngineThread(() -> screen.matches(form)));
		FormScreen shown = screen.getCurrentScreen();
		assertNotNull(shown);
		assertEquals("Orders", ((TextView) shown.getView().findViewById(R.id.title_text)).getText().toString());
		assertEquals(4, shown.getPanel().getChildCount());

		// Properties the engine sets reach the controls and read back.
		onEngineThread(() -> screen.storeString("Caption", "Text", "Order 17"));
		onEngineThread(() -> screen.storeString("Qty", "Text", "3"));
		assertEquals("Order 17", onEngineThread(() -> screen.getValue("Caption", "Text")));
		assertEquals("3", onEngineThread(() -> screen.getValue("Qty", "Text")));
		for (String c : new String[] { "Caption", "Qty", "Urgent", "Send" }) {
			onEngineThread(() -> screen.storeDouble(c, "Width", 300));
			onEngineThread(() -> screen.storeDouble(c, "Height", 60));
		}
		onEngineThread(() -> screen.storeDouble("Qty", "Top", 80));
		onEngineThread(() -> screen.storeDouble("Urgent", "Top", 160));
		onEngineThread(() -> screen.storeDouble("Send", "Top", 240));

		// A tap on the button queues its Press event for the engine.
		Presenter send = shown.findControl("Send");
		send.getView().performClick();
		ProfileItem event = session.itemQueues.lastElement().poll();
		assertNotNull(event);
		assertEquals("Send_Press", event.getKey());

		File out = ScreensTestSupport.screenshot(screen, "client_app_form");
		assertTrue(out.length() > 0);
	}

	@Test
	public void aPhotoScreensResultGoesBackToTheWaitingEngine() throws Exception {
		final ClientAppScreenImpl screen = open(new Intent()).get();
		final ShadowActivity shadow = shadowOf(screen);
		final CaptureImageItem item = new CaptureImageItem("Photo", "");
		final AtomicReference<Integer> answer = new AtomicReference<Integer>();
		Thread engine = new Thread(() -> answer.set(screen.submitTask(item.new ImageRequest("a.jpg", 0, app.device.CaptureSize.small, CaptureImageItem.ImageSource.CAMERA))));
		engine.start();
		Intent started = null;
		for (int i = 0; started == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadow.getNextStartedActivity();
		}
		assertEquals(CaptureImageScreen.class.getName(), started.getComponent().getClassName());
		// The capture screen answers 2 when cancelled; the engine takes 1 for cancel.
		shadow.receiveResult(started, 2, null);
		engine.join(5000);
		assertEquals(Integer.valueOf(1), answer.get());
	}

	@Test
	public void leavingTheAppGivesAppMainScreenItsResult() {
		// The app's run ends (its exit item asked for log-off): the list screen gets Logoff and,
		// as the startup app, FINISH_APPLICATION.
		session.logoffPending = true;
		final ClientAppScreenImpl screen = open(new Intent().putExtra("LogOffApplication", true)).get();
		ScreensTestSupport.idleUntil(screen::isFinishing);
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(ActionType.Logoff.getCode(), shadow.getResultCode());
		assertTrue(shadow.getResultIntent().getBooleanExtra("FINISH_APPLICATION", false));

		// A plain end refreshes the list.
		session.logoffPending = false;
		final ClientAppScreenImpl plain = open(new Intent()).get();
		ScreensTestSupport.idleUntil(plain::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(plain).getResultCode());
	}
}
