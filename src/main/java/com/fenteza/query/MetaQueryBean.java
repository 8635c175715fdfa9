/*
 * Holds an entity group's MetaEntity and MetaEntityInfo and offers two static helpers over a
 * parsed QueryString, both finding the MetaEntityGroup by the query's table name. applyTo decides
 * whether an entity meets the query's criteria; QueryCache's create and update handlers use it to
 * choose which cached results to change. getComparator builds a Comparator over EntityInfo rows
 * from the query's ORDER BY fields. It resolves each field through the group's MetaQueryBean, by
 * column or through a select alias, and compares int, string and date values criterion by
 * criterion until one differs.
 */
package com.fenteza.query;

import com.fenteza.query.parser.FieldPath;
import com.fenteza.query.parser.OrderBy;
import com.fenteza.query.parser.Select;

import java.util.Comparator;
import java.util.Date;

/**
 * meta information and facade for query of MetaGroup.
 */
public final class MetaQueryBean {

	private static final int[] COM_RET_TEMPLATE = {1, -1, 1, -1};

	private MetaEntity m_oMetaEntity = null;
	private MetaEntityInfo m_oMetaEntityInfo = null;

	/**
	 * construct the query bean.
	 * @param oMetaEntity bean's MetaEntity
	 * @param oMetaEntityInfo bean's MetaEntityInfo
	 */
	protected MetaQueryBean(MetaEntity oMetaEntity, MetaEntityInfo oMetaEntityInfo) {
		this.m_oMetaEntity = oMetaEntity;
		this.m_oMetaEntityInfo = oMetaEntityInfo;
	}

	/**
	 * check if the criteria of the query applies to the entity.
	 * @param oQueryString the query
	 * @param oEntity the entity
	 * @return the query applies to the entity.
	 */
	protected static boolean applyTo(QueryString oQueryString, Entity oEntity) {

		MetaEntityGroup oMetaEntityGroup = MetaEntityGroup.getMetaEntityGroup(oQueryString.getTableName());
		MetaEntity oMetaEntity = oMetaEntityGroup.getMetaEntity();

		// The match is delegated to QueryWhereVisitorImpl, given the entity, the group's
		// MetaEntity and the query, and its result is returned as is.
		QueryWhereVisitorImpl visitor = new QueryWhereVisitorImpl(oEntity, oMetaEntity, oQueryString);
		return visitor.getResult();
	}

	/**
	 * get comparator for ordering.
	 * @param oQueryString the query
	 * @return comparator for ordering.
	 */
	protected static Comparator getComparator(final QueryString oQueryString) {

		MetaEntityGroup oMetaEntityGroup = MetaEntityGroup.getMetaEntityGroup(oQueryString.getTableName());
		final MetaEntity oMetaEntity = oMetaEntityGroup.getMetaEntity();
		// The group's bean, not this instance, supplies the MetaEntityInfo and MetaEntity that map
		// each order field to a stored value and a data type.
		final MetaQueryBean oMetaQueryBean = oMetaEntityGroup.getMetaQueryBean();

		try{

			final OrderBy oOrder = oQueryString.getQuery().getOrderBy();

			// Without ORDER BY, iLength is 0, the loop below never runs and every pair compares as
			// equal.
			final int iLength = oOrder==null?0:oOrder.getFields().size(); 

			// iLength is fixed when the comparator is built, while the field list is read again on
			// each compare call.
			return new Comparator() {

				public int compare(Object obj1, Object obj2) {

					try {

						// Arguments that are not EntityInfo are logged and treated as equal
						// instead of throwing.
						if( !(obj1 instanceof EntityInfo) || !(obj2 instanceof EntityInfo) ) {
							QueryCache.LOGGER.error(new StringBuffer()
								.append("[MetaQueryBean] [Comparator.compare] [")
								.append(obj1).append("] [").append(obj2).append("] [not] [EntityInfo]")
								.toString());
							return 0;
						}

						EntityInfo oInfo1 = (EntityInfo)obj1;
						EntityInfo oInfo2 = (EntityInfo)obj2;

						// Criteria are tried in ORDER BY order; the first whose two values differ
						// decides the result, and a tie on every criterion gives 0.
						for( int i=0; i<iLength; i++) {

							Object oColumn = oOrder.getFields().get(i);
							if( oColumn==null ) {
								QueryCache.LOGGER.error(new StringBuffer()
									.append("[MetaQueryBean] [Comparator.compare] [")
									.append(oMetaQueryBean)
									.append("] [order-citeria : ").append(iLength).append("] [missing] [criterion")
									.append(i).append(":").append(oColumn)
									.append("]")
									.toString());
								continue;
							}

							boolean bOrder = oOrder.isAscending((FieldPath)oColumn);

							// Ascending uses index 0 of QueryString.COM_RET_TEMPLATE for the
							// greater value and index 1 for the smaller; descending shifts both by
							// one, to indexes 1 and 2.
							int iOrderType = bOrder? 0 : 1;
							
							// The field path text after ".", as substringAfterString returns it,
							// is uppercased and looked up as a column of the group's MetaEntity.
							String strFilteredColumnName = StringPatternUtil.substringAfterString(oColumn.toString(), ".").toUpperCase();
							String strFieldName = oMetaEntity.getFieldIDNameByColumn(strFilteredColumnName);
							// When no field matches that column, the ORDER BY key may be a select
							// alias; its mapped expression is cut after "." and uppercased the
							// same way, then looked up again.
							if( strFieldName==null ) {
								Select oSelect = oQueryString.getQuery().getSelect();
								if( oSelect!=null ) {
									if( oSelect.getAliasFields().containsKey(oColumn.toString()) ) {
										String strRealColumnName = oSelect.getAliasFields().get(oColumn.toString()).toString();
										strRealColumnName = StringPatternUtil.substringAfterString(strRealColumnName, ".");
										
										strFieldName = oMetaEntity.getFieldIDNameByColumn(strRealColumnName.toUpperCase());
									}
								}
							}

							// An unresolvable criterion, or a field the entity-info view does not
							// list and so holds no value for, is logged and skipped, not treated as
							// an error, so the remaining criteria still apply.
							MetaEntityInfo.FieldDescriptor oInfoFieldDesc = (strFieldName==null) ? null : oMetaQueryBean.m_oMetaEntityInfo.getField( strFieldName );
							if( oInfoFieldDesc==null ) {
								QueryCache.LOGGER.error(new StringBuffer()
									.append("[MetaQueryBean] [Comparator.compare] [")
									.append(oMetaQueryBean)
									.append("] [order-citeria : ").append(iLength).append("] [missing] [criterion")
									.append(i).append(":").append(oColumn)
									.append((strFieldName==null) ? "] [in select alias]" : "] [in entity-info]")
									.toString());
								continue;
							}
							// The info field ID is mapped to the entity's own descriptor, whose
							// data type picks the comparison below.
							MetaEntity.FieldDescriptor oFieldDesc = oMetaQueryBean.m_oMetaEntity.getField( oInfoFieldDesc.m_strFieldID );

							// Int, string and date fields are cast to Integer, String and Date
							// respectively. Any other type throws, the throw is caught below, and
							// the pair compares as equal.
							switch( oFieldDesc.m_iDataType ) {
								case MetaEntity.DATA_TYPE_INT: {
									// A null int value fails unboxing; the throw is caught below,
									// so the whole pair compares as 0 and later criteria are not
									// tried.
									int iValue1 = ((Integer)oInfo1.getField( oInfoFieldDesc.m_strFieldID )).intValue();
									int iValue2 = ((Integer)oInfo2.getField( oInfoFieldDesc.m_strFieldID )).intValue();
									if( iValue1 > iValue2 ) {
										return QueryString.COM_RET_TEMPLATE[iOrderType];
									} else if( iValue1 < iValue2 ) {
										return QueryString.COM_RET_TEMPLATE[iOrderType+1];
									}
									break;
								}
								case MetaEntity.DATA_TYPE_STRING: {
									String str1 = (String)oInfo1.getField( oInfoFieldDesc.m_strFieldID );
									String str2 = (String)oInfo2.getField( oInfoFieldDesc.m_strFieldID );
									// A null on either side decides nothing here, so the loop
									// moves on to the next criterion.
									if( str1==null || str2==null ) {
									} else {
										int iValue = str1.compareTo(str2);
										if( iValue > 0 ) {
											return QueryString.COM_RET_TEMPLATE[iOrderType];
										} else if( iValue < 0 ) {
											return QueryString.COM_RET_TEMPLATE[iOrderType+1];
										}
									}
									break;
								}
								case MetaEntity.DATA_TYPE_DATE: {
									Date oDate1 = (Date)oInfo1.getField( oInfoFieldDesc.m_strFieldID );
									Date oDate2 = (Date)oInfo2.getField( oInfoFieldDesc.m_strFieldID );
									// Either date null, or equal dates, fall through to the next
									// criterion.
									if( oDate1==null || oDate2==null ) {
									} else if( oDate1.after(oDate2) ) {
										return QueryString.COM_RET_TEMPLATE[iOrderType];
									} else if( oDate1.before(oDate2) ) {
										return QueryString.COM_RET_TEMPLATE[iOrderType+1];
									}
									break;
								}
								default: {
									throw new Exception( new StringBuffer().append("Unsupported data type : ").append(oFieldDesc.m_iDataType).append("!").toString() );
								}
							}

						}
					} catch(Throwable e) {
						// Any failure, such as a bad cast or an unsupported type, is printed and
						// logged, and the pair then compares as 0.
						e.printStackTrace();

						QueryCache.LOGGER.error(new StringBuffer()
							.append("[MetaQueryBean] [Comparator.compare] [")
							.append(oMetaQueryBean).append("] [order-citeria : ").append(iLength).append("] [] []")
							.toString(),
							e);
					}

					return 0;
				}

			};

		} catch(Throwable e) {
			QueryCache.LOGGER.error(new StringBuffer()
				.append("[MetaQueryBean] [getComparator] [")
				.append(oMetaEntityGroup).append("] [").append(oMetaQueryBean).append("] [] []")
				.toString(),
				e);
		}

		// Reached only when reading the ORDER BY throws; the caller then gets null instead of a
		// comparator.
		return null;

	}

	protected String m_strSQL;

}
