/*
 * Timing tests for PersistTimer, which fires tasks after delays and can save its pending tasks to
 * a stream on cancel and load them back. A factory wraps each scheduled MyMessage in a task whose
 * run adds that message to a shared synchronized list, so the list's size and order show which
 * tasks have fired. Each test schedules messages, sleeps until just past due times, and checks the
 * count; the save/load tests cancel into a byte array and schedule those bytes on a new timer.
 */
package com.fenteza.util.timer.testcase;

import com.fenteza.util.timer.PersistTimer;
import com.fenteza.util.timer.PersistTimerTask;
import com.fenteza.util.timer.PersistTimerTaskFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

public class PersistTimerTestCase extends TestCase
{

	public PersistTimerTestCase(String name)
	{
		super(name);
	}

	public void setUp()
	{
	}

	/**
	 * Checks that one-shot tasks run in order at their delays.
	 * 
	 * @throws Exception
	 */
	public void testTimerExecute() throws Exception
	{
		// executed messages are collected in this list
		List list = Collections.synchronizedList(new ArrayList());		
		PersistTimerTaskFactoryImpl factory = new PersistTimerTaskFactoryImpl(list);
		PersistTimer timer = new PersistTimer(factory, true);
		
		MyMessage m = null;

		m = new MyMessage("myzdf", "swan", "hello 2000!");
		timer.schedule(m, 2000L);

		m = new MyMessage("myzdf", "swan", "hello 2500!");
		timer.schedule(m, 2500L);

		m = new MyMessage("myzdf", "swan", "hello 3000!");
		timer.schedule(m, 3000L);

		m = new MyMessage("myzdf", "swan", "hello 3500!");
		timer.schedule(m, 3500L);

		m = new MyMessage("myzdf", "swan", "hello 4000!");
		timer.schedule(m, 4000L);
		
		// The list is synchronized because the timer thread adds to it while this thread reads it.
		assertEquals(0, list.size());
		
		// 2225 ms puts the first check 225 ms after the 2000 task; each later 500 ms sleep lands
		// about 225 ms past the next due time (2725, 3225, 3725, 4225), so exactly one more task
		// has fired each time.
		Thread.sleep(2225L);
		assertEquals(1, list.size());
		
		Thread.sleep(500L);
		assertEquals(2, list.size());

		Thread.sleep(500L);
		assertEquals(3, list.size());

		Thread.sleep(500L);
		assertEquals(4, list.size());

		Thread.sleep(500L);
		assertEquals(5, list.size());
				
		m = (MyMessage)list.get(0);
		assertEquals("hello 2000!", m.getContent());

		m = (MyMessage)list.get(1);
		assertEquals("hello 2500!", m.getContent());
		
		m = (MyMessage)list.get(2);
		assertEquals("hello 3000!", m.getContent());
		
		m = (MyMessage)list.get(3);
		assertEquals("hello 3500!", m.getContent());
		
		m = (MyMessage)list.get(4);
		assertEquals("hello 4000!", m.getContent());				
	}
	
	/**
	 * Checks that a periodic task runs repeatedly.
	 * @throws Exception	
	 */
	public void testTimerPeriodExecute() throws Exception
	{
		List list = Collections.synchronizedList(new ArrayList());		
		PersistTimerTaskFactoryImpl factory = new PersistTimerTaskFactoryImpl(list);
		PersistTimer timer = new PersistTimer(factory, true);
		
		MyMessage m = null;

		m = new MyMessage("myzdf", "swan", "hello 2000!");
		timer.schedule(m, 2000L, 2000L);
		
		assertEquals(0, list.size());
		
		// Runs fall at 2000, 4000, ... and checks at 3000, 5000, ... 15000, each 1000 ms after a
		// run, so the k-th check sees k runs, ending with 7 runs by 14000.
		Thread.sleep(3000L);
		assertEquals(1, list.size());
		
		Thread.sleep(2000L);
		assertEquals(2, list.size());
		
		Thread.sleep(2000L);
		assertEquals(3, list.size());
		
		Thread.sleep(2000L);
		assertEquals(4, list.size());
		
		Thread.sleep(2000L);
		assertEquals(5, list.size());
		
		Thread.sleep(2000L);
		assertEquals(6, list.size());
		
		Thread.sleep(2000L);
		assertEquals(7, list.size());
		timer.cancel();
	}
	
	/**
	 * Checks that pending tasks are saved on cancel and resumed after loading;
	 * tasks that became due while stopped run right after loading.
	 * 
	 * @throws Exception	
	 */
	public void testTimerSaveAndLoad() throws Exception
	{
		List list = Collections.synchronizedList(new ArrayList());		
		PersistTimerTaskFactoryImpl factory = new PersistTimerTaskFactoryImpl(list);
		PersistTimer timer = new PersistTimer(factory, true);
		
		MyMessage m = null;

		for (int i = 1; i <= 10; i++)
		{
			m = new MyMessage("myzdf", "swan", "hello " + (i*2000) + "!");
			// One-shot tasks come due every 2000 ms, from 2000 to 20000.
			timer.schedule(m, i * 2000L);
		}
		
		// stop the timer and save the remaining tasks
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Thread.sleep(11000L);
		// At about 11000 the tasks due at 2000 through 10000 have run (5), and the five due at
		// 12000 through 20000 are written to output.
		timer.cancel(output);
		assertEquals(5, list.size());
		
		// reload the saved tasks into a new timer
		Thread.sleep(4000L);
		ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
		timer = new PersistTimer(factory, true);
		timer.schedule(input);
		Thread.sleep(100L);
		// Loading at about 15000 runs the overdue 12000 and 14000 tasks at once (7), and later
		// checks at about 19100 and 21100 add 16000 and 18000 (9), then 20000 (10).
		assertEquals(7, list.size());
		
		Thread.sleep(4000L);
		assertEquals(9, list.size());
		
		Thread.sleep(2000L);
		assertEquals(10, list.size());
	}
	
	/**
	 * Same as testTimerSaveAndLoad, with an additional periodic task.
	 * 
	 * @throws Exception	
	 */
	public void testTimerSaveAndLoadWithPeriod() throws Exception
	{
		List list = Collections.synchronizedList(new ArrayList());		
		PersistTimerTaskFactoryImpl factory = new PersistTimerTaskFactoryImpl(list);
		PersistTimer timer = new PersistTimer(factory, true);
		
		MyMessage m = null;

		for (int i = 1; i <= 10; i++)
		{
			m = new MyMessage("myzdf", "swan", "hello " + (i*2000) + "!");
			timer.schedule(m, i * 2000L);
		}
		
		m = new MyMessage("myzdf", "swan", "hello !");
		timer.schedule(m, 1000L, 2000L);
		
		// stop the timer and save the remaining tasks
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Thread.sleep(11500L);
		timer.cancel(output);
		// Five one-shot runs (2000 to 10000) plus six periodic runs (1000, 3000, ... 11000) make
		// 11 by 11500.
		assertEquals(11, list.size());
		
		// reload the saved tasks into a new timer
		Thread.sleep(4000L);
		ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
		timer = new PersistTimer(factory, true);
		timer.schedule(input);
		Thread.sleep(100L);
		// After loading, the two overdue one-shot tasks run at once and give 13; the periodic task
		// skips its missed run at 13000 and goes on at 17000.
		assertEquals(13, list.size());

		Thread.sleep(4000L);
		// By about 19600 the one-shots at 16000 and 18000 and the periodic runs at 17000 and 19000
		// add 4; by 21600 the one-shot at 20000 and the periodic run at 21000 add 2; by 24600 the
		// periodic run at 23000 adds 1.
		assertEquals(17, list.size());
		
		Thread.sleep(2000L);
		assertEquals(19, list.size());
		
		Thread.sleep(3000L);
		assertEquals(20, list.size());
		
		timer.cancel();
	}

	public static class PersistTimerTaskFactoryImpl implements PersistTimerTaskFactory
	{
		/**
		 * Every task this factory creates adds to this one list.
		 */
		List m_list;

		public PersistTimerTaskFactoryImpl(List list)
		{
			m_list = list;
		}

		public PersistTimerTask createTimerTask(Serializable obj)
		{
			return new PersistTimerTaskImpl(obj);
		}

		/**
		 * Non-static inner class, so each task can call the enclosing factory's send and reach its
		 * list.
		 */
		public class PersistTimerTaskImpl extends PersistTimerTask
		{
			public PersistTimerTaskImpl(Serializable obj)
			{
				super(obj);
			}

			public void run(Serializable obj)
			{
				// The cast holds only because these tests schedule nothing but MyMessage objects.
				send((MyMessage) obj);
			}
		}

		public void send(MyMessage message)
		{
			m_list.add(message);
		}
	}

	/**
	 * Must be Serializable because the timer and factory take Serializable objects; all its fields
	 * are String or Date.
	 */
	public static class MyMessage implements Serializable
	{
		protected String m_from;

		protected String m_to;

		protected String m_content;

		protected Date m_date;

		public MyMessage(String from, String to, String content)
		{
			m_from = from;

			m_to = to;

			m_content = content;

			m_date = new Date();
		}

		public String getFrom()
		{
			return m_from;
		}

		public String getTo()
		{
			return m_to;
		}

		public String getContent()
		{
			return m_content;
		}

		public Date getCreateTime()
		{
			return m_date;
		}
	}
}
