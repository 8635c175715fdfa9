/*
 * Callback that the Parser threads call with each received event whose class it is registered for.
 */
package com.fenteza.util.BroadCast;

import java.util.EventListener;

public interface BCEventListener extends EventListener 
{
	public boolean run(BroadCastEvent Event);
}
