package com.fenteza.util;

import java.net.InetAddress;

import junit.framework.TestCase;

public class VoteMachineTest extends TestCase {

	public void testBecomesHostOnLoopbackAndClosesOnStop() throws Exception {
		VoteMachine vote = new VoteMachine(InetAddress.getByName("127.0.0.1"),
				InetAddress.getByName("127.255.255.255"), 47123, 200, 100);
		assertEquals(VoteMachine.CLOSE_STATE, vote.getState());
		vote.start();
		try {
			long end = System.currentTimeMillis() + 1000;
			while(vote.getState() != VoteMachine.HOST_STATE && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(VoteMachine.HOST_STATE, vote.getState());
			assertEquals(InetAddress.getByName("127.0.0.1"), vote.getHostAddress());
		} finally {
			vote.stop();
		}
		assertEquals(VoteMachine.CLOSE_STATE, vote.getState());
	}
}
