/*
 * Declares one callback for each Constraint operator, each handed the node and its operands, plus
 * visitWhere for a whole Where. The implementation decides what each returned boolean means.
 */
package com.fenteza.query.parser;

/**
 * Callbacks for the WHERE tree; Constraint.visit hands each node to the method for its operator
 * and returns its answer.
 */
public interface QueryWhereVisitor {

	/**
	 * Entry point for a whole Where; Constraint.visit never calls it.
	 */
	public boolean visitWhere(Where where);

	public boolean visitWhereEqual(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereNotEqual(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereGreater(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereSmaller(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereGreaterOrEqual(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereSmallerOrEqual(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereLike(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereNotLike(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereIn(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereNotIn(Constraint constraint, Object op1, Object op2);

	/**
	 * For and and or, op1 and op2 are the child Constraints. An implementation descends only by
	 * calling visit on them itself.
	 */
	public boolean visitWhereAnd(Constraint constraint, Object op1, Object op2);

	public boolean visitWhereOr(Constraint constraint, Object op1, Object op2);

	/**
	 * not passes only its right operand; the left operand is never handed over.
	 */
	public boolean visitWhereNot(Constraint constraint, Object op2);
}
