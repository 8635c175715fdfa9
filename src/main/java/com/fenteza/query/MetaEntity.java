package com.fenteza.query;

import com.fenteza.cache.Cache;
import com.fenteza.util.ClassUtils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Describes one persistent entity class built from configuration: its table, sequence, connection
 * pool, entity cache and the field descriptors used to load instances by integer primary key.
 */
public final class MetaEntity
{
	public static final int DATA_TYPE_INT		= 1;
	public static final int DATA_TYPE_STRING	= 2;
	public static final int DATA_TYPE_DATE		= 3;
	public static final int DATA_TYPE_BLOB		= 4;
	
	protected static final Class[]	CLASS_TEMPLATE	= {};
	protected static final Object[]	OBJECT_TEMPLATE	= {};
	
	// table name in DB
	private String						m_strTableName		= null;
	// sequence name
	private String						m_strSequenceName	= null;
	// maximum rows fetched
	private int							m_iMaxResultSize	= 5000;
	// connection pool id
	private String						m_strConnectionPool	= null;
	// refercence to class of cacheable object
	private Class						m_oClass			= null;
	// entity class name (i.e. class name of cacheable object)
	private String						m_strClassName		= null;
	// hierachy relation
	// reference to MetaEntityGroup
	private MetaEntityGroup				m_oMetaGroup		= null;
	// fields definition
	// Key: name of column in DB, or field ID
	// Value: FieldDescriptor
	private Hashtable					m_htFieldTable		= new Hashtable();
	// all normal field descriptors (i.e. field NOT DATA_TYPE_BLOB)
	protected FieldDescriptor[]			m_arrFieldDescNormal	= null;
	// all blob field descriptors (i.e. field of DATA_TYPE_BLOB)
	protected FieldDescriptor[]			m_arrFieldDescBlob		= null;
	// descriptor of field acts as PK
	protected FieldDescriptor			m_oPKDesc				= null;
	// whether this entity contains BLOB data or not
	protected boolean					m_bBlobAvailable		= false;
	// entity cache
	protected Cache						m_oEntityCache		= null;
	
	protected MetaEntity(MetaEntityGroup oMetaGroup)
	{
		m_oMetaGroup = oMetaGroup;
	}
	
	protected void configure(Configuration oConf) throws ConfigurationException
	{
		//---------------------------------------------------------------------
		// get the maximum number of rows fetched
		m_iMaxResultSize = oConf.getAttributeAsInteger("max-result-size", 5000);
				
		//---------------------------------------------------------------------
		// get pool name that entity will use
		m_strConnectionPool	= oConf.getAttribute("connection-pool", null);

		//---------------------------------------------------------------------
		// retreive entity class
		m_strClassName = oConf.getAttribute("class", "").trim();
		try
		{
			m_oClass = ClassUtils.forName(m_strClassName);
		}
		catch(Throwable e)
		{
			throw new ConfigurationException("[" + m_strClassName + "] retreiving class cause exception : " + e);
		}

		// The class must have a public no-argument constructor, because getEntityByPK creates
		// instances with newInstance.
		try
		{
			// get the default constructor
			m_oClass.getConstructor(CLASS_TEMPLATE);
		}
		catch(Throwable e)
		{
			throw new ConfigurationException("[" + m_strClassName + "] no default constructor found !" + e);
		}

		//---------------------------------------------------------------------
		// get table name and sequence name
		m_strTableName = oConf.getAttribute("table-name", "").trim().toUpperCase();
		m_strSequenceName = oConf.getAttribute("sequence-name", "").trim().toUpperCase();
		// Both names are required and are stored in upper case, so a blank or whitespace-only
		// value is rejected here.
		if(m_strTableName.length() == 0 || m_strSequenceName.length() == 0)
			throw new ConfigurationException("[" + m_strClassName + "] missing table-name or sequence-name .");

		//---------------------------------------------------------------------
		// get entity cache
		String strCacheName = oConf.getAttribute("entity-cache-name", "").trim();
		// An unknown cache name leaves the entity unconfigured; a null cache fails here rather
		// than on the first lookup.
		m_oEntityCache = m_oMetaGroup.m_oQueryCache.m_oCacheManager.m_oCacheManager.getCache(strCacheName);
		if(m_oEntityCache == null)
			throw new ConfigurationException("[" + m_strClassName + "] missing entity cache .");

		//---------------------------------------------------------------------
		// retreive all fields
		Configuration[] oFieldConf = oConf.getChildren("field");
		FieldDescriptor oFieldDesc = null;
		LinkedList oListNormal = new LinkedList();
		LinkedList oListBlob = new LinkedList();
		for(int i = 0; i < oFieldConf.length; i++)
		{
			oFieldDesc = new FieldDescriptor();
			oFieldDesc.configure(oFieldConf[i], m_strClassName);			
			// BLOB fields never go into the field table, so they cannot be found by column name or
			// field ID, and they can never be the primary key.
			if(oFieldDesc.m_iDataType == DATA_TYPE_BLOB)
			{
				// check compatable
				if(m_bBlobAvailable == false)
				{
					// first BLOB met !
					// check compatability
					if(BlobHandler.class.isAssignableFrom(m_oClass) == false)
						throw new ConfigurationException("[" + m_strClassName + "] BLOB cannot be handled by a non BlobHandler");
					
					// The BlobHandler check runs only once, when the first BLOB field is seen.
					m_bBlobAvailable = true;
				}
				// add to blob list
				oListBlob.add(oFieldDesc);
			}
			else
			{
				// sanity value check
				if(m_htFieldTable.containsKey(oFieldDesc.m_strColName))
					throw new ConfigurationException("[" + m_strClassName + "] column name [" + oFieldDesc.m_strColName + "] already exists !");
				// Column names and field IDs share one table, so a field ID that equals another
				// field's column name is also rejected as a duplicate.
				if(m_htFieldTable.containsKey(oFieldDesc.m_strFieldID))
					throw new ConfigurationException("[" + m_strClassName + "] field ID [" + oFieldDesc.m_strFieldID + "] already exists !");
				
				m_htFieldTable.put(oFieldDesc.m_strColName, oFieldDesc);
				m_htFieldTable.put(oFieldDesc.m_strFieldID, oFieldDesc);
				
				// The primary key is kept apart from the normal fields, so it is not part of
				// m_arrFieldDescNormal or the column numbering used in loadEntity.
				if(oFieldDesc.m_bIsPK)
				{
					if(m_oPKDesc != null)
						throw new ConfigurationException("[" + m_strClassName + "] more than one PK !");
					m_oPKDesc = oFieldDesc;
				}
				else
					oListNormal.add(oFieldDesc);
			}
		}

		// At least one non-BLOB field must be marked as the primary key; a configuration with no
		// fields fails here.
		if(m_oPKDesc == null)
			throw new ConfigurationException("[" + m_strClassName + "] no PK found !");
		// Array order follows the order of the field elements in the configuration; loadEntity
		// relies on it to map result-set columns.
		m_arrFieldDescNormal = new FieldDescriptor[oListNormal.size()];
		oListNormal.toArray(m_arrFieldDescNormal);
		m_arrFieldDescBlob = new FieldDescriptor[oListBlob.size()];
		oListBlob.toArray(m_arrFieldDescBlob);
	}

	//=======================================
	// internal functions
	//=======================================
	// get an appropriate connection to retreive/save entity
	protected Connection getAppropriateConnection() throws SQLException
	{
		return m_oMetaGroup.m_oQueryCache.m_oCacheManager.getConnection(m_strConnectionPool);
	}

	// get the maximum size allowed to retreive from DB
	protected int getMaxResultSize()
	{
		return m_iMaxResultSize;
	}

	//=======================================
	// real interface functions
	//=======================================
	protected Entity getEntityByPK(int iPrimaryKey)
	{
		long l = System.currentTimeMillis();
		// Locks on a key shared across all entity types, such as "USER(42)" for prefix USER and
		// key 42, so two threads do not both load and cache the same entity.
		Object oSyncKey = m_oMetaGroup.m_oQueryCache.getGlobalSyncKey(getPrimaryKey(iPrimaryKey));
		synchronized(oSyncKey)
		{
			Integer oKey = new Integer(iPrimaryKey);
			Entity oEntity = (Entity)m_oEntityCache.get(oKey);
			// A failed load leaves the entity out of the cache, so the next call tries the
			// database again.
			if(oEntity == null)
			{
				try
				{
					oEntity = (Entity)m_oClass.newInstance();
					m_oPKDesc.setValue(oEntity, new Integer(iPrimaryKey));

					loadEntity(oEntity);
					QueryCache.LOGGER.info("[MetaEntity] [getEntityByPK] [" + (System.currentTimeMillis() - l) + "ms] [Entity:" + iPrimaryKey + "] [" + (oEntity.isLoaded() ? "LOAD" : "FAKE") + "] [" + getClassName() + "] []");

					// An entity with no matching row is cached too, as a "FAKE" entry that is not
					// loaded, so later calls return null without querying again.
					m_oEntityCache.put(oKey, oEntity);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					QueryCache.LOGGER.info("[MetaEntity] [getEntityByPK] [" + (System.currentTimeMillis() - l) + "ms] [Entity:" + iPrimaryKey + "] [FAIL] [" + getClassName() + "] []\n", e);
				}
			}

			// Callers get null both for a missing row and for a load that threw.
			return ((oEntity != null && oEntity.isLoaded()) ? oEntity : null);
		}
	}

	/**
	 * Fills the entity from one row selected by its primary key; if no row matches, the entity
	 * stays unloaded.
	 */
	private final void loadEntity(Entity oEntity) throws Exception
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		try
		{
			// The key is read back through the getter rather than passed in, so it matches
			// whatever the setter stored.
			oEntity.m_iPrimaryKey = ((Integer)m_oPKDesc.getValue(oEntity)).intValue();

			con = m_oMetaGroup.getAppropriateConnection();
			pstmt = con.prepareStatement(oEntity.getSelectSQL());
			// set primary key
			pstmt.setInt(1, oEntity.m_iPrimaryKey);
			ResultSet rs = pstmt.executeQuery();
			// Result columns are numbered from 1: the normal fields in order, then the BLOBs after
			// them. With 3 normal fields and 1 BLOB, the BLOB is column 4.
			if(rs.next())
			{
				int i = 0;
				// load normal fields first
				for(; i < m_arrFieldDescNormal.length; i++)
					oEntity.loadFieldFromRS(rs, i + 1, m_arrFieldDescNormal[i]);
				// then load blob fields
				for(int j = 0; j < m_arrFieldDescBlob.length; j++)
					oEntity.loadFieldFromRS(rs, i + j + 1, m_arrFieldDescBlob[j]);

				oEntity.m_bLoaded = true;
				oEntity.m_bDirty = false;
			}
			rs.close();
		}
		catch(Exception e)
		{
			// Wraps any failure with the SELECT text so the log shows which statement failed; the
			// statement and the connection are still closed in finally.
			throw new Exception(oEntity.getSelectSQL(), e);
		}
		finally
		{
			if(pstmt != null)
				try {pstmt.close();} catch(Exception e) {}
			if(con != null)
				try {con.close();} catch(Exception e) {}
		}
	}
	
	protected String getPrimaryKey(int iPrimaryKey)
	{
		// For prefix USER and key 42 this gives "USER(42)", the same form used for the global sync
		// key.
		return m_oPKDesc.m_strPKPrefix + "(" + iPrimaryKey + ")";
	}

	protected String getTableName()			{return m_strTableName;}
	protected String getSequenceName()		{return m_strSequenceName;}
	protected String getClassName()			{return m_strClassName;}
	protected Class getConcreteClass()		{return m_oClass;}
	protected FieldDescriptor getField(String strFieldName) {return (FieldDescriptor)m_htFieldTable.get(strFieldName);}	//查找field
	
	/**
	 * Binds one configured column to a getter and setter on the entity class; BLOB descriptors
	 * have only a column name, which also serves as their ID.
	 */
	protected class FieldDescriptor
	{
		private Method m_oSetter		= null;				// method called for setting this field
		private Method m_oGetter		= null;				// method called for getting this field
		String m_strFieldID				= null;				// field ID
		String m_strColName				= null;				// name of column in DB
		int m_iDataType					= -1;				// type of data
		boolean m_bIsPK					= false;			// whether this field composes PK
		String m_strPKPrefix			= null;				// PK prefix, effective only when m_bIsPK == true

		protected void configure(Configuration oConf, String strClassName) throws ConfigurationException
		{
			// get column name
			m_strColName = oConf.getAttribute("column-name", "").trim().toUpperCase();
			if(m_strColName.length() == 0)
				throw new ConfigurationException("[" + strClassName + "] null column name !");

			Class oFieldClass = null;
			// determine field class according to data type
			String strDataType = oConf.getAttribute("data-type", "").toUpperCase();
			if(strDataType.equals("INT"))
			{
				m_iDataType = DATA_TYPE_INT;
				oFieldClass = int.class;
			}
			else if(strDataType.equals("STRING"))
			{
				m_iDataType = DATA_TYPE_STRING;
				oFieldClass = String.class;
			}
			else if(strDataType.equals("DATE"))
			{
				m_iDataType = DATA_TYPE_DATE;
				oFieldClass = Date.class;
			}
			else if(strDataType.equals("BLOB"))
			{
				m_iDataType = DATA_TYPE_BLOB;
				// BLOB fields stop here, so they have no getter, setter or primary-key flag, and
				// getValue or setValue would fail on them.
				m_strFieldID = m_strColName;
				return;
			}
			else
				throw new ConfigurationException("[" + strClassName + "] unsupported data type : " + strDataType);
			
			// get field ID
			m_strFieldID = oConf.getAttribute("id", "").trim();
			if(m_strFieldID.length() == 0)
				throw new ConfigurationException("[" + strClassName + "] null field id !");
			
			String strGetter = oConf.getAttribute("getter", "");
			// retrieve method having no argument lists
			try {m_oGetter = getConcreteClass().getMethod(strGetter, CLASS_TEMPLATE);}
			catch(Throwable e) {throw new ConfigurationException("[" + strClassName + "." + m_strFieldID + "] retreiving getter method [" + strGetter + "] cause exception : " + e);}
			// check return value
			if(oFieldClass.isAssignableFrom(m_oGetter.getReturnType()) == false)
				throw new ConfigurationException("[" + strClassName + "." + m_strFieldID + "] return type of getter [" + strGetter + "] [" + m_oGetter.getReturnType() + "] not compatable with [" + oFieldClass + "] !");
			
			String strSetter = oConf.getAttribute("setter", "");
			// The setter must take exactly the declared type, for example a single int parameter
			// for INT fields.
			try {m_oSetter = getConcreteClass().getMethod(strSetter, new Class[]{oFieldClass});}
			catch(Throwable e) {throw new ConfigurationException("[" + strClassName + "." + m_strFieldID + "] retreiving setter method [" + strSetter + "] cause exception : " + e);}

			// whether this field joins to PK
			m_bIsPK = oConf.getAttribute("primary-key", "NO").toUpperCase().equals("YES");
			// A primary key must be INT and must have a non-blank prefix, because the prefix
			// builds the sync key string.
			if(m_bIsPK)
			{
				// PK is an integer ?
				if(m_iDataType != DATA_TYPE_INT)
					throw new ConfigurationException("[" + strClassName + "." + m_strFieldID + "] primary key is not type of INT !");
				m_strPKPrefix = oConf.getAttribute("pk-prefix", "").trim();
				if(m_strPKPrefix.length() == 0)
					throw new ConfigurationException("[" + strClassName + "." + m_strFieldID + "] primary key prefix is null !");
			}
		}
		
		protected Object getValue(Object oSrc) throws Exception
		{
			return m_oGetter.invoke(oSrc, OBJECT_TEMPLATE);
		}

		protected void setValue(Object oSrc, Object oValue) throws Exception
		{
			m_oSetter.invoke(oSrc, new Object[]{oValue});
		}
	}
	
	protected FieldDescriptor getFieldDescriptorByColumn(String strColumn)
	{
		// Column names are stored in upper case, so the lookup is case-insensitive for callers.
		return (FieldDescriptor)m_htFieldTable.get(strColumn.toUpperCase());
	}
	
	protected String getFieldIDNameByColumn(String strColumn)
	{
		FieldDescriptor oFieldDesc = getFieldDescriptorByColumn(strColumn);
		return oFieldDesc == null ? null : oFieldDesc.m_strFieldID;
	}

	protected Method getGetterByColumn(String strColumn)
	{
		FieldDescriptor oFieldDesc = getFieldDescriptorByColumn(strColumn);
		return oFieldDesc == null ? null : oFieldDesc.m_oGetter;
	}
}
