/*
 * Base for running a query: it holds a Query, set directly or parsed from text with QueryParser,
 * plus a list of positional arguments, and subclasses implement Helper to produce the result
 * collection. The addArg overloads box primitives into the list in call order and return this so
 * calls can be chained.
 */
package com.fenteza.query.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class QueryHelper{
    protected Query query = null;
    protected List args = new ArrayList();
    
    public QueryHelper(){
        
    }
    
    public void setQuery(Query q){
        query = q;
    }

    /**
     * An IOException from parsing propagates before the assignment, leaving the previous query in
     * place.
     */
    public void setQuery(String q) throws IOException{
        QueryParser qp = new QueryParser();
        qp.setQueryString( q );
        setQuery(qp.parse());
    }
    
    /**
     * Keeps the caller's list itself, so later addArg or clearArgs calls change that same list.
     */
    public void setArgs(List args){
        this.args = args;
    }
    
    protected Query getQuery(){
        return query;
    }
    
    public void clearArgs(){
        this.args.clear();
    }

    public Collection getArgs(){
        return this.args;
    }
    
    public QueryHelper addArg(Object o){
        args.add(o);
        return this;
    }
    
	public QueryHelper addArg(int o){
    	args.add(new Integer(o));
        return this;
    }
    
	public QueryHelper addArg(byte o){
    	args.add(new Byte(o));
        return this;
    }
    
	public QueryHelper addArg(float o){
    	args.add(new Float(o));
        return this;
    }
    
	public QueryHelper addArg(double o){
    	args.add(new Double(o));
        return this;
    }
    
	public QueryHelper addArg(long o){
    	args.add(new Long(o));
        return this;
    }
    
	public QueryHelper addArg(boolean o){
    	args.add(new Boolean(o));
        return this;
    }
    
	public QueryHelper addArg(char o){
    	args.add(new Character(o));
        return this;
    }
    
	public QueryHelper addArg(short o){
    	args.add(new Short(o));
        return this;
    }
    
    abstract public Collection Helper() throws QueryHelperException;
}
