/*
 * Tests MainActivity end to end: each test builds the real activity with Robolectric, types into
 * its fields, ticks its boxes and then watches status colours, messages and enabled states. A
 * loopback ServerSocket stands in for the remote host and counts every connection it accepts. The
 * activity's refresh is driven by advancing the paused main looper, while its TCPconn workers run
 * on real threads with real sleeps. until() bridges the two clocks by alternating looper refreshes
 * with short real sleeps. Private fields of the activity and its workers are read by reflection.
 */
package pt.ipp.isep.dei.adscm.tcpconncheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/*
 * Drives the real MainActivity and its TCPconn threads, with a server socket on the loopback
 * address as the remote host. The refresh runs on the main looper; the workers sleep in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Background colours compared with the ColorDrawable colours of the status fields.
	 */
	private static final int GREEN = 0xff05ff05;
	private static final int RED = 0xffff0505;
	private static final int LIGHT_BLUE = 0xffc0c0ff;
	/**
	 * Textual loopback address, so every check stays on this machine and never needs a name
	 * server.
	 */
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ServerSocket server;
	/**
	 * Atomic because the accept thread increments it while the test thread reads it.
	 */
	private final AtomicInteger accepted = new AtomicInteger();

	@After
	public void closeServer() throws IOException {
		// Closing makes the blocked accept() throw, which ends the accept thread; server stays
		// null in tests that never opened a port.
		if (server != null) server.close();
	}

	private void start() {
		// setup() runs the activity through create, start and resume; the refresh afterwards is
		// what enables the unticked lines.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		refresh();
	}

	// runs the 500 ms refresh once
	private void refresh() {
		// idleFor advances the paused looper's virtual clock and runs every runnable due within
		// those 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	// refreshes until the condition holds, for at most about 4 s
	private boolean until(BooleanSupplier condition) throws InterruptedException {
		// Each round advances virtual time by 500 ms and then sleeps 100 ms of real time, because
		// the workers connect on real threads that the looper clock does not move.
		for (int i = 0; i < 40; ++i) {
			refresh();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	private EditText text(int id) {
		return (EditText) activity.findViewById(id);
	}

	private CheckBox box(int id) {
		return (CheckBox) activity.findViewById(id);
	}

	private String shown(int id) {
		return text(id).getText().toString();
	}

	private int color(int id) {
		// Throws ClassCastException if the background is anything but a ColorDrawable.
		return ((ColorDrawable) text(id).getBackground()).getColor();
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only fields declared on the runtime class itself, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// a port on which the server accepts and counts connections
	private int openPort() throws IOException {
		// Port 0 lets the system pick a free port; the backlog of 50 queues connections from fast
		// intervals.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					// Each connection is closed at once and counted only after close() returns.
					server.accept().close();
					accepted.incrementAndGet();
				}
			} catch (IOException e) {
				// closed at the end of the test
			}
		}).start();
		return server.getLocalPort();
	}

	private static int closedPort() throws IOException {
		// The port is free a moment ago and closed again on return, so nothing listens there and a
		// connection to it is expected to fail.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private void checkLine1(String host, String port) {
		text(R.id.host1).setText(host);
		text(R.id.port1).setText(port);
		box(R.id.checking1).setChecked(true);
	}

	// with its box unticked a setting can be edited; the given invalid values are refused
	private void assertEditableAndRefused(int field, int checkBox, String message, String... invalids) {
		// Unticking plus one refresh enables the field; each invalid value then re-ticks, and the
		// refusal unticks the box again, ready for the next value.
		box(checkBox).setChecked(false);
		refresh();
		assertTrue(text(field).isEnabled());
		for (String invalid : invalids) {
			text(field).setText(invalid);
			box(checkBox).setChecked(true);
			refresh();
			assertEquals(message, shown(R.id.status));
			assertFalse(box(checkBox).isChecked());
		}
	}

	@Test
	public void startShowsTheDefaultsAndUncheckedLinesBecomeEditable() {
		// Built without start() so the fields can be seen disabled before the first refresh runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals("hostname", shown(R.id.host1));
		assertEquals("80", shown(R.id.port8));
		assertFalse(box(R.id.checking1).isChecked());
		assertEquals("500", shown(R.id.timeout));
		assertEquals("1000", shown(R.id.interval));
		assertFalse(text(R.id.host1).isEnabled());
		refresh();
		assertTrue(text(R.id.host1).isEnabled());
		assertTrue(text(R.id.port1).isEnabled());
	}

	@Test
	public void checkedLineTurnsGreenOnAnOpenPortAndRedOnAClosedOne() throws Exception {
		start();
		checkLine1(LOOPBACK, "" + openPort());
		text(R.id.host2).setText(LOOPBACK);
		text(R.id.port2).setText("" + closedPort());
		box(R.id.checking2).setChecked(true);
		assertTrue(until(() -> color(R.id.status1) == GREEN && color(R.id.status2) == RED));
		assertFalse(text(R.id.host1).isEnabled());
		assertFalse(text(R.id.port1).isEnabled());
	}

	@Test
	public void badPortShowsInvalidPortAndUnchecksTheLine() throws Exception {
		start();
		checkLine1(LOOPBACK, "http");
		assertTrue(until(() -> shown(R.id.status).equals("Invalid port")));
		assertFalse(box(R.id.checking1).isChecked());
		assertTrue(text(R.id.host1).isEnabled());
		assertTrue(text(R.id.port1).isEnabled());
		assertEquals(LIGHT_BLUE, color(R.id.status1));
	}

	@Test
	public void unresolvableHostShowsInvalidHostnameAndUnchecksTheLine() throws Exception {
		start();
		// an unclosed IPv6 literal fails at once, without asking a name server
		checkLine1("[nowhere", "" + openPort());
		assertTrue(until(() -> shown(R.id.status).equals("Invalid hostname")));
		assertFalse(box(R.id.checking1).isChecked());
		assertTrue(text(R.id.host1).isEnabled());
	}

	@Test
	public void uncheckingALineStopsItsChecks() throws Exception {
		start();
		checkLine1(LOOPBACK, "" + openPort());
		assertTrue(until(() -> color(R.id.status1) == GREEN));
		box(R.id.checking1).setChecked(false);
		refresh();
		assertEquals(LIGHT_BLUE, color(R.id.status1));
		assertTrue(text(R.id.host1).isEnabled());
		assertTrue(text(R.id.port1).isEnabled());
		// The 200 ms lets a connect already under way finish before the count is taken; 2200 ms
		// then spans more than two default 1000 ms intervals with no new accepts.
		Thread.sleep(200);
		int before = accepted.get();
		Thread.sleep(2200);
		assertEquals(before, accepted.get());
	}

	@Test
	public void timeoutIsEditedValidatedAndHandedToEveryWorker() throws Exception {
		start();
		assertEditableAndRefused(R.id.timeout, R.id.checkedTimeout, "Invalid timeout", "0", "soon");
		text(R.id.timeout).setText("750");
		box(R.id.checkedTimeout).setChecked(true);
		refresh();
		assertFalse(text(R.id.timeout).isEnabled());
		for (Object worker : (Object[]) field(activity, "tc")) {
			// The expected 750 is boxed to Integer, so this passes only if the field holds an int
			// of that value.
			assertEquals(750, field(worker, "timeout"));
		}
	}

	@Test
	public void intervalIsEditedValidatedAndSetsHowOftenWorkersConnect() throws Exception {
		start();
		assertEditableAndRefused(R.id.interval, R.id.checkedInterval, "Invalid check interval", "0", "soon", "-100");
		text(R.id.interval).setText("100");
		box(R.id.checkedInterval).setChecked(true);
		checkLine1(LOOPBACK, "" + openPort());
		// Interval 100 ms over 1000 ms allows about ten connects; five leaves margin for thread
		// scheduling.
		assertTrue(until(() -> color(R.id.status1) == GREEN));
		assertFalse(text(R.id.interval).isEnabled());
		int before = accepted.get();
		Thread.sleep(1000);
		assertTrue(accepted.get() - before >= 5);
	}

	@Test
	public void savedSettingsAreLoadedOnAFreshStartButNotOnARecreation() throws Exception {
		start();
		String port = "" + openPort();
		checkLine1(LOOPBACK, port);
		text(R.id.timeout).setText("400");
		text(R.id.interval).setText("700");
		activity.findViewById(R.id.save_button).performClick();

		// A new controller is a fresh start, so the saved host, port, ticked box, timeout and
		// interval come back.
		start();
		assertEquals(LOOPBACK, shown(R.id.host1));
		assertEquals(port, shown(R.id.port1));
		assertTrue(box(R.id.checking1).isChecked());
		assertFalse(box(R.id.checking2).isChecked());
		assertEquals("400", shown(R.id.timeout));
		assertEquals("700", shown(R.id.interval));
		assertTrue(until(() -> color(R.id.status1) == GREEN));

		text(R.id.host2).setText("edited");
		// Recreation restores the edited view state rather than reloading the saved settings, so
		// the unsaved edit survives.
		controller.recreate();
		activity = controller.get();
		assertEquals("edited", shown(R.id.host2));
	}

	@Test
	public void exitButtonAndBackEndEveryWorker() throws Exception {
		start();
		MainActivity byButton = activity;
		// Two live activities: the first leaves by its exit button, the second by back.
		start();
		byButton.findViewById(R.id.exit_button).performClick();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// the refresh that would now call System.exit is not run
		for (MainActivity exited : new MainActivity[] {byButton, activity}) {
			for (Object t : (Object[]) field(exited, "th")) {
				((Thread) t).join(3000);
				// join waits up to 3 s per thread; a thread still alive means that worker was not
				// ended.
				assertFalse(((Thread) t).isAlive());
			}
		}
	}
}
