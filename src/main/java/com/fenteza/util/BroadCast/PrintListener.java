/*
 * Prints the message of each PrintEvent it receives and returns true.
 */
package com.fenteza.util.BroadCast;

public class PrintListener implements BCEventListener	{

	public boolean run(BroadCastEvent e)	{
	
		PrintEvent pe = (PrintEvent)e;
		
		System.out.println(pe.getMessage(null));
		
		return true;
	}

}
