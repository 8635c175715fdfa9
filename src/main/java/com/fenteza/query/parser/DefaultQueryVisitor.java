/*
 * Gives an empty body to every callback of the five query visitor interfaces, so a subclass
 * overrides only the callbacks it needs and inherits a no-op for the rest; every boolean where
 * callback returns false.
 */
package com.fenteza.query.parser;

/**
 * Because it implements all five interfaces, every instanceof check in Query.visit passes, so each
 * non-null part of a query (from, select, where, order by) is walked when an instance or subclass
 * is passed in.
 */
public class DefaultQueryVisitor implements QueryVisitor, QuerySelectVisitor, QueryFromVisitor, QueryWhereVisitor, QueryOrderByVisitor {

    public void visitQuery(Query query) {
    }

    public void visitSelect(Select select) {
    }

    /**
     * first and last are received as given; nothing here checks their range or order.
     */
    public void visitSelectLimit(Select select, int first, int last) {
    }

    public void visitSelectCount(Select select) {
    }

    public void visitSelectDistinct(Select select) {
    }

    public void visitSelectMax(Select select) {
    }

    public void visitSelectMin(Select select) {
    }
    
    public void visitSelectSum(Select select) {
    }
    
    public void visitSelectAvg(Select select) {
    }
    
	public void visitSelectField(Select select, FieldPath field, String alias) {
		
	}
	
	public void visitFrom(From from) {
		
	}
	
	public void visitFromSource(From from, String field, String alias) {
		
	}

	/**
	 * A subclass that overrides only some where callbacks gets false from the others.
	 */
	public boolean visitWhere(Where where) {
		return false;
	}

	public boolean visitWhereEqual(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereNotEqual(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereGreater(Constraint constraint, Object op1, Object op2) {
		return false;
	}
	
	public boolean visitWhereSmaller(Constraint constraint, Object op1, Object op2) {
		return false;
	}
	
	public boolean visitWhereGreaterOrEqual(Constraint constraint, Object op1, Object op2) {
		return false;
	}
	
	public boolean visitWhereSmallerOrEqual(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereLike(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereNotLike(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereIn(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereNotIn(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereAnd(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereOr(Constraint constraint, Object op1, Object op2) {
		return false;
	}

	public boolean visitWhereNot(Constraint constraint, Object op2) {
		return false;
	}
	
	public void visitOrderBy(OrderBy orderBy) {
		
	}
	
	/**
	 * asc is the value OrderBy.isAscending gives for this field.
	 */
	public void visitOrderByField(OrderBy orderBy, FieldPath field, boolean asc) {
		
	}

}
