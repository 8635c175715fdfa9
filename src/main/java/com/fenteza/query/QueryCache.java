package com.fenteza.query;

import com.fenteza.cache.Cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Category;

/**
 * Entity Query Cache.
 * It implements the logic to cache the result of any criteria EntityQuery.
 * It maintains an event-notification subsystem for create,delete,update Entity operations.
 * Each QueryString's QueryResult record the whole scope of the query.
 */
public class QueryCache {

	/** log4j Logger */
	public static Category LOGGER=
		Category.getInstance(QueryCache.class.getName());

	/** Event : Entity Created. */
	public static final int EVENT_ENTITY_CREATED = 1;
	/** Event : Entity Deleted. */
	public static final int EVENT_ENTITY_DELETED = 2;
	/** Event : Entity Updated. */
	public static final int EVENT_ENTITY_UPDATED = 3;

	/** record length limit for queries. */
	public static final int MAX_RECORD_LENGTH = 5000;

	/** entity notification registry.  primary_key/LinkedList of QueryString */
	protected Hashtable m_htNotifyRegistry = new Hashtable();

	/** whole cache scope */
	protected LinkedList m_oCacheKeyList = new LinkedList();

	/** parent container */
	protected QueryCacheManager m_oCacheManager = null;
	/** cache for query results. */
	protected Cache m_oQueryResultCache = null; 

	/** name of this QueryCache */
	protected String m_strName = null;
	/** meta group of this QueryCache */
	protected MetaEntityGroup m_arrMetaGroup[] = null;

	/**
	 * construct the QueryCache.
	 * @param oCacheManager the parent QueryCacheManager
	 */
	protected QueryCache(QueryCacheManager oCacheManager) {
		this.m_oCacheManager = oCacheManager;
	}

	/**
	 * configure the QueryCache.
	 * @param oConf configuration of this QueryCache.
	 */
	protected void configure(Configuration oConf) throws ConfigurationException {

		this.m_strName = oConf.getAttribute("name", "QueryCache");

		Configuration child = oConf.getChild("cache-name");
		String strCacheName = child.getValue(null);
		this.m_oQueryResultCache = this.m_oCacheManager.m_oCacheManager.getCache(strCacheName);
		if( this.m_oQueryResultCache==null ) throw new ConfigurationException( new StringBuffer().append("missing query result cache for [").append(strCacheName).append("].").toString() );

		Configuration[] arrChildConf = oConf.getChildren("entity-group");
		this.m_arrMetaGroup = new MetaEntityGroup[arrChildConf.length];
		for( int i=0; i<arrChildConf.length; i++) {
			this.m_arrMetaGroup[i] = new MetaEntityGroup(this);
			this.m_arrMetaGroup[i].configure(arrChildConf[i]);
		}

	}

	/**
	 * get the global synchronization key for the QueryCache.
	 * @param strKeyForKey object for the keeper of the object-lock
	 * @return the synchronization key for the QueryCache
	 */
	protected Object getGlobalSyncKey(String strKeyForKey) {
		return this.m_oCacheManager.m_oSyncManager.getGlobalSyncKey(strKeyForKey);
	}

	/**
	 * get this QueryCache's name.
	 * @return name of this QueryCache.
	 */
	public String getName() {
		return this.m_strName;
	}

	/**
	 * clear all cached QueryResult & Entity.
	 */
	public void clear() {
		this.m_htNotifyRegistry.clear();
		this.m_oCacheKeyList.clear();
		this.m_oQueryResultCache.clear();

		for( int i=0; i<this.m_arrMetaGroup.length; i++) {
			MetaEntityGroup oMetaGroup = this.m_arrMetaGroup[i];
			oMetaGroup.getMetaEntity().m_oEntityCache.clear();
		}

	}

	/**
	 * return Entity for the entity-class and primary_key.
	 * @param oEntityClass any entity-class in the QueryCache's ClassLoader.
	 * @param iPrimaryKey primary key
	 * @return Entity bean or null if the entity does not exist.
	 */
	public Entity query(Class oEntityClass, int iPrimaryKey) {
		MetaEntityGroup oMetaGroup = MetaEntityGroup.getMetaEntityGroup(oEntityClass.getName());
		return oMetaGroup.getEntityByPK(iPrimaryKey);
	}

	/**
	 * query with sql without order and paging function.
	 * @param strSQL sql.
	 * @return the whole list of query records.
	 */
	public LinkedList query(String strSQL) {
		// The window spans the record length limit, so every record of the result comes back.
		return query(strSQL, 0, MAX_RECORD_LENGTH);
	}

	/**
	 * query with sql with order and paging functions.
	 * @param strSQL sql.
	 * @return the whole set of query records.
	 */
	public LinkedList query(String strSQL, int iStartPos, int iLength) {

		QueryString oQueryString = null;
		try{
			oQueryString = new QueryString(strSQL);
		} catch(Exception ee) {
			ee.printStackTrace();
			return null;
		}

		oQueryString.setStartPos( iStartPos );
		// The end position is exclusive, so start 10 with length 20 asks for positions 10 to 30.
		oQueryString.setEndPos( iStartPos+iLength );

		return query( oQueryString );
	}

	/**
	 * query with criteria sql bound to a specified query result.
	 * @param oQueryString query criteria, order by, paging information.
	 * @return the whole set of query records.
	 */
	protected LinkedList query(QueryString oQueryString) {

		LinkedList oList = null;
		long l = System.currentTimeMillis();
		QueryResult oResult = queryResult(oQueryString);
		if( oResult==null ) {
			// A failed or unknown query yields an empty list, never null. Only a SQL parse failure
			// above returns null.
			oList = new LinkedList();

			LOGGER.info(new StringBuffer()
					.append("[QueryCache] [query] [")
					.append((System.currentTimeMillis()-l))
					.append("ms] [null] [")
					.append(oQueryString.getDescription())
					.append("] [0-0 of 0]")
					.toString());
		} else {
			oList = oResult.getResultSet( oQueryString );

			LOGGER.info(new StringBuffer()
					.append("[QueryCache] [query] [")
					.append((System.currentTimeMillis()-l))
					.append("ms] [succ] [")
					.append(oQueryString.getDescription())
					.append("] [").append(oQueryString.getStartPos()).append("-").append(oQueryString.getEndPos()).append(" of ").append(oResult.getTotalSize())
					.append("]")
					.toString());
		}

		return oList;

	}

	/**
	 * query the total size of a query with sql.
	 * @param strSQL sql.
	 * @return total entity-record count for the query.
	 */
	public int queryTotalSize(String strSQL) {
		QueryString oQueryString = null;
		try{
			oQueryString = new QueryString(strSQL);
		} catch(Exception ee) {
			ee.printStackTrace();
			return 0;
		}

		return queryTotalSize( oQueryString );
	}

	/**
	 * query the total size of a query with criteria sql bound to a specified query result.
	 * @param oQueryString query criteria, order by, paging information.
	 * @return total entity-record count for the query.
	 */
	protected int queryTotalSize(QueryString oQueryString) {

		long l = System.currentTimeMillis();
		QueryResult oResult = queryResult(oQueryString);
		if( oResult==null ) {

			LOGGER.info(new StringBuffer()
					.append("[QueryCache] [querySize] [")
					.append((System.currentTimeMillis()-l))
					.append("ms] [null] [")
					.append(oQueryString.getDescription())
					.append("] [").append(0)
					.append("]")
					.toString());

			// A failed or unknown query counts as size 0.
			return 0;
		}
		LOGGER.info(new StringBuffer()
				.append("[QueryCache] [querySize] [")
				.append((System.currentTimeMillis()-l))
				.append("ms] [succ] [")
				.append(oQueryString.getDescription())
				.append("] [").append(oResult.getTotalSize())
				.append("]")
				.toString());

		return oResult.getTotalSize();

	}

	/**
	 * get cached whole range QueryResult for the criteria SQL query.
	 * @param oQueryString query criteria.
	 * @return cached QueryResult.
	 */
	private QueryResult queryResult(QueryString oQueryString) {
		long l = System.currentTimeMillis();

		// The lock key ignores ordering and paging. Queries that differ only in those share one
		// lock and one whole-range cached result.
		String sqlString = oQueryString.toSQLString(false, false);

		synchronized( this.getGlobalSyncKey( sqlString ) ) {

			// The cache is keyed by the QueryString itself, so the key relies on QueryString
			// equality.
			QueryResult oResult = (QueryResult)this.m_oQueryResultCache.get(oQueryString);
			if( oResult==null ) {

				// The result is loaded unordered and unpaged. getResultSet later slices it per
				// request.
				oResult = execute( oQueryString, false, false);

				LOGGER.info(new StringBuffer()
					.append("[QueryCache] [queryResult] [")
					.append((System.currentTimeMillis()-l))
					.append("ms] [loaded] [")
					.append(oQueryString.getDescription())
					.append("] [size:").append(oResult==null?-1:oResult.getTotalSize())
					.append("]")
					.toString());

				if( oResult==null ) {
					LOGGER.info(new StringBuffer()
					.append("[QueryCache] [queryResult] [")
					.append((System.currentTimeMillis()-l))
					.append("ms] [return] [")
					.append(oQueryString.getDescription())
					.append("] [size:N/A]")
					.toString());

					return null;
				}

				// The result is initialized before it is published. Concurrent callers for the
				// same SQL block on the lock above until it is stored.
				oResult.initialize( this, oQueryString );

				// The key list and the result cache are updated together under the key-list lock,
				// which the event handlers iterate under.
				// A key left in the list by a result the cache did not keep is not added twice.
				synchronized( this.m_oCacheKeyList ) {
					if( !this.m_oCacheKeyList.contains( oQueryString ) ) this.m_oCacheKeyList.add( oQueryString );
					this.m_oQueryResultCache.put( oQueryString, oResult);
				}
			}

			return oResult;
		}

	}

	/**
	 * execute the query sql and build its result.
	 * @param oQueryString query criteria.
	 * @return the range QueryResult.
	 */
	private QueryResult execute(QueryString oQueryString, boolean bOrdered, boolean bPaged) {

		MetaEntityGroup oMetaEntityGroup = MetaEntityGroup.getMetaEntityGroup( oQueryString.getTableName() );
		if( oMetaEntityGroup==null ) return null;

		Connection con = null;
		Statement stmt = null;
		try {

			con = oMetaEntityGroup.getAppropriateConnection();
			stmt = con.createStatement();

			ResultSet rs = stmt.executeQuery( oQueryString.toSQLString(bOrdered, bPaged) );

			boolean bPartial = false;
			LinkedList oList = new LinkedList();
			while( rs.next() ) {

				// Reading stops once the group's maximum is reached. The result is then marked
				// partial and no longer covers the whole scope.
				if( oList.size()>=oMetaEntityGroup.getMaxResultSize() ) {
					bPartial = true;
					break;
				}

				oList.add( oMetaEntityGroup.getMetaEntityInfo().generateObjectFromDB(rs) );
			}
			rs.close();

			QueryResult oQueryResult = new QueryResult(oList, bPartial);

			return oQueryResult;

		} catch(Throwable e) {
			LOGGER.error(new StringBuffer()
				.append("[QueryCache] [execute] [").append(oQueryString.getDescription())
				.append("] [").append(bOrdered).append("] [").append(bPaged)
				.append("] [").append(oQueryString.toSQLString(bOrdered, bPaged))
				.append("]")
				.toString(),
				e);
		} finally {

			// The statement and the connection are always closed, even when an error occurred.
			// Close failures are ignored.
			if( stmt!=null ) try{stmt.close();}catch(Exception dbe2){}
			if( con!=null ) try{con.close();}catch(Exception dbe3){}

		}

		return null;
	}

	/**
	 * receiving an entity event.
	 * @param iEventType type of event.
	 * @param oEntity trigger and a copy of the entity.
	 */
	protected void notifyEvent(int iEventType, Entity oEntity) {

		EntityInfo oInfo = null;

		try{
			// Events whose entity cannot produce an EntityInfo are dropped without touching any
			// cached result.
			oInfo = oEntity.generateEntityInfo();
		}catch (Throwable e) {
			LOGGER.error(new StringBuffer()
				.append("[QueryCache] [notifyEvent] [EventType:").append(iEventType)
				.append("] [").append(oEntity).append("] [] [] []")
				.toString(),
				e);
			return;
		}
		
		String strPK = oInfo.getPrimaryKey();

		// Events for the same primary key are serialized, keeping the notify registry consistent
		// per entity.
		synchronized( this.getGlobalSyncKey( strPK ) ) {

			switch (iEventType) {
				case EVENT_ENTITY_CREATED : {

					entityCreated(strPK, oInfo, oEntity);
					break;
				}
				case EVENT_ENTITY_DELETED : {

					entityDeleted(strPK, oInfo, oEntity);
					break;
				}
				case EVENT_ENTITY_UPDATED : {

					entityUpdated(strPK, oInfo, oEntity);
					break;
				}
				// Unknown event types are ignored.
				default : {
				}
			}

		}
	}

	/**
	 * receiving an entity created event.
	 * @param strPK primary key.
	 * @param oInfo information of the query entity.
	 * @param oEntity trigger and a copy of the entity.
	 */
	private void entityCreated(String strPK, EntityInfo oInfo, Entity oEntity) {
		long l = System.currentTimeMillis();
		// A create should find no registry entry. A leftover one is logged and then replaced.
		LinkedList oList = (LinkedList)this.m_htNotifyRegistry.remove(strPK);
		if( oList!=null ) {
			LOGGER.error(
				new StringBuffer()
				.append("[QueryCache] [notify:entity-created] [--WARN--] [")
				.append("notify registry already contains key : ").append(strPK)
				.append("] [] []")
				.toString());
		}

		oList = new LinkedList();

		synchronized( this.m_oCacheKeyList ) {

			for( int i=0; i<this.m_oCacheKeyList.size(); i++) {

				QueryString oQueryString = (QueryString)this.m_oCacheKeyList.get(i);

				System.out.println( oQueryString.m_strOriginalSQL );
				System.out.println( oQueryString.toSQLString(true, false) );

				// Every cached query is tested against the new entity. Each match has the entity
				// inserted and is recorded so later updates and deletes can find it.
				if( MetaQueryBean.applyTo( oQueryString, oEntity ) ) {

					LOGGER.info("[QueryCache] [notify:entity-created] [prepare update]");

					QueryResult oResult = (QueryResult)this.m_oQueryResultCache.get(oQueryString);
					if( oResult!=null ) {

						LOGGER.info("[QueryCache] [notify:entity-created] [update]");

						oResult.insert(oInfo);
						oList.add( oQueryString );
					}

				}

			}

		}

		//同步entity's notify列表
		if( oList.size()>0 ) {
			// An entity that matches no cached query is left out of the registry.
			this.m_htNotifyRegistry.put(strPK, oList);
		}

		LOGGER.info(new StringBuffer()
			.append("[QueryCache] [notify:entity-created] [")
			.append((System.currentTimeMillis()-l))
			.append("ms] [").append(strPK)
			.append("] [").append(oList.size()).append(" QueryResult(s)]")
			.append(" []")
			.toString());
	}

	/**
	 * receiving an entity deleted event.
	 * @param strPK primary key.
	 * @param oInfo information of the query entity.
	 * @param oEntity trigger and a copy of the entity.
	 */
	private void entityDeleted(String strPK, EntityInfo oInfo, Entity oEntity) {
		long l = System.currentTimeMillis();
		LinkedList oList = (LinkedList)this.m_htNotifyRegistry.remove(strPK);

		int iSize = 0;

		if( oList!=null ) {

			iSize = oList.size();

			// A cached result that was evicted since registration returns null and is skipped.
			for( int i=iSize-1; i>=0; i--) {

				QueryResult oResult = (QueryResult)this.m_oQueryResultCache.get( oList.get(i) );
				if( oResult!=null ) {

					oResult.delete(oInfo);
				}

			}
			oList.clear();
		}

		LOGGER.info(new StringBuffer()
			.append("[QueryCache] [notify:entity-deleted] [")
			.append((System.currentTimeMillis()-l))
			.append("ms] [").append(strPK)
			.append("] [").append(iSize).append(" QueryResult(s)]")
			.append(" []")
			.toString());
	}

	/**
	 * receiving an entity updated event.
	 * @param strPK primary key.
	 * @param oInfo information of the query entity.
	 * @param oEntity trigger and a copy of the entity.
	 */
	private void entityUpdated(String strPK, EntityInfo oInfo, Entity oEntity) {
		long l = System.currentTimeMillis();

		//check
		//delete registry list when the query's Result is invalid for removed entitys
		//re-match

		int iRemoved = 0;
		int iUpdated = 0;
		int iNew = 0;

		// The registry list is edited in place. Iterating backwards keeps the indexes valid while
		// removing.
		LinkedList oList = (LinkedList)this.m_htNotifyRegistry.get(strPK);

		if( oList!=null ) {

			for( int i=oList.size()-1; i>=0; i--) {

				QueryString oQueryString = (QueryString)oList.get(i);

				QueryResult oResult = (QueryResult)this.m_oQueryResultCache.get( oQueryString );
				// An evicted result is dropped from this entity's list.
				if( oResult==null ) {
					iRemoved++;
					oList.remove(i);
				} else if( MetaQueryBean.applyTo( oQueryString, oEntity ) ) {
					iUpdated++;
					oResult.update(oInfo);
				} else {
					// The entity no longer matches this query, so it leaves the result and the
					// registry list.
					iRemoved++;
					oResult.delete(oInfo);
					oList.remove(i);
				}

			}
		} else {
			oList = new LinkedList();
			LOGGER.warn(
				new StringBuffer()
				.append("[QueryCache] [notify:entity-updated] [--WARN--] [")
				.append(strPK)
				.append("] [] []")
				.toString());
		}

		// insert into cached queries that now match but were not registered
		synchronized( this.m_oCacheKeyList ) {
			for( int i=0; i<this.m_oCacheKeyList.size(); i++) {

				QueryString oQueryString = (QueryString)this.m_oCacheKeyList.get(i);

				// Queries still in the list were already updated above and must not be inserted
				// twice.
				if( oList.contains(oQueryString) ) {
					continue;
				}

				if( MetaQueryBean.applyTo( oQueryString, oEntity ) ) {
					QueryResult oResult = (QueryResult)this.m_oQueryResultCache.get( oQueryString );
					if( oResult!=null ) {
						iNew++;
						oResult.insert(oInfo);
						oList.add( oQueryString );
					}
				}
			}
		}

		// An entity with no remaining matching queries is removed from the registry rather than
		// mapped to an empty list.
		if( oList.size()>0 ) {
			this.m_htNotifyRegistry.put(strPK, oList);
		} else { 
			this.m_htNotifyRegistry.remove(strPK);
		}

		LOGGER.info(new StringBuffer()
			.append("[QueryCache] [notify:entity-updated] [")
			.append((System.currentTimeMillis()-l))
			.append("ms] [").append(strPK)
			.append("] [").append(oList.size()).append(" QueryResult(s)]")
			.append(" [").append(iRemoved).append(" remove/").append(iUpdated).append(" update/").append(iNew).append(" insert]")
			.toString());
	}

	/**
	 * dump information of the query cache into a string of XML.
	 * @return dumped XML.
	 */
	public String dumpInfo() {
		StringBuffer oBuf = new StringBuffer();

		oBuf.append( "<query-cache name=\"").append( this.m_strName ).append( "\" size=\"" ).append( this.m_oQueryResultCache.getSize() ).append( "\">" );

		synchronized( this.m_oCacheKeyList ) {
			for( int i=0; i<this.m_oCacheKeyList.size(); i++) {

				// An entry whose result was evicted from the cache returns null here and is skipped.
				QueryResult oResult = (QueryResult)this.m_oQueryResultCache.get( this.m_oCacheKeyList.get(i) );
				if( oResult!=null ) oBuf.append( oResult.dumpInfo() );

			}
		}

		// Each registry entry is read under its per-key lock, as the event handlers change it; an
		// entry removed meanwhile is skipped.
		for( Enumeration enumer=this.m_htNotifyRegistry.keys(); enumer.hasMoreElements(); ) {
			String strPK = (String)enumer.nextElement();
			synchronized( this.getGlobalSyncKey( strPK ) ) {
				LinkedList oList = (LinkedList)this.m_htNotifyRegistry.get(strPK);
				if( oList==null ) continue;

				oBuf.append( "<notify-registry primary-key=\"").append( strPK ).append( "\">" );
				for( int i=0; i<oList.size(); i++) {
					QueryString oQueryString = (QueryString)oList.get(i);
					oBuf.append( oQueryString.dumpInfo() );
				}
				oBuf.append( "</notify-registry>" );
			}
		}

		oBuf.append( "</query-cache>" );

		return oBuf.toString();
	}
}
