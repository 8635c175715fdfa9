/*
 * Queues events before starting an EventQueue and checks that a listener registered for "a/b"
 * receives only events under that path, ordered by priority and then by arrival. Recorder collects
 * each event's object and the delivering thread's name under its own lock, and it wakes waiters.
 */
package com.fenteza.util.eventqueue;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class EventQueueTest extends TestCase {

	static class Recorder implements EventListener {
		List m_events = new ArrayList();
		List m_threads = new ArrayList();

		public synchronized void handleEvent(String regid, Event event) {
			m_events.add(event.getObject());
			m_threads.add(Thread.currentThread().getName());
			notifyAll();
		}

		synchronized List waitFor(int n) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			// Waits up to 5 seconds for n events and then returns whatever has arrived.
			while(m_events.size() < n && System.currentTimeMillis() < end) {
				wait(100);
			}
			return m_events;
		}
	}

	public void testDeliversByPrefixThenPriorityAndArrival() throws Exception {
		EventQueue eq = new EventQueue();
		Recorder recorder = new Recorder();
		eq.register("a/b", recorder);
		// queued before the thread starts, so all of them wait in the heap together
		eq.add(new Event("a/x", Event.MAX_PRIORITY, "x"));
		eq.add(new Event("a/b", Event.MIN_PRIORITY, "low"));
		// The pauses give each add a later arrival, so the two MID events have a definite order,
		// mid1 before mid2.
		Thread.sleep(5);
		eq.add(new Event("a/b/c", Event.MID_PRIORITY, "mid1"));
		Thread.sleep(5);
		eq.add(new Event("a/b", Event.MID_PRIORITY, "mid2"));
		Thread.sleep(5);
		eq.add(new Event("a/b/c", Event.MAX_PRIORITY, "high"));
		eq.start();
		try {
			List got = recorder.waitFor(4);
			// The extra pause lets any unexpected delivery, such as "x", show up before the check.
			Thread.sleep(200);
			assertEquals("[high, mid1, mid2, low]", got.toString());
			assertEquals("Event-Queue-Thread", recorder.m_threads.get(0));
			// "x" under a/x never reaches the a/b listener, yet the count is 5, so every processed
			// event is counted whether or not a listener took it.
			assertEquals(5, eq.getHandledEventCount());
		} finally {
			eq.stop();
		}
	}
}
