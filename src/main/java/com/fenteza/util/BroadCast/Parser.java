/*
 * Decodes one received datagram on its own thread into a BroadCastEvent, records the sender
 * address on it, and passes it to the listener that ListenerMap holds for the event's exact
 * runtime class. Deserialization accepts only the classes isEventType allows and no proxy classes,
 * so any other payload fails with InvalidClassException. That exception is logged like every other
 * error in run.
 */
package com.fenteza.util.BroadCast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

class Parser extends Thread
{
	DatagramPacket pkg;
	BroadCastServer Parent;
	public Parser(DatagramPacket p, BroadCastServer pr)
	{
		pkg=p;
		Parent = pr;
	}
	
	public void run()
	{
		try
		{
			// The whole buffer is read, and any bytes after the single serialized object are
			// ignored.
			ByteArrayInputStream bis = new ByteArrayInputStream(pkg.getData());
			ObjectInputStream ois= new ObjectInputStream(bis) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					Class c = super.resolveClass(desc);
					if (!isEventType(c))
					{
						throw new InvalidClassException(desc.getName(), "unexpected class in broadcast event");
					}
					return c;
				}
				
				protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("proxy classes are not accepted in broadcast events");
				}
			};	
								
			BroadCastEvent E = (BroadCastEvent)ois.readObject();
			E.setSource((InetSocketAddress)pkg.getSocketAddress());
			ois.close();
			bis.close();
			
			((BCEventListener)((Parent.ListenerMap).get(E.getClass()))).run(E);
		}
		catch(Exception E)
		{
			E.printStackTrace();
			BroadCastServer.ErrorLogger.error(E);
			
		}
	}
	
	private static boolean isEventType(Class c)
	{
		while (c.isArray())
		{
			c = c.getComponentType();
		}
		// An array type is judged by its element type, so PrintEvent[][] is judged as PrintEvent;
		// primitives, java.* classes and BroadCastEvent subtypes pass.
		return c.isPrimitive() || c.getName().startsWith("java.") || BroadCastEvent.class.isAssignableFrom(c);
	}
}
