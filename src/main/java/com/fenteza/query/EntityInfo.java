/*
 * Holds a snapshot of one entity's field values keyed by field ID, tied to the MetaEntityGroup of
 * the entity class. Entity.generateEntityInfo fills it. The primary key field links it back to the
 * cached entity, to a key string and to other snapshots, and update() merges a newer snapshot
 * field by field.
 */
package com.fenteza.query;

import java.util.Hashtable;

public class EntityInfo
{
	private Hashtable m_htFieldTable = new Hashtable();
	private MetaEntityGroup m_oMetaGroup = null;

	/**
	 * Fails fast with a RuntimeException when the class has no configured group.
	 */
	protected EntityInfo(String strEntityClassName)
	{
		m_oMetaGroup = MetaEntityGroup.getMetaEntityGroup(strEntityClassName);
		if (m_oMetaGroup == null)
		{
			throw new RuntimeException(
				"No MetaEntityGroup is configured for class "
					+ strEntityClassName);
		}
	}

	protected MetaEntityGroup getMetaEntityGroup()
	{
		return m_oMetaGroup;
	}

	protected Object getField(String strFieldID)
	{
		return m_htFieldTable.get(strFieldID);
	}

	protected void setField(String strFieldID, Object oField)
	{
		// Nulls are never stored, so to getField a missing field and a null field look the same.
		if (strFieldID == null || oField == null)
			return;
		m_htFieldTable.put(strFieldID, oField);
	}

	protected Entity getEntity()
	{
		Integer oPK = (Integer) getField(m_oMetaGroup
			.getMetaEntity()
			.m_oPKDesc
			.m_strFieldID);
		return m_oMetaGroup.getEntityByPK(oPK);
	}

	protected String getPrimaryKey()
	{
		MetaEntity oMetaEntity = m_oMetaGroup.getMetaEntity();
		Integer oPK = (Integer) getField(oMetaEntity.m_oPKDesc.m_strFieldID);

		return oMetaEntity.getPrimaryKey(oPK);
	}

	protected boolean identicalWith(EntityInfo oInfo)
	{
		MetaEntity oMetaEntity = m_oMetaGroup.getMetaEntity();
		Object oKeyOld = getField(oMetaEntity.m_oPKDesc.m_strFieldID);
		Object oKeyNew = oInfo.getField(oMetaEntity.m_oPKDesc.m_strFieldID);

		// False whenever this snapshot has no key, even if the other has none either.
		return (oKeyOld != null && oKeyOld.equals(oKeyNew));
	}

	/**
	 * Walks the meta info field list and returns true if any field changed; for example, an old
	 * null title with a new title set counts as a change. Int fields compare with equals on the
	 * new value. Fields of other data types are never compared or changed.
	 */
	protected boolean update(EntityInfo oInfoNew)
	{
		boolean bUpdated = false;
		MetaEntityInfo oMetaInfo = m_oMetaGroup.getMetaEntityInfo();
		MetaEntity oMetaEntity = m_oMetaGroup.getMetaEntity();

		for (int i = 0; i < oMetaInfo.m_oFieldDescArr.length; i++)
		{
			boolean bNeedUpdate = false;
			Object oValueNew = oInfoNew.getField(oMetaInfo.m_oFieldDescArr[i].m_strFieldID);
			Object oValueOld = getField(oMetaInfo.m_oFieldDescArr[i].m_strFieldID);
			MetaEntity.FieldDescriptor oFieldDesc =
				oMetaEntity.getField(oMetaInfo.m_oFieldDescArr[i].m_strFieldID);

			switch (oFieldDesc.m_iDataType)
			{
				case MetaEntity.DATA_TYPE_INT:
					bNeedUpdate = !(oValueNew.equals(oValueOld));
					break;
				case MetaEntity.DATA_TYPE_STRING:
				case MetaEntity.DATA_TYPE_DATE:
					// A new null removes the old value, since setField ignores nulls.
					if (oValueOld == null)
					{
						if (oValueNew != null)
							bNeedUpdate = true;
					}
					else
						bNeedUpdate = !(oValueOld.equals(oValueNew));
					break;
			}

			if (bNeedUpdate)
			{
				// A new null value removes the entry, because setField would ignore it.
				if (oValueNew == null)
					m_htFieldTable.remove(oMetaInfo.m_oFieldDescArr[i].m_strFieldID);
				else
					setField(oMetaInfo.m_oFieldDescArr[i].m_strFieldID, oValueNew);
				bUpdated = true;
			}
		}

		return bUpdated;
	}
}
