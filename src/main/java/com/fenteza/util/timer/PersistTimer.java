package com.fenteza.util.timer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Timer whose pending tasks can be saved when it stops and scheduled again later: cancel(out)
 * writes each unfinished task's object, next run time and period, schedule(in) reads them back.
 */
public class PersistTimer
{
	/**
	 * Written first; schedule(in) refuses any stream that does not start with it.
	 */
	private static final String HEADER = "PersistTimer-1";

	protected PersistTimerTaskFactory m_factory;
	protected Timer m_timer;
	/**
	 * Finished one-shot tasks stay in the list; cancel(out) skips them.
	 */
	protected List m_tasks = new ArrayList();

	public PersistTimer(PersistTimerTaskFactory factory, boolean isDaemon)
	{
		m_factory = factory;
		m_timer = new Timer(isDaemon);
	}

	/**
	 * Runs the object's task once after delay milliseconds.
	 */
	public void schedule(Serializable obj, long delay)
	{
		// A period of 0 makes the task one-shot.
		schedule(obj, delay, 0L);
	}

	/**
	 * Runs the object's task after delay milliseconds, then every period milliseconds; a period of
	 * 0 runs it once.
	 */
	public void schedule(Serializable obj, long delay, long period)
	{
		PersistTimerTask task = m_factory.createTimerTask(obj);
		synchronized(m_tasks)
		{
			// Wall-clock time, set before the timer can run the task, so run() advances it from
			// the right base.
			task.m_lNextTime = System.currentTimeMillis() + delay;
			task.m_lPeriod = period;
			m_tasks.add(task);
			// Fixed rate matches run(), which adds exactly one period per run.
			if(period > 0)
				m_timer.scheduleAtFixedRate(task, delay, period);
			else
				m_timer.schedule(task, delay);
		}
	}

	public void cancel()
	{
		m_timer.cancel();
	}

	/**
	 * Stops the timer and writes every task not yet finished to out.
	 */
	public void cancel(OutputStream out) throws IOException
	{
		// Cancelled first, so no further runs start. A run already under way finishes; the lock on
		// each task keeps its time and period consistent. A cancelled Timer takes no new tasks, so
		// schedule(in) needs another PersistTimer.
		m_timer.cancel();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		synchronized(m_tasks)
		{
			List pending = new ArrayList();
			for(Iterator it = m_tasks.iterator(); it.hasNext();)
			{
				PersistTimerTask task = (PersistTimerTask)it.next();
				// Only a one-shot task that has started is finished.
				if(!task.m_bFinished)
					pending.add(task);
			}
			oos.writeUTF(HEADER);
			oos.writeInt(pending.size());
			for(int i = 0; i < pending.size(); i++)
			{
				PersistTimerTask task = (PersistTimerTask)pending.get(i);
				synchronized(task)
				{
					oos.writeObject(task.m_obj);
					oos.writeLong(task.m_lNextTime);
					oos.writeLong(task.m_lPeriod);
				}
			}
		}
		oos.flush();
	}

	/**
	 * Schedules again the tasks cancel(out) wrote. A one-shot task whose time has passed runs at
	 * once; a periodic one skips the runs it missed and goes on at its next time. Nothing is
	 * scheduled if the stream cannot be read whole.
	 */
	public void schedule(InputStream in) throws IOException
	{
		ObjectInputStream ois = new ObjectInputStream(in);
		if(!HEADER.equals(ois.readUTF()))
			throw new IOException("not a saved timer");
		int count = ois.readInt();
		List objects = new ArrayList();
		// Pairs of next time and period. Everything is read before anything is scheduled, so a
		// broken stream schedules nothing.
		long[] times = new long[count * 2];
		try
		{
			for(int i = 0; i < count; i++)
			{
				objects.add(ois.readObject());
				times[i * 2] = ois.readLong();
				times[i * 2 + 1] = ois.readLong();
			}
		}
		catch(ClassNotFoundException e)
		{
			// Wrapped so callers see only IOException.
			throw new IOException("saved timer task object: " + e);
		}
		long now = System.currentTimeMillis();
		for(int i = 0; i < count; i++)
		{
			long next = times[i * 2];
			long period = times[i * 2 + 1];
			if(period > 0 && next < now)
				next += ((now - next + period - 1) / period) * period;
			// An overdue one-shot task gets delay 0. Each restored task is created anew by the
			// factory and added to m_tasks.
			schedule((Serializable)objects.get(i), Math.max(0L, next - now), period);
		}
	}
}
