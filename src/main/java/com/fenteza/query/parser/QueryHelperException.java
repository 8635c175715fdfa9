/*
 * Checked exception declared by QueryHelper.Helper, carrying a message and optionally a cause.
 */
package com.fenteza.query.parser;

public class QueryHelperException extends Exception{
    public QueryHelperException(String msg){
        super(msg);
    }
    
	public QueryHelperException(String msg, Throwable e){
    	super(msg, e);
    }
}
