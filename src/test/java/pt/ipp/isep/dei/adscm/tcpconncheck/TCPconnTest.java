/*
 * Tests TCPconn on its own: each request starts a worker thread with a 10 ms interval, asks it to
 * check a host and port, then polls getStatus until the request has been served and stops the
 * worker. The char constants must match the status values TCPconn reports.
 */
package pt.ipp.isep.dei.adscm.tcpconncheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.InetAddress;

import org.junit.Test;

public class TCPconnTest {

	private static final char BAD_PORT = 2, BAD_HOSTNAME = 3, UNCHECKED = 4, TOCHECK = 5;

	private static TCPconn request(String host, String port) {
		TCPconn c = new TCPconn();
		// The interval is set before the thread starts, so the first check comes within about 10
		// ms.
		c.setInterval(10);
		new Thread(c).start();
		c.startCheckingHostPort(host, port);
		return c;
	}

	// the first status after the request has been served
	private static char served(TCPconn c) throws InterruptedException {
		// Polls up to 300 times at 10 ms, about 3 s, then fails.
		for (int i = 0; i < 300; ++i) {
			char st = c.getStatus();
			if (st != UNCHECKED && st != TOCHECK) {
				c.doExit();
				return st;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("request not served");
	}

	@Test
	public void portRangeIsOneTo65535() throws Exception {
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		TCPconn zero = request(host, "0"), one = request(host, "1");
		TCPconn last = request(host, "65535"), over = request(host, "65536");
		assertEquals(BAD_PORT, served(zero));
		// Ports 1 and 65535 pass validation, whatever the connect result is.
		assertNotEquals(BAD_PORT, served(one));
		assertNotEquals(BAD_PORT, served(last));
		assertEquals(BAD_PORT, served(over));
	}

	@Test
	public void badHostnameWinsOverBadPortAndIsReadOnce() throws Exception {
		// Host and port are both invalid here; BAD_HOSTNAME shows the hostname is checked first,
		// and the following UNCHECKED shows reading that status resets it.
		TCPconn c = request("[nowhere", "0");
		assertEquals(BAD_HOSTNAME, served(c));
		assertEquals(UNCHECKED, c.getStatus());
	}
}
