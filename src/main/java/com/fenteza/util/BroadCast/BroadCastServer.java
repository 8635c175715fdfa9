/*
 * Binds a UDP socket to the configured host and port and loops forever, handing each datagram to a
 * new Parser thread. That thread decodes the event and calls the listener in ListenerMap for its
 * class. BroadCastManager.BuildServer fills the fields before run is called.
 */
package com.fenteza.util.BroadCast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BroadCastServer implements Runnable
{
	protected Hashtable ListenerMap;
	
	protected static Logger ServerLogger = Logger.getLogger("bcserver");
	protected static Logger ErrorLogger = Logger.getLogger("bcerror");
	
	static {
		PropertyConfigurator.configure(
				System.getProperty("app.home") + File.separator + "conf" +
				File.separator + "bcserver.prop");	
	}
	
	
	public BroadCastServer() {
	}
	
	public void run()
	{
		DatagramSocket Sock = null;
		try
		{			
			SocketAddress LocalAddr = new InetSocketAddress(InetAddress.getByName(Host),Port);
			Sock = new DatagramSocket(LocalAddr);
		}
		catch(Exception E)
		{
			E.printStackTrace();
			ErrorLogger.fatal(E);
			// If the socket cannot be bound, for example because the port is taken, the process
			// ends.
			System.exit(-1);
		}
		for (;;)
		{
			try
			{				
				// A fresh buffer is needed per packet because the Parser thread may still be
				// reading the previous one; a datagram longer than MaxLength is cut to that
				// length.
				byte[] InputBuffer = new byte[MaxLength];
				DatagramPacket pkg = new DatagramPacket(InputBuffer,MaxLength);						
				Sock.receive(pkg);				
				Parser p = new Parser(pkg,this);				
				p.start();	
			}	
			catch(Exception E)
			{
				E.printStackTrace();
				ErrorLogger.error(E);
			}				
		}
		
	}	
	
	protected int Port;
	protected int MaxLength;
	protected String Host;
	
	public static void main(String[] args) {
		BroadCastManager bcm = BroadCastManager.getInstance();
		BroadCastServer s = bcm.getServer();
		// The receive loop runs on the main thread, so main does not return normally.
		s.run();
	}
}
