package com.fenteza.query.parser;

import java.util.Collection;
import java.util.Iterator;

/**
 * One node of the WHERE tree: a comparison of two operands, or "and", "or" over two constraints,
 * or "not" over its right operand.
 */
public class Constraint {

	protected String operator;
	protected Object leftOperand;
	protected Object rightOperand;

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	public void setLeftOperand(Object leftOperand) {
		this.leftOperand = leftOperand;
	}

	public Object getLeftOperand() {
		return leftOperand;
	}

	public void setRightOperand(Object rightOperand) {
		this.rightOperand = rightOperand;
	}

	public Object getRightOperand() {
		return rightOperand;
	}

	public boolean isAnd() {
		return "and".equals(operator);
	}

	public boolean isOr() {
		return "or".equals(operator);
	}

	/**
	 * Hands this node to the visitor's method for its operator and returns its answer; the
	 * visitor walks the operands itself.
	 */
	public boolean visit(QueryWhereVisitor visitor) {
		// Operators match by exact lower-case text, so "AND" or "Like" reach the exception.
		if("=".equals(operator)) return visitor.visitWhereEqual(this, leftOperand, rightOperand);
		if("!=".equals(operator)) return visitor.visitWhereNotEqual(this, leftOperand, rightOperand);
		if(">".equals(operator)) return visitor.visitWhereGreater(this, leftOperand, rightOperand);
		if("<".equals(operator)) return visitor.visitWhereSmaller(this, leftOperand, rightOperand);
		if(">=".equals(operator)) return visitor.visitWhereGreaterOrEqual(this, leftOperand, rightOperand);
		if("<=".equals(operator)) return visitor.visitWhereSmallerOrEqual(this, leftOperand, rightOperand);
		if("like".equals(operator)) return visitor.visitWhereLike(this, leftOperand, rightOperand);
		if("not like".equals(operator)) return visitor.visitWhereNotLike(this, leftOperand, rightOperand);
		if("in".equals(operator)) return visitor.visitWhereIn(this, leftOperand, rightOperand);
		if("not in".equals(operator)) return visitor.visitWhereNotIn(this, leftOperand, rightOperand);
		if(isAnd()) return visitor.visitWhereAnd(this, leftOperand, rightOperand);
		if(isOr()) return visitor.visitWhereOr(this, leftOperand, rightOperand);
		// "not" passes only the right operand. The left one is not used.
		if("not".equals(operator)) return visitor.visitWhereNot(this, rightOperand);
		// Reached for an unknown operator and for a null one.
		throw new IllegalStateException("unknown operator " + operator);
	}

	/**
	 * The node as SQL; "and" and "or" nodes are bracketed so the text keeps the tree's meaning.
	 */
	public String toString() {
		if(isAnd() || isOr()) {
			return "(" + toSQL(leftOperand) + " " + operator.toUpperCase() + " " + toSQL(rightOperand) + ")";
		} else if("not".equals(operator)) {
			return "NOT (" + toSQL(rightOperand) + ")";
		}
		// Comparisons are not bracketed. Only the "and", "or" and "not" nodes around them are.
		return toSQL(leftOperand) + " " + operator.toUpperCase() + " " + toSQL(rightOperand);
	}

	protected static String toSQL(Object operand) {
		if(operand == null) {
			return "NULL";
		} else if(operand instanceof String) {
			// Single quotes are doubled: it's becomes 'it''s'.
			return "'" + ((String)operand).replace("'", "''") + "'";
		} else if(operand instanceof Collection) {
			// A Collection renders as a bracketed list for "in" and "not in". Example: [1, "a"]
			// gives (1, 'a').
			StringBuffer sb = new StringBuffer("(");
			for(Iterator it = ((Collection)operand).iterator(); it.hasNext();) {
				sb.append(toSQL(it.next()));
				if(it.hasNext()) sb.append(", ");
			}
			return sb.append(")").toString();
		}
		// FieldPath, numbers, QMark, Boolean, DateFormat and Constraint render themselves
		return operand.toString();
	}
}
