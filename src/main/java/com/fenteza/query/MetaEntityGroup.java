/*
 * Binds one entity's metadata, its EntityInfo metadata and its query-bean metadata into a group,
 * and registers the group in a static table shared by all groups. configure must run before
 * anything else. It builds MetaEntity, then MetaEntityInfo, which checks its field IDs against
 * that entity, then MetaQueryBean from both. The other instance methods forward to MetaEntity.
 */
package com.fenteza.query;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public final class MetaEntityGroup
{
	/**
	 * Keyed by both the entity class name and its table name in one namespace, so a group can be
	 * found by either; clear() empties it for every group at once.
	 */
	private static Hashtable m_htMetaEntityGroupTable = new Hashtable();
	
	protected QueryCache m_oQueryCache = null;
	private MetaEntity	m_oMetaEntity = null;
	private MetaQueryBean	m_oMetaQueryBean = null;
	private MetaEntityInfo	m_oMetaEntityInfo = null;

	protected MetaEntityGroup(QueryCache oQueryCache)
	{
		m_oQueryCache = oQueryCache;
	}
	
	protected void configure(Configuration oConf) throws ConfigurationException
	{
		Configuration oChildConf = oConf.getChild("entity");
		if(oChildConf == null)
			throw new ConfigurationException("missing configuration for entity .");

		// The entity must be configured before entity-info, because MetaEntityInfo's field check
		// reads this entity's field table.
		m_oMetaEntity = new MetaEntity(this);
		m_oMetaEntity.configure(oChildConf);
		
		oChildConf = oConf.getChild("entity-info");
		if(oChildConf == null)
			throw new ConfigurationException("missing configuration for entity-info .");

		m_oMetaEntityInfo = new MetaEntityInfo(m_oMetaEntity);
		m_oMetaEntityInfo.configure(oChildConf);

		m_oMetaQueryBean = new MetaQueryBean(m_oMetaEntity, m_oMetaEntityInfo);

		// Registration comes last, so a group whose configuration throws earlier never enters the
		// table. If either key is already held by any earlier group, this group is rejected.
		if(m_htMetaEntityGroupTable.containsKey(getMetaEntity().getClassName()))
			throw new ConfigurationException("Entity class name in each group must be uniq!");
		if(m_htMetaEntityGroupTable.containsKey(getMetaEntity().getTableName()))
			throw new ConfigurationException("QueryBean class name in each group must be uniq!");

		m_htMetaEntityGroupTable.put(getMetaEntity().getClassName(), this);
		m_htMetaEntityGroupTable.put(getMetaEntity().getTableName(), this);
	}
	
	protected Connection getAppropriateConnection() throws SQLException
	{
		return m_oMetaEntity.getAppropriateConnection();
	}
	
	//=======================================
	// real interface functions
	//=======================================
	protected Entity getEntityByPK(int iPrimaryKey)
	{
		return m_oMetaEntity.getEntityByPK(iPrimaryKey);
	}

	// get the maximum size allowed to retreive from DB
	protected int getMaxResultSize()
	{
		return m_oMetaEntity.getMaxResultSize();
	}

	protected MetaEntity getMetaEntity() {return m_oMetaEntity;}
	protected MetaQueryBean getMetaQueryBean() {return m_oMetaQueryBean;}
	protected MetaEntityInfo getMetaEntityInfo() {return m_oMetaEntityInfo;}
	
	protected static MetaEntityGroup getMetaEntityGroup(String strName) {return (MetaEntityGroup)m_htMetaEntityGroupTable.get(strName);}
	protected static void clear() {m_htMetaEntityGroupTable.clear();}
}
