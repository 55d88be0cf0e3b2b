package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.engine.EngineFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client-state stack that a sub-application call pushes and its return pops
 * (AppDefinition.loadApplication / the exit paths).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSessionStateTest {
	private ClientSession session;

	@Before
	public void setUp() throws Exception {
		session = EngineFixture.session();
	}

	@Test
	public void pushKeepsCallerStateAndPopRestoresIt() {
		session.pushClientState();
		ClientState caller = session.clientState;
		caller.token = "ReturnHere";
		caller.setStatus(3, "caller error");

		session.pushClientState();
		ClientState callee = session.clientState;
		assertNotSame(caller, callee);
		assertEquals("", callee.getStatusMessage());
		assertEquals(0.0, callee.getStatusCode(), 0.0);
		assertEquals(1, session.getEntryStackSize());
		// Each state has its own event queue, and the newest takes the form events.
		assertEquals(2, session.itemQueues.size());

		session.setStackLabel("SubLabel");
		session.popClientState();
		assertSame(caller, session.clientState);
		assertEquals("ReturnHere", session.clientState.token);
		assertEquals("SubLabel", session.clientState.label);
		assertEquals("caller error", session.clientState.getStatusMessage());
		assertEquals(0, session.getEntryStackSize());
		assertEquals(1, session.itemQueues.size());

		// Popping the outermost state leaves no state at all.
		session.popClientState();
		assertNull(session.clientState);
		assertEquals(0, session.itemQueues.size());
	}
}
