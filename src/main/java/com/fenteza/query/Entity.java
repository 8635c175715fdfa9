/*
 * Maps a subclass to one database table through the MetaEntityGroup registered for its runtime
 * class name. save() is the single write path: it picks insert, delete or update from the primary
 * key, the delete flag and the loaded and dirty flags, runs the matching SQL on a pooled
 * connection, adjusts the entity cache under a global sync key on insert and delete, then notifies
 * the query cache. SQL text is built from the field descriptors and put in a shared static table
 * under a key made of the table name and a suffix per statement kind. Blob columns go through
 * BlobHandler, so subclasses with blob fields implement it.
 */
package com.fenteza.query;

import com.fenteza.cache.CacheListener;
import com.fenteza.cache.Cacheable;
import com.fenteza.util.StringUtils;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

/**
 * As a cache entry each entity counts as size 1, and its removal from a cache saves it.
 */
public abstract class Entity implements Cacheable, CacheListener
{
	/**
	 * Shared by all entity classes; keys are the table name plus a bracketed statement kind such
	 * as [INSERT] or [UPDATE-RESET-BLOB].
	 */
	public static final Hashtable m_htSQLTable = new Hashtable();

	protected boolean m_bDirty = false;
	protected boolean m_bLoaded = false;
	/**
	 * -999 marks a key not yet assigned; save() inserts while it holds this value, and
	 * createEntity replaces it with the sequence value only after the insert succeeds.
	 */
	protected int m_iPrimaryKey = -999;
	/**
	 * Set by delete() and never cleared, so once the key is assigned every later save() of this
	 * object takes the delete branch.
	 */
	private boolean m_bDelete = false;
	
	private MetaEntityGroup m_oMetaGroup = null;
	private MetaEntityInfo m_oMetaInfo = null;
	private MetaEntity m_oMetaEntity = null;
	

	/**
	 * Resolves the metadata by the runtime subclass name, so each concrete subclass needs its own
	 * configured group; otherwise construction fails with a RuntimeException.
	 */
	protected Entity() 
	{
		
		m_oMetaGroup = MetaEntityGroup.getMetaEntityGroup(this.getClass().getName());
		if (m_oMetaGroup == null) throw new RuntimeException("No MetaEntityGroup is configured for class " + this.getClass().getName());
		m_oMetaInfo = m_oMetaGroup.getMetaEntityInfo();
		m_oMetaEntity = m_oMetaGroup.getMetaEntity();
	}
	
	public boolean isLoaded()
	{
		return m_bLoaded;
	}
		
	/**
	 * Snapshots the fields listed in the meta info into an EntityInfo, reading each value through
	 * its MetaEntity descriptor; EntityInfo.setField drops nulls, so such fields read back as
	 * absent.
	 */
	protected EntityInfo generateEntityInfo() throws Throwable
	{
		EntityInfo oInfo = new EntityInfo(m_oMetaEntity.getClassName());
		
		//set the content of entity info
		for (int i = 0; i < m_oMetaInfo.m_oFieldDescArr.length; i++)
		{
			MetaEntity.FieldDescriptor oFieldDesc = 
				m_oMetaEntity.getField(m_oMetaInfo.m_oFieldDescArr[i].m_strFieldID);
			oInfo.setField(m_oMetaInfo.m_oFieldDescArr[i].m_strFieldID, oFieldDesc.getValue(this));
		}
		
		return oInfo;
	}

	/**
	 * With no key assigned yet, save() still inserts instead of deleting, because the key check
	 * comes first.
	 */
	public final int delete()
	{
		m_bDelete = true;
		return save();
	}

	/**
	 * 说明：保存实体。主键未分配时新建，标记删除时删除，已加载且有修改时更新，其余情况不做任何操作并返回0。<br>
	 * 保存成功后通知查询缓存。<br>
	 * 该方法是同步的，调用时阻塞在本对象上。
	 */
	public final synchronized int save()
	{
		final long startTime = System.currentTimeMillis();
		
		Connection con = null;
		int iCount = -1;
		int iEventType = -999;
		
		try
		{
			con = m_oMetaGroup.getAppropriateConnection();
			// Branch order matters: an unassigned key means insert even if delete() was called,
			// and the delete flag wins over the dirty check.
			if (m_iPrimaryKey == -999) //not assigned
			{
				iEventType = QueryCache.EVENT_ENTITY_CREATED;
				iCount = createEntity(con);
				// The sync key is taken after createEntity, so it is built from the newly assigned
				// key, and the cache entry is added under that key.
				Object oSyncKey = m_oMetaGroup.m_oQueryCache.getGlobalSyncKey(
						m_oMetaEntity.getPrimaryKey(m_iPrimaryKey));
				synchronized (oSyncKey)
				{
					m_oMetaEntity.m_oEntityCache.put(
							new Integer(m_iPrimaryKey), this);
				}
			}
			else if (m_bDelete)
			{
				iEventType = QueryCache.EVENT_ENTITY_DELETED;
				Object oSyncKey = m_oMetaGroup.m_oQueryCache.getGlobalSyncKey(
						m_oMetaEntity.getPrimaryKey(m_iPrimaryKey));
				synchronized (oSyncKey)
				{
					Object oKey = new Integer(m_iPrimaryKey);
					Entity oEntity = (Entity)m_oMetaEntity.m_oEntityCache.get(oKey);
					// An unloaded entity cached under this key, such as the placeholder put below
					// by an earlier delete, makes a second delete of the same key return 0 without
					// touching the database.
					if (oEntity != null && oEntity.isLoaded() == false)
					{
						return 0;
					}
					
					iCount = deleteEntity(con);
					// Replaces the cache entry with a fresh, unloaded instance of the same class
					// rather than removing it; the check above then treats the key as already
					// deleted.
					m_oMetaEntity.m_oEntityCache.put(oKey, (Entity)(getClass().newInstance()));
				}
			}
			else if (m_bLoaded && m_bDirty)
			{
				iEventType = QueryCache.EVENT_ENTITY_UPDATED;
				iCount = updateEntity(con);
			}
			else
			{
				//do nothing
				return 0;
			}

			// Notification and the flag reset run only after the statement succeeded; any throw
			// skips them, so the entity stays dirty or keyless.
			m_oMetaGroup.m_oQueryCache.notifyEvent(iEventType, this);
			QueryCache.LOGGER.info("[Entity] [save] ["+ (System.currentTimeMillis() - startTime) + "ms] [Entity:" + this.m_iPrimaryKey + "] [EventType:" + iEventType + "] [" + m_oMetaEntity.getClassName() + "] [rows:" + iCount + "]");

			// After a create the entity counts as loaded, so its next dirty save() becomes an
			// update.
			m_bLoaded = true;
			m_bDirty = false;			
			return iCount;
		}
		catch (Throwable e)
		{
			// Every failure, including missing metadata or a failed newInstance, is only logged;
			// the caller gets -1 if no statement returned, or the row count if the failure came
			// afterwards.
			QueryCache.LOGGER.info("[Entity] [save] ["+ (System.currentTimeMillis() - startTime) + "ms] [Entity:" + this.m_iPrimaryKey + "] [EventType:" + iEventType + "] [" + m_oMetaEntity.getClassName() + "] []\n", e);
		}
		finally
		{
			// The connection is closed on every path, including the early returns of 0.
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return iCount;
	}

	private final int createEntity(Connection con) throws Exception
	{
		PreparedStatement pstmt = null;
		try
		{
			// The key comes from a sequence's NEXTVAL in a separate query before the insert; it is
			// kept only once the insert succeeds, so a failed insert leaves the entity to insert
			// again.
			pstmt = con.prepareStatement(getNextPKSQL());

			ResultSet rs = pstmt.executeQuery();
			rs.next();
			int iPrimaryKey = rs.getInt(1);
			rs.close();
			pstmt.close();

			pstmt = con.prepareStatement(getCreateSQL());
			// Parameter 1 is the key and the normal fields follow from 2, matching the column
			// order of getCreateSQL; with three normal fields the insert binds positions 1 to 4.
			pstmt.setInt(1, iPrimaryKey);
			for (int i = 0; i < m_oMetaEntity.m_arrFieldDescNormal.length; i++)
			{
				setArgumentForPS(pstmt, i + 2, m_oMetaEntity.m_arrFieldDescNormal[i]);
			}
			int iCount = pstmt.executeUpdate();
			m_iPrimaryKey = iPrimaryKey;
			// Writes the key back into the subclass field through the primary key descriptor, so
			// the subclass sees its new key.
			m_oMetaEntity.m_oPKDesc.setValue(this, new Integer(m_iPrimaryKey));

			return iCount;
		}
		finally
		{
			if (pstmt != null)
				try {pstmt.close();} catch (Exception e) {}
		}
	}

	private final int updateEntity(Connection con) throws Exception
	{
		boolean bAutoCommit = false;
		// The cast to BlobHandler runs only when the metadata reports blob columns, because &&
		// short-circuits.
		boolean bUpdateBlob = m_oMetaEntity.m_bBlobAvailable && ((BlobHandler) this).isBlobDirty();

		if (bUpdateBlob)
		{
			// The caller's auto-commit setting is kept so it can be restored after commit or
			// rollback; the blob reset and the blob writes then form one transaction.
			bAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
		}
		
		PreparedStatement pstmt = null;
		try
		{
			pstmt = con.prepareStatement(getUpdateSQL(bUpdateBlob));
					
			//prepare normal fields
			int i;
			for (i = 0; i < m_oMetaEntity.m_arrFieldDescNormal.length; i++)
			{
				setArgumentForPS(pstmt, i + 1, m_oMetaEntity.m_arrFieldDescNormal[i]);
			}
			// After the loop i equals the number of normal fields, so the key binds to the last
			// placeholder: with three fields it goes to position 4.
			pstmt.setInt(i + 1, m_iPrimaryKey);
			int iCount = pstmt.executeUpdate();
		
			// The SQL with EMPTY_BLOB() resets is cached apart from the one without, so an update
			// that writes no blob leaves the blob columns as they are.
			if (bUpdateBlob)
			{
				//blob columns were reset to EMPTY_BLOB(), now lock the row and write them
				pstmt.close();
				pstmt = con.prepareStatement(getBlobUpdateSQL());
				pstmt.setInt(1, m_iPrimaryKey);
				// FOR UPDATE locks the row until commit; blob j is read from column 1+j because
				// getBlobUpdateSQL lists the blob columns in array order.
				ResultSet rs = pstmt.executeQuery();
				// If the row is gone, no blob is written but the transaction still commits.
				if (rs.next())
				{
					for (int j = 0; j < m_oMetaEntity.m_arrFieldDescBlob.length; j++)
					{
						Blob oBlob = rs.getBlob(1+j);
						((BlobHandler)this).saveBlob(m_oMetaEntity.m_arrFieldDescBlob[j].m_strColName, oBlob);
					}
				}
				con.commit();
				con.setAutoCommit(bAutoCommit);
			}

			return iCount;
		}
		catch (Exception e)
		{
			// A failed blob update undoes its transaction, so the row lock goes and the connection
			// goes back to the pool as it came.
			if (bUpdateBlob)
			{
				try {con.rollback(); con.setAutoCommit(bAutoCommit);} catch (Exception e2) {}
			}
			throw e;
		}
		finally
		{
			if (pstmt != null)
				try {pstmt.close();} catch (Exception e) {}
		}
	}

	private final int deleteEntity(Connection con) throws Exception
	{
		PreparedStatement pstmt = con.prepareStatement(getDeleteSQL());
		try
		{
			pstmt.setInt(1, m_iPrimaryKey);
			return pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	private final String getNextPKSQL()
	{
		String strKey = m_oMetaEntity.getTableName() + "[SELECT-NEXT-PK]";
		if (m_htSQLTable.contains(strKey) == false)
		{
			// Uses Oracle syntax, asking the sequence named in the metadata for its next value
			// through DUAL.
			String strSQL = "SELECT " + m_oMetaEntity.getSequenceName() + ".NEXTVAL FROM DUAL";
			m_htSQLTable.put(strKey, strSQL);
		}
		return (String) m_htSQLTable.get(strKey);
	}

	public final String getSelectSQL()
	{
		String strKey = m_oMetaEntity.getTableName() + "[SELECT]";
		if (m_htSQLTable.contains(strKey) == false)
		{
			String strSQL = "SELECT";
			boolean bStart = true;

			int i;
			for (i = 0; i < m_oMetaEntity.m_arrFieldDescNormal.length; i++)
			{
				// bStart puts a space before the first column and a comma before each later one.
				strSQL += ((bStart == true) ? (" ") : (", ")) + m_oMetaEntity.m_arrFieldDescNormal[i].m_strColName;
				bStart = false;
			}

			for (i = 0; i < m_oMetaEntity.m_arrFieldDescBlob.length; i++)
			{
				// Blob columns come after all normal columns, so a reader of this SELECT finds
				// them past the last normal column.
				strSQL += ", " + m_oMetaEntity.m_arrFieldDescBlob[i].m_strColName;
			}

			strSQL += " FROM " + m_oMetaEntity.getTableName() + " WHERE " + m_oMetaEntity.m_oPKDesc.m_strColName + " = ?";

			m_htSQLTable.put(strKey, strSQL);
		}

		return (String) m_htSQLTable.get(strKey);
	}

	public final String getCreateSQL()
	{
		String strKey = m_oMetaEntity.getTableName() + "[INSERT]";
		if (m_htSQLTable.contains(strKey) == false)
		{
			String strSQL = "INSERT INTO " + m_oMetaEntity.getTableName() + " (" + m_oMetaEntity.m_oPKDesc.m_strColName;

			for (int i = 0; i < m_oMetaEntity.m_arrFieldDescNormal.length; i++)
			{
				strSQL += ", " + m_oMetaEntity.m_arrFieldDescNormal[i].m_strColName;
			}

			strSQL += ") VALUES (?";

			for (int i = 0; i < m_oMetaEntity.m_arrFieldDescNormal.length; i++)
			{
				strSQL += ", ?";
			}

			strSQL += ")";

			m_htSQLTable.put(strKey, strSQL);
		}

		return (String) m_htSQLTable.get(strKey);
	}

	private final String getUpdateSQL(boolean bUpdateBlob)
	{
		// Each table has two update statements under separate keys, because only the blob variant
		// resets the blob columns.
		String strKey = m_oMetaEntity.getTableName() + (bUpdateBlob ? "[UPDATE-RESET-BLOB]" : "[UPDATE]");
		if (m_htSQLTable.contains(strKey) == false)
		{
			String strSQL = "UPDATE " + m_oMetaEntity.getTableName() + " SET";
			boolean bStart = true;

			int i;
			for (i = 0; i < m_oMetaEntity.m_arrFieldDescNormal.length; i++)
			{
				strSQL += ((bStart == true) ? (" ") : (", ")) + m_oMetaEntity.m_arrFieldDescNormal[i].m_strColName + " = ?";
				bStart = false;
			}

			if (bUpdateBlob)
			{
				for (i = 0; i < m_oMetaEntity.m_arrFieldDescBlob.length; i++)
				{
					// EMPTY_BLOB() gives each blob column a fresh empty value, which the following
					// SELECT ... FOR UPDATE hands to saveBlob for writing.
					strSQL += ", " + m_oMetaEntity.m_arrFieldDescBlob[i].m_strColName + " = EMPTY_BLOB()";
				}				
			}

			strSQL += " WHERE " + m_oMetaEntity.m_oPKDesc.m_strColName + " = ?";

			m_htSQLTable.put(strKey, strSQL);
		}

		return (String) m_htSQLTable.get(strKey);
	}
	

	private String getBlobUpdateSQL()
	{
		String strKey = m_oMetaEntity.getTableName() + "[UPDATE-BLOB]";
		if (m_htSQLTable.contains(strKey) == false)
		{
			String strSQL = "SELECT";
			boolean bStart = true;

			int i;
			for (i = 0; i < m_oMetaEntity.m_arrFieldDescBlob.length; i++)
			{
				strSQL += ((bStart == true) ? (" ") : (", ")) + m_oMetaEntity.m_arrFieldDescBlob[i].m_strColName;
				bStart = false;
			}

			strSQL += " FROM " + m_oMetaEntity.getTableName() + " WHERE " + m_oMetaEntity.m_oPKDesc.m_strColName + " = ? FOR UPDATE";

			m_htSQLTable.put(strKey, strSQL);
		}

		return (String) m_htSQLTable.get(strKey);
	}	

	public final String getDeleteSQL()
	{
		String strKey = m_oMetaEntity.getTableName() + "[DELETE]";
		if (m_htSQLTable.contains(strKey) == false)
		{
			String strSQL = "DELETE FROM " + m_oMetaEntity.getTableName() + " WHERE " + m_oMetaEntity.m_oPKDesc.m_strColName + " = ?";

			m_htSQLTable.put(strKey, strSQL);
		}

		return (String) m_htSQLTable.get(strKey);
	}

	protected void loadFieldFromRS(ResultSet rs, int iIndex, MetaEntity.FieldDescriptor oFieldDesc) throws Exception
	{
		Object oField = null;
		
		// Blob fields go to the BlobHandler and return early, so setValue never receives the Blob;
		// a data type with no case sets the field to null.
		switch (oFieldDesc.m_iDataType)
		{			
			case MetaEntity.DATA_TYPE_INT:
				oField = new Integer(rs.getInt(iIndex));
				break;

			case MetaEntity.DATA_TYPE_STRING:
				oField = StringUtils.filterAfterDB(rs.getString(iIndex));
				break;

			case MetaEntity.DATA_TYPE_DATE:
				oField = rs.getTimestamp(iIndex);
				break;
			case MetaEntity.DATA_TYPE_BLOB:
				Blob oBlob = rs.getBlob(iIndex);
				((BlobHandler)this).loadBlob(oFieldDesc.m_strColName, oBlob);
				return;
		}
		
		oFieldDesc.setValue(this, oField);		
	}
	
	private final void setArgumentForPS(PreparedStatement pstmt, int iIndex, MetaEntity.FieldDescriptor oFieldDesc) throws Exception
	{
		Object oField = oFieldDesc.getValue(this);
		// A null string binds as filtered empty text and a null date binds as the current time, so
		// neither writes SQL NULL; types without a case bind nothing at that index.
		switch (oFieldDesc.m_iDataType)
		{
			case MetaEntity.DATA_TYPE_INT:
				pstmt.setInt(iIndex, ((Integer)oField).intValue());
				break;

			case MetaEntity.DATA_TYPE_STRING:
				pstmt.setString(iIndex, StringUtils.filterBeforeDB((oField == null) ? ("") : ((String)oField)));
				break;

			case MetaEntity.DATA_TYPE_DATE:
				pstmt.setTimestamp(iIndex, new Timestamp((oField == null) ? 
					(System.currentTimeMillis()) : (((Date)oField).getTime())));
				break;
		}		
	}

	/**
	 * Each entity counts as one unit of cache size.
	 */
	public final int getSize()
	{
		return 1;
	}

	/**
	 * Any removal, whatever its type, runs save(): a loaded dirty entity is written, an entity
	 * with no key is inserted, and a clean one returns 0 at once.
	 */
	public final void remove(int type)
	{
		save();
	}
}
