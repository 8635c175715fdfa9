/*
 * Single callback that receives a whole parsed Query.
 */
package com.fenteza.query.parser;

public interface QueryVisitor
{
	public void visitQuery(Query query);
}
