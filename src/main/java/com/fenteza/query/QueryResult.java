/*
 * Holds the cached result of one query: a list of EntityInfo items, a lazily built array copy used
 * for sorting and slicing, and the QueryString that produced it. After construction, initialize
 * must be called with the owning QueryCache and QueryString; it registers the query under each
 * entity's primary key in the cache's notify registry, and remove undoes that when the cache drops
 * the result. insert, update and delete keep the list in step with entity changes and discard the
 * array copy whenever content or order may have changed, so getResultSet rebuilds it on next use.
 * Every method that reads or changes the list after construction is synchronized on this object.
 */
package com.fenteza.query;

import com.fenteza.cache.CacheListener;
import com.fenteza.cache.Cacheable;

import java.util.Arrays;
import java.util.LinkedList;

public final class QueryResult implements Cacheable, CacheListener
{
  protected QueryCache m_oQueryCache = null;
  protected QueryString m_oQueryString = null;

  /**
   * Cached item count; the loops in insert, update, delete, initialize and remove run up to this
   * value rather than calling size(), so it must be refreshed after every change to the list.
   */
  protected int m_iTotalSize;
  protected boolean m_bPartial = false;

  protected LinkedList m_oItemInfoList =null;
  /**
   * Null means the copy is stale and must be rebuilt from the list.
   */
  protected EntityInfo[] m_oItemInfoArr = null;

  protected QueryResult( LinkedList oList, boolean bPartial )
  {
    m_oItemInfoList = oList;
    m_bPartial = bPartial;
    // A null list gives a total size of 0.
    m_iTotalSize = (m_oItemInfoList==null)?0:m_oItemInfoList.size();
  }

  public int getTotalSize() { return m_iTotalSize; }
  public boolean isPartial() { return m_bPartial; }

  private synchronized  EntityInfo[] toArray()
  {
    // The array is built only when none is cached; getResultSet sorts this same array in place, so
    // the sorted order persists until a change sets it back to null.
    if( m_oItemInfoArr == null )
    {
      int iLength = (m_oItemInfoList==null)?0:m_oItemInfoList.size();
      m_oItemInfoArr = new EntityInfo[iLength];
      if( iLength > 0 )
        m_oItemInfoList.toArray(m_oItemInfoArr);
    }
    return m_oItemInfoArr;
  }

  protected synchronized LinkedList getResultSet( QueryString oQueryString )
  {
    int iStartPos = oQueryString.getStartPos();
    int iEndPos = oQueryString.getEndPos();
    EntityInfo[] arrEntityInfo = toArray();
    int iLength = (arrEntityInfo==null)?0:arrEntityInfo.length;

    //adjust iStartPos and iEndPos
    if( iStartPos<0 || iEndPos<iStartPos )
    {
      iStartPos = 0;
      iEndPos = 1;
    }
    // The end is clamped to the item count: start 2, end 50 over 10 items becomes 2..10, while
    // start 20, end 30 leaves end 10 below start, so nothing is sorted and an empty list comes
    // back.
    if( iEndPos > iLength )
      iEndPos = iLength;

    //sort array.
    if( iStartPos < iEndPos )
      Arrays.sort( arrEntityInfo, MetaQueryBean.getComparator(oQueryString) );

    // The adjusted bounds are written back into the caller's QueryString, so its positions
    // afterwards describe the window actually returned.
    oQueryString.setStartPos( iStartPos );
    oQueryString.setEndPos( iEndPos );

    //return instanced result.
    LinkedList oRetList = new LinkedList();
    for (int i=iStartPos; i<iEndPos; i++)
      oRetList.add( arrEntityInfo[i].getEntity() );
    return oRetList;
  }

  //=====================================================
  //insert an entityInfo into resultSet
  //return: 1 -added
  //        2 -changed seq
  //        3 -replaced exist
  //=====================================================
  protected synchronized int insert( EntityInfo oInfo )
  {
    int iRetStatus = 0;
    boolean bFound = false;
    // Only the first matching entry is handled; a match yields status 2 when update reports a
    // change and 3 otherwise, and is logged at error level because a creation notice arrived for
    // an entity already in the result.
    for( int i=0; i<m_iTotalSize; i++ )
    {
      EntityInfo oCachedInfo = (EntityInfo) m_oItemInfoList.get(i);
      // identicalWith means that oCachedInfo is the same entity with oInfo
      if( !oCachedInfo.identicalWith(oInfo) )
        continue;

      bFound = true;
      //notice: update() return true if changed, else return false
      if( oCachedInfo.update(oInfo) )
        iRetStatus = 2;
      else
        iRetStatus = 3;
      
      //log
      QueryCache.LOGGER.error( new StringBuffer()
          .append("[QueryResult] [dup-creation-notify] [--WARN--] [")
          .append( oInfo.getPrimaryKey() ).append("] [] []")
          .toString() );
      break;
    }

    if( !bFound )
    {
      m_oItemInfoList.add(oInfo);
      iRetStatus = 1;
    }

    // Status 3 leaves the size and the array copy untouched since the list did not change; status
    // 1 grows the list and status 2 may change sort keys, so the array must be rebuilt.
    if( iRetStatus == 1 || iRetStatus == 2 )
    {
      m_iTotalSize = m_oItemInfoList.size();
      m_oItemInfoArr = null;
    }
    return iRetStatus;
  }

  //=====================================================
  //delete entityInfo from resultSet
  //=====================================================
  protected synchronized boolean delete( EntityInfo oInfo )
  {
    boolean bDirty = false;
    // Walks backwards so that removing index i does not shift entries still to be visited, and
    // removes every matching entry rather than only the first.
    for( int i=m_iTotalSize-1; i>=0; i-- )
    {
      EntityInfo oCachedInfo = (EntityInfo) m_oItemInfoList.get(i);
      // identicalWith means that oCachedInfo is the same entity with oInfo
      if( oCachedInfo.identicalWith(oInfo) )
      {
        m_oItemInfoList.remove(i);
        bDirty = true;
      }
    }

    if( bDirty )
    {
      m_iTotalSize = m_oItemInfoList.size();
      m_oItemInfoArr = null;
    }
    return bDirty;
  }

  //=====================================================
  //update entityInfo to resultSet
  //return,  1: add new
  //         2: changed seq
  //         3: replace exist
  //=====================================================
  protected synchronized int update( EntityInfo oInfo )
  {
    int iRetStatus = 0;
    boolean bFound = false;
    // Same matching and status rules as insert, but without the duplicate log entry.
    for( int i=0; i<m_iTotalSize; i++ )
    {
      EntityInfo oCachedInfo = (EntityInfo) m_oItemInfoList.get(i);
      // identicalWith means that oCachedInfo is the same entity with oInfo
      if( !oCachedInfo.identicalWith(oInfo) )
        continue;

      bFound = true;
      //notice: update() return true if changed, else return false
      if( oCachedInfo.update(oInfo) )
        iRetStatus = 2;
      else
        iRetStatus = 3;
      break;
    }

    if( !bFound )
    {
      m_oItemInfoList.add(oInfo);
      iRetStatus = 1;
    }

    if( iRetStatus == 1 || iRetStatus == 2 )
    {
      m_iTotalSize = m_oItemInfoList.size();
      m_oItemInfoArr = null;
    }
    return iRetStatus;
  }
  
  //=====================================================
  //initialize
  //=====================================================
  protected synchronized void initialize( QueryCache oQueryCache, QueryString oQueryString )
  {
    int iUpdated = 0;
    int iAdded = 0;
    long lStartTime = System.currentTimeMillis();

    // These two fields must be set here before remove or dumpInfo run, since both use them.
    m_oQueryCache = oQueryCache;
    m_oQueryString = oQueryString;

    for( int i=m_iTotalSize-1; i>=0; i-- )
    {
      EntityInfo oInfo = (EntityInfo)m_oItemInfoList.get(i);
      String strPK = oInfo.getPrimaryKey();

      // Locking the cache's per-key sync object keeps two results registering the same primary key
      // at once from each creating a list and losing one of them.
      synchronized( m_oQueryCache.getGlobalSyncKey(strPK) )
      {
        LinkedList oList = (LinkedList)m_oQueryCache.m_htNotifyRegistry.get(strPK);
        if( oList !=null )
        {
          //this oQueryString is a new one
          if( !oList.contains(oQueryString) )
          {
            oList.add(oQueryString);
            iUpdated++;
          }
        }
        else
        {
          oList = new LinkedList();
          oList.add(oQueryString);
          m_oQueryCache.m_htNotifyRegistry.put(strPK,oList);
          iAdded++;
        }
      }//synchronized
    }//for

    QueryCache.LOGGER.info( new StringBuffer()
          .append("[QueryResult] [initialize] [")
          .append(System.currentTimeMillis()-lStartTime).append("ms] [")
          .append( oQueryString.getDescription() ).append("] [size:")
          .append( m_iTotalSize ).append("] [NotifyRegistry:")
          .append( iUpdated ).append(" updated/")
          .append( iAdded ).append(" new]")
          .toString() );
  }

  //=====================================================
  //Cacheable interface
  //=====================================================
  public int getSize() { return 1;  }

  //=====================================================
  //CacheListener interface
  //=====================================================
  public synchronized void remove(int iCode)
  {
    // Reverses initialize when the cache drops this result: the query key leaves the key list,
    // then the query is unregistered from each primary key's notify list.
    int iUpdated = 0;
    int iDeleted = 0;
    long lStartTime = System.currentTimeMillis();

    //keys
    synchronized( m_oQueryCache.m_oCacheKeyList )
    {
      m_oQueryCache.m_oCacheKeyList.remove( m_oQueryString );
    }

    //NotifyRegistry
    for( int i=m_iTotalSize-1; i>=0; i-- )
    {
      EntityInfo oInfo = (EntityInfo)m_oItemInfoList.get(i);
      String strPK = oInfo.getPrimaryKey();

      // Same per-key lock as initialize, so registration and removal for one primary key never
      // interleave.
      synchronized( m_oQueryCache.getGlobalSyncKey(strPK) )
      {
        LinkedList oList = (LinkedList)m_oQueryCache.m_htNotifyRegistry.get(strPK);
        if( oList !=null && oList.remove(m_oQueryString) )
        {
          // A list left empty is removed from the registry and counted as deleted, so no key
          // remains with no queries; otherwise the key is counted as updated.
          if( oList.size() == 0 )
          {
            m_oQueryCache.m_htNotifyRegistry.remove(strPK);
            iDeleted++;
          }
          else
            iUpdated++;
        }
      }//synchronized
    }//for

    QueryCache.LOGGER.info( new StringBuffer()
          .append("[QueryResult] [remove] [")
          .append(System.currentTimeMillis()-lStartTime).append("ms] [")
          .append( m_oQueryString.getDescription() ).append("] [size:")
          .append( m_iTotalSize ).append("] [NotifyRegistry:")
          .append( iUpdated ).append(" updated/")
          .append( iDeleted ).append(" deleted]")
          .toString() );
  }

  public synchronized String dumpInfo()
  {
    StringBuffer oBuf = new StringBuffer();
    oBuf.append("<query-result>");
    oBuf.append( m_oQueryString.dumpInfo() );

    // Keys are listed in list order, which can differ from the sorted order of the array copy.
    for ( int i=0; i<m_oItemInfoList.size(); i++)
    {
      EntityInfo oInfo = (EntityInfo)m_oItemInfoList.get(i);
      oBuf.append("<entity-info primary-key=\"").append(oInfo.getPrimaryKey()).append("\"/>");
    }
    oBuf.append("</query-result>");
    return oBuf.toString();
  }
}
