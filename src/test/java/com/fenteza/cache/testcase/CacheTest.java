/*
 * Exercises an LRU cache keyed by Mobile numbers and a hierarchical cache keyed by four-part
 * Integer arrays. The constructor fills both caches before any test runs. The sync tests take each
 * cache's synchronize info and wrap it in a "sync-packet" Avalon configuration. They serialize
 * that to XML text, parse it back and hand each "sync-cache" child to the same cache's
 * doSynchronization. Results are printed, not asserted.
 */
package com.fenteza.cache.testcase;

import com.fenteza.cache.LruMapCache;
import com.fenteza.cache.LruMapHierarchicalCache;
import com.fenteza.component.authorize.Mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import junit.framework.TestCase;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.configuration.DefaultConfigurationSerializer;

public class CacheTest extends TestCase
{
	/**
	 * Hierarchical cache filled by prepareHierarchicalCache with 4*4*4*4 = 256 puts.
	 */
	private LruMapHierarchicalCache m_oCache = null;
	/**
	 * Flat cache filled by prepareCache with 64 entries.
	 */
	private LruMapCache m_oCacheII = null;
	
	private void prepareHierarchicalCache()
	{
		// The product 60*60*1000L is 3,600,000, the number of milliseconds in an hour.
		m_oCache = new LruMapHierarchicalCache(4,Integer.MAX_VALUE,60*60*1000L,"TestLruMapHierarchicalCache");
		// One array is refilled in place for every put, so each key differs only in the slots
		// changed since the previous put.
		Integer[]	oKeyArr = new Integer[4];
		for(int i=0;i<4;i++)
		{
			oKeyArr[0] =  new Integer(i);
			for(int j=0;j<4;j++)
			{
				oKeyArr[1] = new Integer(j);
				for(int k=0;k<4;k++)
				{
					oKeyArr[2] = new Integer(k);
					for(int l=0;l<4;l++)
					{
						oKeyArr[3] = new Integer(l);
						// Each value's text records its key path, e.g. keys 1,2,0,3 give
						// "1-2-0-3".
						m_oCache.put(oKeyArr,new TestCacheObj(""+i+"-"+j+"-"+k+"-"+l));
					}
				}
			}
			
		}
	}//end of preapreHierarchicalCache
	
	private void prepareCache()
	{
		m_oCacheII = new LruMapCache(Integer.MAX_VALUE,60*60*1000L,"TestLruMapCache");
		// The loop runs for i = 80001 to 80064, so 64 entries are added.
		for(int i=80001;i<80065;i++)
		{
			// Builds 11-digit numbers such as "13900080001" for i = 80001.
			m_oCacheII.put(new Mobile("139000"+i),new TestCacheObj("No. "+i));
		}		
	}//end of preapreCache
	
	
	public CacheTest(String name)
	{
		super(name);
		// JUnit 3 creates one instance per test method, so each test starts from freshly built
		// caches.
		prepareCache();
		prepareHierarchicalCache();
	}//end of constructor
	
	public void testHierarchicalIteration()
	{
		Iterator	oIterator = m_oCache.keyIterator();
		TestCacheObj	oCacheObj = null;
		Object	oKey = null;
		Object[]	oKeyArr = null;
		int		iCount = 0;
		
		while(oIterator.hasNext())
		{
			oKey = oIterator.next();
			// Only array keys are looked up; any other key the iterator returns is skipped.
			if(!oKey.getClass().isArray()) continue;
			oKeyArr = (Object[])oKey;
						
			oCacheObj = (TestCacheObj)m_oCache.get(oKeyArr);
			// Counts only keys whose lookup still yields a value.
			if(oCacheObj!=null) iCount++;
		}
		System.out.println("Totally "+iCount+" items iterated !");
	}
	
	public void testHierarchicalSynchronization()
	{
		String	strXML = getHierarchicalSynchronizationInfo(); 
		System.out.println();
		System.out.println(strXML);
		doHierarchicalSynchronization(strXML);
		// Re-iterating after the sync prints how many entries remain.
		testHierarchicalIteration();
	}//end of testHierachicalSynchronization
	
	public void testSynchronization()
	{
		String strXML = getSynchronizationInfo();
		System.out.println();
		System.out.println(strXML);
		doSynchronization(strXML);
		System.out.println(this.m_oCacheII.getSize());
		
		// A second round shows the cache state after the first synchronization has been applied.
		strXML = getSynchronizationInfo();
		System.out.println();
		System.out.println(strXML);
		doSynchronization(strXML);
		System.out.println(this.m_oCacheII.getSize());
	}//end of testSynchronization
	
	private String getHierarchicalSynchronizationInfo()
	{
		DefaultConfigurationSerializer	oSerializer= new DefaultConfigurationSerializer();
		DefaultConfiguration	oSyncPacketConf = new DefaultConfiguration("sync-packet","-");
		// The cache supplies its own sync element, which becomes the only child of the packet.
		oSyncPacketConf.addChild(m_oCache.getSynchronizeInfo());
				
		ByteArrayOutputStream	bout = new ByteArrayOutputStream();
		try{ oSerializer.serialize(bout,oSyncPacketConf);}
		catch(Exception e){e.printStackTrace();}
		
		// Uses the platform default charset, matching getBytes in the parsing step.
		return new String(bout.toByteArray());
	}//end of getHierarchicalSynchronizationInfo()
	
	private void doHierarchicalSynchronization(String strXML)
	{
		DefaultConfigurationBuilder	oBuilder = new DefaultConfigurationBuilder();
		Configuration	oSyncPacketConf = null;
		Configuration[]	oSyncCacheConfArr = null;
		int		iLength=0;
		ByteArrayInputStream	bin = new ByteArrayInputStream(strXML.getBytes());
		
		
		try
		{
			oSyncPacketConf = oBuilder.build(bin);
			oSyncCacheConfArr = oSyncPacketConf.getChildren("sync-cache");			   	
		}
		catch(Exception e){e.printStackTrace();}
		
		// If parsing threw, the array is still null and no synchronization is applied.
		iLength = (oSyncCacheConfArr==null)?0:oSyncCacheConfArr.length;
		for(int i=0;i<iLength;i++) m_oCache.doSynchronization(oSyncCacheConfArr[i]);
	}//end of doHierarchicalSynchronization
	
	private String getSynchronizationInfo()
	{
		DefaultConfigurationSerializer	oSerializer= new DefaultConfigurationSerializer();
		DefaultConfiguration	oSyncPacketConf = new DefaultConfiguration("sync-packet","-");
		oSyncPacketConf.addChild(m_oCacheII.getSynchronizeInfo());
				
		ByteArrayOutputStream	bout = new ByteArrayOutputStream();
		try{ oSerializer.serialize(bout,oSyncPacketConf);}
		catch(Exception e){e.printStackTrace();}
		
		return new String(bout.toByteArray());
	}//end of getSynchronizationInfo
	
	private void doSynchronization(String strXML)
	{
		DefaultConfigurationBuilder	oBuilder = new DefaultConfigurationBuilder();
		Configuration	oSyncPacketConf = null;
		Configuration[]	oSyncCacheConfArr = null;
		int		iLength=0;
		ByteArrayInputStream	bin = new ByteArrayInputStream(strXML.getBytes());		
		
		try
		{
			oSyncPacketConf = oBuilder.build(bin);
			oSyncCacheConfArr = oSyncPacketConf.getChildren("sync-cache");			   	
		}
		catch(Exception e){e.printStackTrace();}
		
		// A failed parse leaves the array null, so the loop runs zero times.
		iLength = (oSyncCacheConfArr==null)?0:oSyncCacheConfArr.length;
		for(int i=0;i<iLength;i++) m_oCacheII.doSynchronization(oSyncCacheConfArr[i]);
	}//end of doSynchronization
}//end of class definition
