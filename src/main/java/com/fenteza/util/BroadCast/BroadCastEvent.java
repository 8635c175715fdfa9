/*
 * Serializable base for every transmitted event; the server sets the sender address on each event
 * it receives.
 */
package com.fenteza.util.BroadCast;

import java.io.Serializable;
import java.net.InetSocketAddress;

public abstract class BroadCastEvent  implements Serializable {
	
	private InetSocketAddress a = null;
	
	public void setSource(InetSocketAddress addr) {
		a = addr;
	}
	
	public InetSocketAddress getSource() {
		return a;
	} 

}
