/*
 * Test value that reports a size of 1 and flags itself as needing synchronization at random, until
 * markSynchronized clears the flag.
 */
package com.fenteza.cache.testcase;

import com.fenteza.cache.Cacheable;
import com.fenteza.cache.Synchronizable;

class TestCacheObj
implements Cacheable,Synchronizable
{
	Object	m_oCachedObj;
 	boolean	m_bNeedSync = false;
 	
 	public TestCacheObj(Object oCachedObj)
 	{
 		m_oCachedObj = oCachedObj;
 		// Math.random()*100 lies in [0,100), so the flag starts true only when it exceeds 90,
 		// about one time in ten.
 		m_bNeedSync = (Math.random()*100)>90;
 	}
 	public Object getCachedObject()
 	{
 		return m_oCachedObj;
 	}
	public int getSize(){return 1;}
	
	/**
	 * 
	 * @see com.fenteza.cache.Synchronizable
	 */
	public boolean needSynchronize(){return m_bNeedSync;}
	
	/**
	 *        
	 * @see com.fenteza.cache.Synchronizable
	 */
	public void markSynchronized(){m_bNeedSync=false;}
}//end of class definition
