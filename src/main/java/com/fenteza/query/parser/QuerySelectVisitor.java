/*
 * Callbacks for walking a Select: the whole select, its limit, its distinct flag, each aggregate
 * function, and each field with its alias.
 */
package com.fenteza.query.parser;

public interface QuerySelectVisitor
{
	public void visitSelect(Select select);
	public void visitSelectLimit(Select select, int first, int last);
	public void visitSelectDistinct(Select select);
	public void visitSelectCount(Select select);
	public void visitSelectMax(Select select);
	public void visitSelectMin(Select select);
	public void visitSelectSum(Select select);
	public void visitSelectAvg(Select select);
	public void visitSelectField(Select select, FieldPath field, String alias);
}
