/*
 * Starts VoteMachine instances on loopback and checks their states: closed before start, host when
 * no other machine answers, and closed after stop. It also checks that a host answers a WHOISHOST
 * datagram with an IAMHOST packet. Each test uses its own port so the tests do not collide.
 */
package com.fenteza.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import junit.framework.TestCase;

public class VoteMachineTest extends TestCase {

	private VoteMachine startHost(int port) throws Exception {
		VoteMachine vote = new VoteMachine(InetAddress.getByName("127.0.0.1"),
				InetAddress.getByName("127.255.255.255"), port, 200, 100);
		// A new machine is closed until start is called.
		assertEquals(VoteMachine.CLOSE_STATE, vote.getState());
		vote.start();
		long end = System.currentTimeMillis() + 1000;
		// Polls every 20 ms for up to a second. It returns even if the state never became
		// HOST_STATE and leaves the caller's assertions to catch that.
		while(vote.getState() != VoteMachine.HOST_STATE && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return vote;
	}

	public void testBecomesHostOnLoopbackAndClosesOnStop() throws Exception {
		VoteMachine vote = startHost(47123);
		try {
			assertEquals(VoteMachine.HOST_STATE, vote.getState());
			assertEquals(InetAddress.getByName("127.0.0.1"), vote.getHostAddress());
		} finally {
			vote.stop();
		}
		assertEquals(VoteMachine.CLOSE_STATE, vote.getState());
	}

	public void testStopDuringTheFirstWaitEndsTheMachine() throws Exception {
		VoteMachine vote = new VoteMachine(InetAddress.getByName("127.0.0.1"),
				InetAddress.getByName("127.255.255.255"), 47125, 200, 300);
		vote.start();
		// The machine is stopped while it is still in its first wait. The longer sleep gives its
		// thread time to finish.
		Thread.sleep(100);
		vote.stop();
		Thread.sleep(800);
		assertEquals(VoteMachine.CLOSE_STATE, vote.getState());
		// the machine's thread has closed its channel, so the port is free again
		new DatagramSocket(47125).close();
	}

	/** No logger is set: the host must still read a WHOISHOST and answer IAMHOST. */
	public void testHostAnswersWhoIsHost() throws Exception {
		VoteMachine vote = startHost(47124);
		DatagramSocket socket = new DatagramSocket();
		try {
			assertEquals(VoteMachine.HOST_STATE, vote.getState());
			// The request comes from the class's own packet builder. The reply is parsed from only
			// the bytes actually received into the 64-byte buffer.
			byte[] bytes = VoteMachine.Packet.getWhoIsHostPacket().getBytes();
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 47124));
			socket.setSoTimeout(1000);
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			socket.receive(answer);
			VoteMachine.Packet packet = VoteMachine.Packet.createPacket(answer.getSocketAddress(),
					ByteBuffer.wrap(answer.getData(), 0, answer.getLength()));
			assertTrue(packet.isIamHostPacket());
		} finally {
			socket.close();
			vote.stop();
		}
	}
}
