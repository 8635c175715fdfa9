/*
 * Implements every callback of the five query visitor interfaces by throwing
 * UnsupportedOperationException, so a subclass that does not override a callback fails as soon as
 * that callback is called instead of silently skipping the node. Query.visit always calls
 * visitQuery first, then walks from, select, where and order by for whichever parts are non-null;
 * because this class implements all five interfaces, every such part is walked.
 */
package com.fenteza.query.parser;

/**
 * A subclass must override visitQuery at least, because Query.visit calls it before anything else
 * and the inherited version throws before any part is reached.
 */
public class DefaultQueryVisitorUnsupportedOperation implements QueryVisitor, QuerySelectVisitor, QueryFromVisitor, QueryWhereVisitor, QueryOrderByVisitor {

    public void visitQuery(Query query) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void visitSelect(Select select) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void visitSelectLimit(Select select, int first, int last) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void visitSelectCount(Select select) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void visitSelectDistinct(Select select) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void visitSelectMax(Select select) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void visitSelectMin(Select select) {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    public void visitSelectSum(Select select) {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    public void visitSelectAvg(Select select) {
        throw new UnsupportedOperationException("Not implemented");
    }
    
	public void visitSelectField(Select select, FieldPath field, String alias) {
        throw new UnsupportedOperationException("Not implemented");		
	}
	
	/**
	 * From.visit calls visitFrom before any visitFromSource, so overriding only visitFromSource
	 * still throws here; a subclass that handles sources needs both.
	 */
	public void visitFrom(From from) {
        throw new UnsupportedOperationException("Not implemented");		
	}
	
	public void visitFromSource(From from, String field, String alias) {
        throw new UnsupportedOperationException("Not implemented");		
	}

	/**
	 * A subclass that handles where clauses needs visitWhere plus a callback for each operator the
	 * query uses, since any operator callback left as inherited throws if called.
	 */
	public boolean visitWhere(Where where) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereEqual(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereNotEqual(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereGreater(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}
	
	public boolean visitWhereSmaller(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}
	
	public boolean visitWhereGreaterOrEqual(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}
	
	public boolean visitWhereSmallerOrEqual(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereLike(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereNotLike(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereIn(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereNotIn(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereAnd(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	public boolean visitWhereOr(Constraint constraint, Object op1, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * visitWhereNot takes a single operand, unlike the two-operand callbacks around it.
	 */
	public boolean visitWhereNot(Constraint constraint, Object op2) {
        throw new UnsupportedOperationException("Not implemented");
	}
	
	/**
	 * OrderBy.visit calls visitOrderBy once and then visitOrderByField for each field, so both
	 * need overriding whenever the query has an order by.
	 */
	public void visitOrderBy(OrderBy orderBy) {
        throw new UnsupportedOperationException("Not implemented");		
	}
	
	public void visitOrderByField(OrderBy orderBy, FieldPath field, boolean asc) {
        throw new UnsupportedOperationException("Not implemented");		
	}

}
