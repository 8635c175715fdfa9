/*
 * Runs the broadcast manager's server, configured from bcserver-test.xml, on a daemon thread and
 * sends events through its client. NoteListener records each event's text and sender address in
 * the shared received list and notifies waiters. The tests wait on that list under its lock. They
 * check delivery, that a serialized object which is not an event is dropped while the server keeps
 * serving, and that an oversized event is not sent.
 */
package com.fenteza.util.BroadCast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class BroadCastServerTest extends TestCase {

	static {
		// Set in a static initializer so the property exists before setUp creates the manager.
		System.setProperty("app.home", ".");
	}

	public static class NoteEvent extends BroadCastEvent {
		String m_text;
		public NoteEvent(String text) { m_text = text; }
	}

	public static class NoteListener implements BCEventListener {
		public boolean run(BroadCastEvent event) {
			synchronized (received) {
				received.add(((NoteEvent)event).m_text + "@" + event.getSource().getAddress().getHostAddress());
				received.notifyAll();
			}
			return true;
		}
	}

	static class NotAnEvent implements Serializable {
		String m_text = "not an event";
	}

	static final List received = new ArrayList();
	static BroadCastManager manager;

	protected void setUp() {
		if (manager == null) {
			// The manager and its server thread are created once for all tests. As a daemon, the
			// thread does not keep the JVM alive after the tests.
			manager = new BroadCastManager(getClass().getResource("/bcserver-test.xml").getPath());
			Thread server = new Thread(manager.getServer(), "BroadCastServer");
			server.setDaemon(true);
			server.start();
		}
		synchronized (received) {
			// Cleared before each test so earlier deliveries are not counted.
			received.clear();
		}
	}

	private static String waitForOne() throws InterruptedException {
		synchronized (received) {
			long end = System.currentTimeMillis() + 5000;
			// wait releases the lock so the listener can add. The loop gives up after 5 seconds,
			// and the method returns null if nothing came.
			while (received.isEmpty() && System.currentTimeMillis() < end) {
				received.wait(100);
			}
			return received.isEmpty() ? null : (String)received.get(0);
		}
	}

	private static boolean sendUntilHeard(String text) throws InterruptedException {
		// the server thread may still be binding its socket: send again until it answers
		for (int i = 0; i < 20; i++) {
			// Up to 20 sends, each followed by a wait of up to 250 ms, allow about 5 seconds in
			// all.
			assertTrue(manager.getClient().send(new NoteEvent(text)));
			synchronized (received) {
				received.wait(250);
				if (received.contains(text + "@127.0.0.1")) return true;
			}
		}
		return false;
	}

	public void testEventReachesItsListenerThroughTheServer() throws Exception {
		assertTrue(sendUntilHeard("hello"));
	}

	public void testObjectThatIsNotAnEventIsRefusedAndServingGoesOn() throws Exception {
		assertTrue(sendUntilHeard("before"));
		synchronized (received) {
			received.clear();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new NotAnEvent());
		out.close();
		DatagramSocket socket = new DatagramSocket();
		// Sends the serialized non-event as a raw UDP datagram, bypassing the client. After the
		// pause, nothing may have reached the listener.
		socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getByName("127.0.0.1"), 47311));
		socket.close();
		Thread.sleep(300);
		assertEquals(0, received.size());
		// An event delivered afterwards shows the server kept running after refusing the bad
		// datagram.
		manager.getClient().send(new NoteEvent("after"));
		assertEquals("after@127.0.0.1", waitForOne());
	}

	public void testEventLargerThanMaxLengthIsNotSent() {
		// A 2000-character text makes the event too large to send, and send reports false.
		assertFalse(manager.getClient().send(new NoteEvent(new String(new char[2000]))));
	}
}
