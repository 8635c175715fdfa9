/*
 * Decides whether one in-memory entity satisfies the WHERE clause of a parsed query by walking its
 * constraint tree as a visitor. The constructor takes the Where and Select from the QueryString's
 * Query, and getResult starts at the root constraint, with AND, OR and NOT recursing into child
 * constraints through visit(this). Each leaf comparison resolves the left operand's field name
 * through the select's alias map and keeps only the part after the last dot. It then looks up that
 * column's descriptor and getter in the MetaEntity, reads the value from the entity by reflection
 * and tests it against the right operand by column data type. For ordered comparisons, compare
 * turns the sign of a compareTo result into a yes or no for the operator code.
 */
package com.fenteza.query;

import com.fenteza.query.parser.Constraint;
import com.fenteza.query.parser.DateFormat;
import com.fenteza.query.parser.FieldPath;
import com.fenteza.query.parser.Query;
import com.fenteza.query.parser.QueryWhereVisitor;
import com.fenteza.query.parser.Select;
import com.fenteza.query.parser.Where;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

public class QueryWhereVisitorImpl implements QueryWhereVisitor {

    // 实体对象
    private Entity m_oEntity = null;

    // JPQL字符串
    private QueryString m_oQueryString = null;

    // 实体元对象
    private MetaEntity m_oMetaEntity = null;
    
    // JPQL查询对象 
    private Where m_oWhere = null;
    
    // JPQL查询对象
    private Select m_oSelect = null;
    
    // 比较值

    public static final int COMPARE_ET = 0;
    /**
     * Operator codes passed as iOperator to visitWhere and compare; compare can return true only
     * for ET, NE, GT, GE, LT and LE, so the codes from 6 upward always give false there.
     */
    public static final int COMPARE_NE = 1;
    public static final int COMPARE_GT = 2;
    public static final int COMPARE_GE = 3;
    public static final int COMPARE_LT = 4;
    public static final int COMPARE_LE = 5;
    public static final int COMPARE_NOT = 6;
    public static final int COMPARE_LIKE = 7;
    public static final int COMPARE_NOT_LIKE = 8;
    public static final int COMPARE_IN = 9;
    public static final int COMPARE_NOT_IN = 10;
    

    /**
     * Holds the outcome of the most recent getResult call; it starts false.
     */
    private boolean m_bResult = false;

    /**
     * Leaves every field null, so getResult sees no where clause and returns true without reading
     * any entity.
     */
    public QueryWhereVisitorImpl() {

    }

    public QueryWhereVisitorImpl(Entity oEntity, MetaEntity oMetaEntity, QueryString oQueryString) {
        m_oEntity = oEntity;
        m_oMetaEntity = oMetaEntity;
        m_oQueryString = oQueryString;
        
        // oQueryString must carry a parsed Query here; a null Where from it later means the entity
        // is not filtered.
        Query oQuery = oQueryString.getQuery();
        m_oWhere = oQuery.getWhere();
        
        // The select is consulted in every leaf comparison to turn an alias into the field
        // expression it stands for.
        m_oSelect = oQuery.getSelect();
    }
   

    /**
     * Evaluates the root constraint against the stored entity; the value returned is whichever
     * assignment to m_bResult ran last.
     */
    public boolean getResult() {
        if (m_oWhere != null) { //有查询条件
	    	Constraint oConstraint = m_oWhere.getConstraint();
	    	if(oConstraint.isAnd()){
                m_bResult = visitWhereAnd(oConstraint,oConstraint.getLeftOperand(), oConstraint.getRightOperand());
	    	}
	    	if(oConstraint.isOr()){                
                m_bResult = visitWhereOr(oConstraint,oConstraint.getLeftOperand(), oConstraint.getRightOperand());
	    	} else {	    	
	            // Constraints that are not OR are evaluated by visiting them with this object,
	            // which leads into one of the visitWhere methods below.
	            m_bResult = oConstraint.visit(this);
	    	}
        } else {//无查询条件
            // With no where clause every entity matches.
            m_bResult = true;
        }
        return m_bResult;
    }

	/**
	 * Only records the given where clause and returns false; it evaluates nothing.
	 */
	public boolean visitWhere(Where where) {		
		m_oWhere = where;
		return false;
	}
	/**
	 * The six comparison visitors differ only in the operator code they hand to the shared
	 * visitWhere.
	 */
	public boolean visitWhereEqual(Constraint constraint, Object op1, Object op2) {
		return visitWhere(constraint, op1, op2, COMPARE_ET);
	}
	public boolean visitWhereNotEqual(Constraint constraint, Object op1, Object op2) {
		return visitWhere(constraint, op1, op2, COMPARE_NE);
	}

	public boolean visitWhereGreater(Constraint constraint, Object op1, Object op2) {
		return visitWhere(constraint, op1, op2, COMPARE_GT);
	}
	public boolean visitWhereSmaller(Constraint constraint, Object op1, Object op2) {
		return visitWhere(constraint, op1, op2, COMPARE_LT);
	}

	public boolean visitWhereGreaterOrEqual(Constraint constraint, Object op1, Object op2) {
		return visitWhere(constraint, op1, op2, COMPARE_GE);
	}
	public boolean visitWhereSmallerOrEqual(Constraint constraint, Object op1, Object op2) {
		return visitWhere(constraint, op1, op2, COMPARE_LE);
	}

	public boolean visitWhereLike(Constraint constraint, Object op1, Object op2) {
        boolean bRet = false;
        // Only a field on the left side is supported; a literal on the left is logged and gives
        // false.
        if(op1 instanceof FieldPath) {
            String strField1 = ((FieldPath) op1).getField();
            // If the select declared an alias, its mapped expression replaces the name, so an
            // alias "n" mapped to "e.name" becomes "e.name".
            if(m_oSelect.getAliasFields().containsKey(strField1)){
            	strField1 = m_oSelect.getAliasFields().get(strField1).toString();            	
        	}
        	if(strField1 == null){
        		return false;
        	}
        	// Keeps what follows the last dot: "e.name" gives "name", "a.b.c" gives "c", and a
        	// name with no dot stays unchanged.
        	strField1 = StringPatternUtil.substringAfterString(strField1, ".");
            MetaEntity.FieldDescriptor oFd = m_oMetaEntity.getFieldDescriptorByColumn(strField1);
            Method oMethod = m_oMetaEntity.getGetterByColumn(strField1);
            Object oValue = null;
            try {
                // The getter is invoked with OBJECT_TEMPLATE as its argument; if the call fails
                // the error is printed and the value stays null.
                oValue = oMethod.invoke(m_oEntity, MetaEntity.OBJECT_TEMPLATE);
            } catch (Exception ee) {
            	ee.printStackTrace();
            }        	
            String strField2 = op2.toString();
            // Only string columns take part in LIKE; any other type yields false.
            switch(oFd.m_iDataType) {
            case MetaEntity.DATA_TYPE_STRING:
            	bRet = StringPatternUtil.isMatch((String)oValue, strField2);
                break;
            default:
            	break;
            }  
        }else{
        	// The log line records both operand classes; the method still returns false.
        	QueryCache.LOGGER.info(new StringBuffer().append("op1 and op2 not FieldPath !!")
        			.append("[op1:").append(op1.getClass()).append("]")
        			.append("[op2:").append(op2.getClass()).append("]").toString());
            
        }
        return bRet;
    }


	public boolean visitWhereNotLike(Constraint constraint, Object op1, Object op2) {
		 boolean bRet = false;
	        if(op1 instanceof FieldPath) {
	            String strField1 = ((FieldPath) op1).getField();
	            if(m_oSelect.getAliasFields().containsKey(strField1)){
	            	strField1 = m_oSelect.getAliasFields().get(strField1).toString();
	            				
	        	}
	        	if(strField1 == null){
	        		return false;
	        	}
	        	strField1 = StringPatternUtil.substringAfterString(strField1, ".");
	            MetaEntity.FieldDescriptor oFd = m_oMetaEntity.getFieldDescriptorByColumn(strField1);
	            Method oMethod = m_oMetaEntity.getGetterByColumn(strField1);
	            Object oValue = null;
	            try {
	                oValue = oMethod.invoke(m_oEntity, MetaEntity.OBJECT_TEMPLATE);
	            } catch (Exception ee) {
	            	ee.printStackTrace();
	            }        	
	            String strField2 = op2.toString();
	            // A null value makes isMatch return false, so NOT LIKE on a null string column
	            // gives true, while any non-string column gives false just as LIKE does.
	            switch(oFd.m_iDataType) {
	            case MetaEntity.DATA_TYPE_STRING:
	            	bRet = !(StringPatternUtil.isMatch((String)oValue, strField2));
	                break;
	            default:
	            	break;
	            }
	        } else {
	        	QueryCache.LOGGER.info(new StringBuffer().append("op1 and op2 not FieldPath !!")
	        			.append("[op1:").append(op1.getClass()).append("]")
	        			.append("[op2:").append(op2.getClass()).append("]").toString());
	            
	        }
	        return bRet;
	}

	public boolean visitWhereIn(Constraint constraint, Object op1, Object op2) {
		 boolean bRet = false;
	        if(op1 instanceof FieldPath) {
	            String strField1 = ((FieldPath) op1).getField();
	            if(m_oSelect.getAliasFields().containsKey(strField1)){
	            	strField1 = m_oSelect.getAliasFields().get(strField1).toString();	            				
	        	}
	        	if(strField1 == null){
	        		return false;
	        	}
	        	strField1 = StringPatternUtil.substringAfterString(strField1, ".");
	            MetaEntity.FieldDescriptor oFd = m_oMetaEntity.getFieldDescriptorByColumn(strField1);
	            Method oMethod = m_oMetaEntity.getGetterByColumn(strField1);
	            Object oValue = null;
	            try {
	                oValue = oMethod.invoke(m_oEntity, MetaEntity.OBJECT_TEMPLATE);
	            } catch (Exception ee) {
	            	ee.printStackTrace();
	            }        	
	            // IN holds when the value equals an element of the list: value "ab" is not IN
	            // ("abc", "d").
	            switch(oFd.m_iDataType) {
	            case MetaEntity.DATA_TYPE_STRING:
	            	// op2 may be a collection of values or a single value; inList handles both.
	            	bRet = inList(op2, oValue);
	                break;
	            default:
	            	break;
	            }
	        } else {
	        	QueryCache.LOGGER.info(new StringBuffer().append("op1 and op2 not FieldPath !!")
	        			.append("[op1:").append(op1.getClass()).append("]")
	        			.append("[op2:").append(op2.getClass()).append("]").toString());
	            
	        }	        
	        return bRet;
	}

	public boolean visitWhereNotIn(Constraint constraint, Object op1, Object op2) {
		 boolean bRet = false;
	        if(op1 instanceof FieldPath) {
	            String strField1 = ((FieldPath) op1).getField();
	            if(m_oSelect.getAliasFields().containsKey(strField1)){
	            	strField1 = m_oSelect.getAliasFields().get(strField1).toString();	            				
	        	}
	        	if(strField1 == null){
	        		return false;
	        	}
	        	strField1 = StringPatternUtil.substringAfterString(strField1, ".");
	            MetaEntity.FieldDescriptor oFd = m_oMetaEntity.getFieldDescriptorByColumn(strField1);
	            Method oMethod = m_oMetaEntity.getGetterByColumn(strField1);
	            Object oValue = null;
	            try {
	                oValue = oMethod.invoke(m_oEntity, MetaEntity.OBJECT_TEMPLATE);
	            } catch (Exception ee) {
	            	ee.printStackTrace();
	            }        	
	            // As with IN, a non-string column leaves the result false.
	            switch(oFd.m_iDataType) {
	            case MetaEntity.DATA_TYPE_STRING:
	            	// Mirror of IN: true only when the value equals no element of the list.
	            	bRet = !inList(op2, oValue);
	                break;
	            default:
	            	break;
	            }
	        } else {
	        	QueryCache.LOGGER.info(new StringBuffer().append("op1 and op2 not FieldPath !!")
	        			.append("[op1:").append(op1.getClass()).append("]")
	        			.append("[op2:").append(op2.getClass()).append("]").toString());
	            
	        }	        
	        return bRet;
	}

	/**
	 * Whether the value equals an element of the IN list, or the single value standing for it.
	 */
	private static boolean inList(Object op2, Object oValue) {
		// For a list ("a", "b") and value "a", contains gives true; for a single op2 of "a",
		// op2.equals compares it with the value directly.
		return op2 instanceof Collection ? ((Collection)op2).contains(oValue) : op2.equals(oValue);
	}

	/**
	 * Stops at the first false child; an operand that is not a Constraint leaves its result false,
	 * so the whole AND is false.
	 */
	public boolean visitWhereAnd(Constraint constraint, Object op1, Object op2) {
		boolean result1 = false;
        boolean result2 = false;
        if (op1 instanceof Constraint) {
            result1 = ((Constraint) op1).visit(this);
            if (!result1) {
                return false;
            }
        }
        if (op2 instanceof Constraint) {
            result2 = ((Constraint) op2).visit(this);
            if (!result2) {
                return false;
            }
        }
        return (result1 && result2);		
	}
	/**
	 * Stops at the first true child; an operand that is not a Constraint counts as false.
	 */
	public boolean visitWhereOr(Constraint constraint, Object op1, Object op2) {
		boolean result1 = false;
        boolean result2 = false;
        if (op1 instanceof Constraint) {
            result1 = ((Constraint) op1).visit(this);
            if (result1) {
                return true;
            }
        }
        if (op2 instanceof Constraint) {
            result2 = ((Constraint) op2).visit(this);
            if (result2) {
                return true;
            }
        }
        return (result1 || result2);		
	}
	/**
	 * Returns the inverse of the inner constraint's result; a non-Constraint operand gives false.
	 */
	public boolean visitWhereNot(Constraint constraint, Object op2) {
        boolean bRet = false;
        if (op2 instanceof Constraint) {
            // The inner constraint is always evaluated in full before its result is inverted.
            bRet = ((Constraint) op2).visit(this);
            return !bRet;
        }
		return false;
	}

	/**
	 * Shared evaluator for the six ordered comparisons; it resolves and reads the column like the
	 * LIKE and IN visitors, then branches on the column's data type.
	 */
	public boolean visitWhere(Constraint constraint, Object op1, Object op2, int iOperator) {

        boolean bRet = false;
        if(op1 instanceof FieldPath) {
            String strField1 = ((FieldPath) op1).getField();
            if(m_oSelect.getAliasFields().containsKey(strField1)){
            	strField1 = m_oSelect.getAliasFields().get(strField1).toString();            				
        	}
        	if(strField1 == null){
        		return false;
        	}
        	strField1 = StringPatternUtil.substringAfterString(strField1, ".");
            MetaEntity.FieldDescriptor oFd = m_oMetaEntity.getFieldDescriptorByColumn(strField1);
            Method oMethod = m_oMetaEntity.getGetterByColumn(strField1);
            Object oValue = null;
            try {
                oValue = oMethod.invoke(m_oEntity, MetaEntity.OBJECT_TEMPLATE);
            } catch (Exception ee) {
            	ee.printStackTrace();
            }        	
            String strField2 = op2.toString();  
            // Every comparison prints the right operand and the entity's value to standard output.
            System.out.println(new StringBuffer().append("strField2 :")
            		.append(strField2).append(":oValue :").append(oValue).append(":").toString());
            switch(oFd.m_iDataType) {
            case MetaEntity.DATA_TYPE_INT:
            	/**
            	 * 处理哪些通过程序生成年月日等数据
            	 * 指定的value：16.20120710,该值是以****.日期的格式，取的为.前的数据，
            	 * 下面就是把该数据单独取了出来。
            	 */
            	int iConValue = 0;
            	try{
            		// Only the part before the first dot is parsed: "16.20120710" gives 16 and
            		// "42" gives 42; text that cannot be parsed leaves iConValue at 0, so the
            		// column is compared with 0.
            		int sub = strField2.indexOf(".");
            		String s = sub<0?strField2:strField2.substring(0, sub);
            		iConValue = Integer.parseInt(s);
            	}catch (Exception ee) {       
            		//strField2不能转化成数字时，iConValue保持为0
            		bRet = false;
            	}
                Integer iIntgConValue = new Integer(iConValue);
                // Needs the getter to return a non-null Integer; Integer.compareTo yields a
                // negative, zero or positive result that compare then interprets.
                int iCompare = ((Integer) oValue).compareTo(iIntgConValue);
                bRet = compare(iOperator, iCompare);
                break;
            case MetaEntity.DATA_TYPE_STRING:
                // The comparison ignores case: "Apple" against "apple" gives 0, so equality holds,
                // and "b" against "a" is positive, so greater-than holds.
                iCompare = ((String) oValue).compareToIgnoreCase(strField2);
                bRet = compare(iOperator, iCompare);
                break;
            case MetaEntity.DATA_TYPE_DATE:
                // When op2 is not a DateFormat there is no break here, so control falls into the
                // default case and the result is false.
                if (op2 instanceof DateFormat) {
                    Date oDate = ((DateFormat) op2).getDate();
                    iCompare = ((Date) oValue).compareTo(oDate);
                    bRet = compare(iOperator, iCompare);
                    break;
                }
            default:
                bRet = false;
                break;
            }

        } else {//op1/op2 两边都值，字段与字段的比较不支持
        	QueryCache.LOGGER.info(new StringBuffer().append("op1 and op2 not FieldPath !!")
        			.append("[op1:").append(op1.getClass()).append("]")
        			.append("[op2:").append(op2.getClass()).append("]").toString());
        }
        return bRet;
    }

    /**
     * Maps the sign of a compareTo result onto the operator: GE with 0 gives true, LT with 1 gives
     * false, and any other operator code gives false.
     */
    public static boolean compare(int iOperator, int iCompare) {
        boolean bRet = false;
        switch (iOperator) {
            case COMPARE_ET:
                if (iCompare == 0) {
                    bRet = true;
                }
                break;
            case COMPARE_NE:
                if (iCompare != 0) {
                    bRet = true;
                }
                break;
            case COMPARE_GT:
                if (iCompare > 0) {
                    bRet = true;
                }
                break;
            case COMPARE_GE:
                if (iCompare >= 0) {
                    bRet = true;
                }
                break;
            case COMPARE_LT:
                if (iCompare < 0) {
                    bRet = true;
                }
                break;
            case COMPARE_LE:
                if (iCompare <= 0) {
                    bRet = true;
                }
                break;                
            default:
                break;
        }
        return bRet;
    }
    
}
