/*
 * Lists every charset the JVM supports, printing its map key, canonical name, display name and
 * aliases on one line each, with a blank line between entries; main only calls the listing method.
 */
package com.fenteza.util.test;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class CharsetTest {

	public CharsetTest()
	{
		super();
	}

	public static void main(String args[]) throws Exception 
	{
		testAvaiableCharset();
	}
	
	/**
	 * Prints every charset available in this JVM together with its aliases.
	 */
	public static void testAvaiableCharset() 
	{
		System.out.println("List All Charsets:");
		
		// The map is keyed and sorted by canonical name, so key and name print the same text and
		// entries come out in name order.
		SortedMap sm = Charset.availableCharsets();
		Iterator it = sm.entrySet().iterator();
		
		while (it.hasNext())
		{
			StringBuffer sb = new StringBuffer();
			Map.Entry me = (Map.Entry)it.next(); 
			
			String key = (String)me.getKey();
			Charset c = (Charset)me.getValue();
			
			String name = c.name();
			String displayName = c.displayName();
			
			sb.append("key=" + key + ", name=" + name + " ,displayname=" + displayName + " ,alias=");
			
			Set set = c.aliases();
			Iterator iterator = set.iterator();
			
			while (iterator.hasNext())
			{
				String alias = (String)iterator.next();
				// Every alias gets a trailing "|", so a line ends with "|", or with "alias=" when
				// the charset has no aliases.
				sb.append(alias + "|");
			}
			
			System.out.println(sb.toString() + "\n");
		}
	}
}
