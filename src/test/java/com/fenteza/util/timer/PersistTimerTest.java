/*
 * Checks that PersistTimer.schedule(InputStream) rejects input that cancel(OutputStream) did not
 * write, whether plain text or a truncated save. Each rejection throws IOException and leaves the
 * new timer with almost nothing to save.
 */
package com.fenteza.util.timer;

import com.fenteza.util.timer.testcase.PersistTimerTestCase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class PersistTimerTest extends TestCase {

	public void testStreamNotWrittenByCancelIsRefusedAndSchedulesNothing() throws Exception {
		List list = new ArrayList();
		PersistTimerTestCase.PersistTimerTaskFactoryImpl factory = new PersistTimerTestCase.PersistTimerTaskFactoryImpl(list);
		PersistTimer timer = new PersistTimer(factory, true);
		timer.schedule(new PersistTimerTestCase.MyMessage("a", "b", "first"), 10000L);
		timer.schedule(new PersistTimerTestCase.MyMessage("a", "b", "second"), 10000L);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		timer.cancel(output);
		byte[] saved = output.toByteArray();

		// The second case is the real two-message save with its last 20 bytes removed, so it
		// starts like valid data but ends early.
		byte[][] bad = { "not a saved timer".getBytes(), Arrays.copyOf(saved, saved.length - 20) };
		for (int i = 0; i < bad.length; i++) {
			PersistTimer other = new PersistTimer(factory, true);
			try {
				other.schedule(new ByteArrayInputStream(bad[i]));
				fail();
			} catch (IOException e) {
			}
			ByteArrayOutputStream again = new ByteArrayOutputStream();
			other.cancel(again);
			// A save under half the size of the two-message save means neither message was kept.
			assertTrue(again.size() < saved.length / 2);
		}
		// The factory was given this list, and it is still empty after all three timers are
		// cancelled.
		assertEquals(0, list.size());
	}
}
