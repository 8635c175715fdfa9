/*
 * Reads one XML configuration and builds from it the UDP server and client, each created on first
 * request and then cached. getInstance shares one manager that reads conf/bcserver.xml under
 * app.home, and the String constructor reads any given path instead. Server and client share the
 * root Port and MaxLength and differ only in the Host under the Server or Client element. Any
 * configuration error ends the process.
 */
package com.fenteza.util.BroadCast;

import java.io.File;
import java.util.Hashtable;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BroadCastManager
{
	private static BroadCastManager def = null;

	private Configuration ConfigRoot = null;
	
	private BroadCastServer bcs = null;
	private BroadCastClient bcc = null;
	
	protected static Logger ServerLogger = Logger.getLogger("bcserver");
	protected static Logger ErrorLogger = Logger.getLogger("bcerror");
	
	static {
		PropertyConfigurator.configure(
				System.getProperty("app.home") + File.separator + "conf" +
				File.separator + "bcserver.prop");		
	}
	
	/**
	 * Creates the shared manager on the first call and returns that same object on every later
	 * call.
	 */
	public static BroadCastManager getInstance(){
		if (def == null ){
			def = new BroadCastManager();
		}
		return def;
	}
	
	public BroadCastManager()
	{
		String ConfigName = System.getProperty("app.home") + 
							File.separator + "conf" +
							File.separator + "bcserver.xml"; 
		loadConfig(ConfigName);
	}
	
	public BroadCastManager(String ConfigName)
	{		
		loadConfig(ConfigName);
	}
	
	private void loadConfig(String ConfigName) {		
		try
		{		
			// A missing or unparsable file logs the error and ends the JVM with status -1, so a
			// manager that exists holds a parsed configuration.
			ConfigRoot = new DefaultConfigurationBuilder(false).buildFromFile(ConfigName);
		}
		catch(Exception E)
		{	
			ErrorLogger.fatal(E);
			E.printStackTrace();
			System.exit(-1);
		}
	}
	
	public BroadCastServer getServer()
	{		
		if(bcs == null) {
			bcs = BuildServer();
		}
		
		return bcs;
	}
	
	public BroadCastClient getClient()
	{
		if(bcc == null) {
			bcc = BuildClient();
		}
		
		return bcc;
	}
	
	private BroadCastServer BuildServer()
	{		
		BroadCastServer ret = new BroadCastServer();	
		try
		{			
			ret.Host = ConfigRoot.getChild("Server").getChild("Host").getValue();
			// Port and MaxLength come from the root, not from Server, so the client built by
			// BuildClient uses the same values.
			ret.Port = ConfigRoot.getChild("Port").getValueAsInteger();
			ret.MaxLength = ConfigRoot.getChild("MaxLength").getValueAsInteger();
			Configuration[] Service = ConfigRoot.getChildren("Service");			
			ret.ListenerMap = new Hashtable();
			
			// Each Service pairs an EventClass name with a ListenerClass created through its
			// no-argument constructor; a repeated EventClass replaces the earlier listener in the
			// Hashtable.
			for(int x =0; x<Service.length; x++)
			{
				Configuration s = Service[x];				
				Class EventClass = Class.forName(s.getChild("EventClass").getValue());				
				BCEventListener Listener = (BCEventListener)Class.forName(s.getChild("ListenerClass").getValue()).newInstance();				
				ret.ListenerMap.put(EventClass, Listener);
			}

			return ret;
		}
		
		catch(Exception E)
		{
			ErrorLogger.fatal(E);
			E.printStackTrace();
			System.exit(-1);
		}
		// Reached only formally, because System.exit does not return normally.
		return ret;
	}	
	
	private BroadCastClient BuildClient()
	{		
		BroadCastClient ret = new BroadCastClient();	
		try
		{
			ret.Host = ConfigRoot.getChild("Client").getChild("Host").getValue();
			ret.Port = ConfigRoot.getChild("Port").getValueAsInteger();
			ret.MaxLength = ConfigRoot.getChild("MaxLength").getValueAsInteger();
			return ret;	
		}	
		catch(Exception E)
		{
			ErrorLogger.fatal(E);
			E.printStackTrace();
			System.exit(-1);
		}
		return ret; 
	}	
}
