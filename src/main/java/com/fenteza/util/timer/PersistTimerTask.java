package com.fenteza.util.timer;

import java.io.Serializable;
import java.util.TimerTask;

/**
 * A timer task carrying a serializable object, which PersistTimer can save and schedule again.
 */
public abstract class PersistTimerTask extends TimerTask
{
	protected Serializable m_obj;
	// wall-clock time of the next run
	protected long m_lNextTime;
	// 0 for a one-shot task
	protected long m_lPeriod;
	protected boolean m_bFinished = false;

	public PersistTimerTask(Serializable obj)
	{
		m_obj = obj;
	}

	/**
	 * Receives the object when the task is due.
	 */
	public abstract void run(Serializable obj);

	public final void run()
	{
		synchronized(this)
		{
			// Updated under the lock before run(obj), so a save during the run records the next
			// run, and a one-shot task that has started is not saved again.
			if(m_lPeriod > 0)
				m_lNextTime += m_lPeriod;
			else
				m_bFinished = true;
		}
		// Runs outside the lock, so a long run does not hold up cancel(out).
		run(m_obj);
	}
}
