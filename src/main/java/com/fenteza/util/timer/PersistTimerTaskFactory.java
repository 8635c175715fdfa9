package com.fenteza.util.timer;

import java.io.Serializable;

/**
 * Creates the timer task that runs for a given persisted object.
 */
public interface PersistTimerTaskFactory 
{
	/**
	 * Called once per scheduled object to build the task that will receive it when due.
	 */
	public PersistTimerTask createTimerTask(Serializable obj);	
}
