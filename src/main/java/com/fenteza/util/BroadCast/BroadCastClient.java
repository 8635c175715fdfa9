/*
 * Serializes an event with Java serialization and sends it as one UDP datagram to the Host and
 * Port that BroadCastManager.BuildClient fills in, after checking the size against MaxLength.
 */
package com.fenteza.util.BroadCast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BroadCastClient
{
	protected static Logger ClientLogger = Logger.getLogger("bcclient");
	protected static Logger ErrorLogger = Logger.getLogger("bcerror");
	
	static {
		// Loads the log4j settings from conf/bcserver.prop under the app.home system property when
		// the class is first used; the server and manager classes load the same file.
		PropertyConfigurator.configure(
				System.getProperty("app.home") + File.separator + "conf" +
				File.separator + "bcserver.prop");	
	}
	
	protected Hashtable EventCodeMap;
	
	public boolean send(BroadCastEvent e)
	{
		try
		{
			ByteArrayOutputStream outs = new ByteArrayOutputStream();
			ObjectOutputStream dos= new ObjectOutputStream(outs);
			dos.writeObject(e);
			dos.close();
			byte[] OutputBuffer = outs.toByteArray();
			outs.close();
			
			// Larger events are refused rather than sent, because the server's receive buffer
			// holds only MaxLength bytes; with MaxLength 1024, an 1100-byte payload returns false.
			if (OutputBuffer.length > MaxLength)
			{
				ClientLogger.error("Package length > " + MaxLength);
				return false;
			}
			
			DatagramPacket dp = new DatagramPacket(OutputBuffer, OutputBuffer.length,InetAddress.getByName(Host), Port);
			
			// Each call opens a new unbound socket, which the finally block closes even when send
			// throws.
			DatagramSocket ds = new DatagramSocket();
			try
			{
				ds.send(dp);
			}
			finally
			{
				ds.close();
			}
			return true;
		}
		catch(Exception E)
		{
			// Any failure, including an unknown host, is logged and reported as false.
			ErrorLogger.error(E);
			return false;
		}			
	}

	protected int Port;
	protected String Host;
	protected int MaxLength;
}
