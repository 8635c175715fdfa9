/*
 * Describes which entity fields make up an EntityInfo record and builds such records from a result
 * row. configure resolves each listed field ID against the owning MetaEntity. generateObjectFromDB
 * then reads each listed field by its column name and stores the value under its field ID, in
 * configuration order.
 */
package com.fenteza.query;

import java.sql.ResultSet;
import java.util.Hashtable;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public final class MetaEntityInfo
{
	// container class for field description
	//   fields required by each EntityInfo-s
	protected class FieldDescriptor
	{
		String		m_strFieldID	= null;

		protected void configure(Configuration oConf) throws ConfigurationException
		{
			// get field ID
			m_strFieldID = oConf.getAttribute("id", "").trim();
			
			// The entity's table is keyed by both column names and field IDs of non-BLOB fields,
			// so either kind of key passes here; BLOB fields are not in it and are rejected.
			if(m_oMetaEntity.getField(m_strFieldID) == null)
				throw new ConfigurationException("no field [" + m_strFieldID + "] in the Entity !");
		}
	}
	
	// fields required by this EntityInfo
	protected FieldDescriptor[]	m_oFieldDescArr = null;
	
	private MetaEntity			m_oMetaEntity = null;
	private Hashtable			m_htFieldDescTable	= new Hashtable();

	protected MetaEntityInfo(MetaEntity oMetaEntity)
	{
		m_oMetaEntity = oMetaEntity;
	}
	
	protected void configure(Configuration oConf) throws ConfigurationException
	{
		Configuration[] oFieldConf = oConf.getChildren("field");
		m_oFieldDescArr = new FieldDescriptor[oFieldConf.length];
		for(int i=0; i<oFieldConf.length; i++)
		{
			m_oFieldDescArr[i] = new FieldDescriptor();
			m_oFieldDescArr[i].configure(oFieldConf[i]);
			m_htFieldDescTable.put(m_oFieldDescArr[i].m_strFieldID, m_oFieldDescArr[i]);
		}
		
		// Duplicate IDs overwrite each other in the table. For example, three fields where two
		// share an ID leave a size of 2, not 3, and fail this check. An empty field list passes.
		if(m_htFieldDescTable.size() != oFieldConf.length)
			throw new ConfigurationException("field IDs of an EntityInfo must be all uniq .");
	}

	protected FieldDescriptor getField(String strFieldName) {return (FieldDescriptor)m_htFieldDescTable.get(strFieldName);}
	
	/**
	 * Reads only the row the caller has already positioned the cursor on; the cursor is not moved
	 * here.
	 */
	protected EntityInfo generateObjectFromDB(ResultSet rs) throws Throwable
	{
		EntityInfo oInfo = new EntityInfo(m_oMetaEntity.getClassName());
		
		int i;
		for(i=0; i<m_oFieldDescArr.length; i++)
		{
			MetaEntity.FieldDescriptor oFieldDesc = m_oMetaEntity.getField(m_oFieldDescArr[i].m_strFieldID);
			Object oField = null;
			switch(oFieldDesc.m_iDataType)
			{
				case MetaEntity.DATA_TYPE_INT:
					// getInt yields 0 for SQL NULL, so a NULL column is stored as Integer 0 rather
					// than null.
					oField = new Integer(rs.getInt(oFieldDesc.m_strColName));
					break;
				case MetaEntity.DATA_TYPE_STRING:
					oField = rs.getString(oFieldDesc.m_strColName);
					break;
				case MetaEntity.DATA_TYPE_DATE:
					oField = rs.getTimestamp(oFieldDesc.m_strColName);
					break;
			}
			oInfo.setField(m_oFieldDescArr[i].m_strFieldID, oField);
		}
		
		return oInfo;
	}
}
