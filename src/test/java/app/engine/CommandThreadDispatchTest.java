/*
 * Checks that ClientSession calls reach the screen only through its CommandThread. setUp builds a
 * dynamic proxy of AppController that records each call and returns fixed defaults, makes it the
 * thread's target, and gives the thread to the session. One test reads the recorded calls in
 * order. The other removes the thread and checks that the session returns its own fallbacks
 * without touching the proxy.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.flow.step.WireHandle;
import app.login.ClientSession;
import app.session.AppController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session reaches the screen only through its command thread, which forwards each call to
 * the AppController set as its target (as AppMainScreen / ClientAppScreenImpl wire it up).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandThreadDispatchTest {
	private final List<String> calls = new ArrayList<>();
	private ClientSession session;
	private CommandThread worker;

	@Before
	public void setUp() throws Exception {
		session = EngineFixture.session();
		AppController screen = (AppController) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppController.class }, (proxy, method, args) -> {
					// Each entry is the method name followed by Arrays.toString of its arguments,
					// or the bare name when a call has no arguments.
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					Class<?> type = method.getReturnType();
					// Calls returning int get 7, so a forwarded showHelpUrl can be told apart from
					// its -1 fallback. Boolean calls get true and double calls get 0.0. Every
					// other return type, void included, gets null.
					if (type == int.class) return 7;
					if (type == boolean.class) return true;
					if (type == double.class) return 0.0;
					return null;
				});
		worker = new CommandThread();
		worker.setTarget(screen);
		worker.setForm(session);
		session.setCommandThread(worker);
	}

	@Test
	public void sessionCallsReachTheTargetWithTheirArguments() {
		assertEquals(7, session.showHelpUrl("http://127.0.0.1/help"));
		assertTrue(session.launchWire(new WireHandle("w1", "", "")));
		session.hostInputField(3);
		assertEquals(3, calls.size());
		assertEquals("lookupId[http://127.0.0.1/help]", calls.get(0));
		assertTrue(calls.get(1).startsWith("canHandle["));
		assertEquals("showScreen[3]", calls.get(2));
	}

	@Test
	public void withoutACommandThreadTheSessionAnswersItsFallbacks() {
		session.setCommandThread(null);
		assertEquals(-1, session.showHelpUrl("x"));
		assertEquals(1, session.showDialog(null));
		assertEquals(-1, session.showPopup(null));
		assertTrue(calls.isEmpty());
	}
}
