/*
 * Keeps a registry of named query caches as an Avalon component, building one QueryCache per
 * "query-cache" child of its configuration, and hands out pooled JDBC connections by pool name.
 * The container must call compose, contextualize, configure and initialize in turn, and each of
 * these throws once initialize has run or dispose has begun, so setup is only accepted before the
 * component goes live. compose looks up the synchronize, pool and cache managers, and
 * getConnection depends on the pool manager found there. dispose clears every cache, the registry
 * and the shared MetaEntityGroup state, after which getQueryCache returns null for every name.
 */
package com.fenteza.query;

import com.fenteza.component.cache.CacheManager;
import com.fenteza.component.dbpool.PoolManager;
import com.fenteza.synckey.SynchronizeManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.component.ComponentException;
import org.apache.avalon.framework.component.ComponentManager;
import org.apache.avalon.framework.component.Composable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.thread.ThreadSafe;

public class QueryCacheManager extends AbstractLogEnabled implements Component, Composable, Contextualizable, Configurable,Initializable, Disposable, ThreadSafe
{
  public final static String ROLE = "com.fenteza.query.QueryCacheManager";
  protected boolean initialized = false;
  protected boolean disposed = false;
  
  protected ComponentManager m_componentManager = null;
  protected DefaultContext m_context = null;

  protected SynchronizeManager m_oSyncManager = null;
  protected PoolManager m_oPoolManager = null;
  protected CacheManager m_oCacheManager = null;
  
  protected Hashtable m_htCaches = new Hashtable();
  
  public void compose( ComponentManager componentManager) throws ComponentException
  {
    if( this.initialized || this.disposed)
      throw new ComponentException("compose failed cause initialized or disposed");

    // Only the first manager passed in is kept, and the three lookups go through that stored
    // manager, so a later compose call with a different manager still resolves against the
    // original one.
    if( this.m_componentManager == null )
      this.m_componentManager = componentManager;
    
    this.m_oSyncManager = (SynchronizeManager)this.m_componentManager.lookup(SynchronizeManager.ROLE);
    this.m_oPoolManager = (PoolManager)this.m_componentManager.lookup(PoolManager.ROLE);
    this.m_oCacheManager = (CacheManager)this.m_componentManager.lookup(CacheManager.ROLE);
  }
  
  public void contextualize( final Context context) throws ContextException
  {
    if( this.initialized || this.disposed)
      throw new ContextException("contextualize failed cause initialized or disposed");

    this.m_context = new DefaultContext( context );
  }
  
  public void configure( Configuration configuration) throws ConfigurationException
  {
    if( this.initialized || this.disposed)
      throw new ConfigurationException("configure failed cause initialized or disposed");
    
    //initialize Caches
    Configuration[] oQueryCacheConf = configuration.getChildren( "query-cache" );
    for (int i=0; i<oQueryCacheConf.length; i++)
    {
      // Each cache is built with a reference back to this manager before it reads its own
      // configuration child, and it is stored under the name it reports after configure.
      QueryCache oQueryCache = new QueryCache(this);
      oQueryCache.configure( oQueryCacheConf[i] );
      // A second cache with the same name replaces the first in the Hashtable, and a null name
      // makes Hashtable throw NullPointerException.
      m_htCaches.put( oQueryCache.getName(), oQueryCache );
    }
  }
  
  public void initialize() throws Exception
  {
    if( this.initialized || this.disposed)
      throw new Exception("initialize failed cause initialized or disposed");
    this.initialized = true;
  }
  
  public void dispose()
  {
    // Does nothing unless initialize has completed, and a repeated call is a no-op because
    // disposed is set before any cleanup runs.
    if (!this.initialized || this.disposed)
      return;
    this.disposed = true;

    this.m_context = null;
    this.m_componentManager = null;
    
    //clean caches
    Enumeration enumer = m_htCaches.elements();
    while( enumer.hasMoreElements() ) 
    {
      QueryCache oCache = (QueryCache)enumer.nextElement();
      oCache.clear();
    }
    m_htCaches.clear();
    MetaEntityGroup.clear();
  }
  
  public QueryCache getQueryCache( String strName )
  {
    // Returns null for a name that was never configured or after dispose has run.
    return (QueryCache)m_htCaches.get(strName);
  }
  
  public String dumpInfo()
  {
    StringBuffer oBuf = new StringBuffer();
    oBuf.append("<query-cache-manager size=\"").append( m_htCaches.size() ).append("\">");

    // Caches appear in Hashtable enumeration order, which is not their configuration order.
    Enumeration enumer = m_htCaches.elements();
    while( enumer.hasMoreElements() ) 
    {
      QueryCache oCache = (QueryCache)enumer.nextElement();
      oBuf.append( oCache.dumpInfo() );
    }
    
    oBuf.append("</query-cache-manager>");
    return oBuf.toString();
  }
  
  protected Connection getConnection( String strPoolName ) throws SQLException
  {
    // A null, empty or all-blank pool name selects the pool manager's default pool; otherwise
    // surrounding whitespace is trimmed, so " main " resolves the pool named "main".
    if( strPoolName == null || strPoolName.trim().equals("") )
      return m_oPoolManager.getPool().getConnection();
    else
      return m_oPoolManager.getPool( strPoolName.trim() ).getConnection();
  }
}
