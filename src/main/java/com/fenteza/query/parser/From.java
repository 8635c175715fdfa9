/*
 * Keeps the sources of a query, each with an optional alias, in two maps that addSource fills
 * together: name to alias, with null for no alias, and alias to name. Dotted field paths are
 * resolved against them: startsWithSourceOrAlias finds a leading source or alias followed by a
 * dot, and getSource and getField split the path at that point. toString renders a sorted,
 * uppercase FROM clause.
 */
package com.fenteza.query.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class From
{
    HashMap sources = new HashMap();

    HashMap aliases = new HashMap();

    /**
     * A repeated name or alias is rejected before either map changes, so the two maps stay in
     * step.
     */
    void addSource(String name, String alias)
    {
    	if (sources.containsKey(name))
    		throw new IllegalArgumentException("Source allready exists");
    
    	if (alias!=null && aliases.containsKey(alias))
			throw new IllegalArgumentException("Alias allready exists");
		
        sources.put(name, alias);
        
        if (alias!=null) 
        	aliases.put(alias, name);
    }

    public Collection getSources()
    {
        return sources.keySet();
    }

    /**
     * Returns the argument itself when it is a source name, the source behind it when it is an
     * alias, and null otherwise.
     */
    public String getSource(String alias)
    {
        if (isSource(alias))
            return alias;
        else
            return (String) aliases.get(alias);
    }

    public boolean isSource(String name)
    {
        return sources.containsKey(name);
    }

    public boolean isAliasOrSource(String alias)
    {
        return isSource(alias) || aliases.containsKey(alias);
    }
    
    /**
     * Returns the prefix length, or -1 when nothing matches; sources are tried before aliases,
     * each in HashMap order. Example: with source person aliased p, "p.name" matches alias p with
     * a dot at index 1 and returns 1.
     */
    public int startsWithSourceOrAlias(String exp){
        if (exp==null) return -1;
        
        Iterator i = sources.keySet().iterator();
        String name;
        
        // try sources
        while (i.hasNext()) {
            name = (String)i.next();
            // The dot check keeps source p from matching "pe.x".
            if (exp.startsWith(name) && exp.length()>name.length() && exp.charAt(name.length())=='.')
                return name.length();
        }

        i = aliases.keySet().iterator();
        // try aliases
        while (i.hasNext()) {
            name = (String)i.next();
            if (exp.startsWith(name) && exp.length()>name.length() && exp.charAt(name.length())=='.')
                return name.length();
        }
        
        return -1;
    }
    
    /**
     * Gives the empty string, not null, when no prefix matches; for "p.name" it takes p and maps
     * it to person.
     */
    public String getSource(FieldPath field){
    	String result = "";
    	
        int pos = startsWithSourceOrAlias( field.getField());
        if (pos != -1){
            result = field.getField().substring(0,pos);
            result = getSource(result);
        }

        return result;
    }
    
    /**
     * "p.name" gives "name"; a path without a known prefix comes back whole.
     */
    public String getField(FieldPath field){
		String result = field.getField();
		
		int pos = startsWithSourceOrAlias( result);
        if (pos != -1){
            result = field.getField().substring(pos+1);
        }
        
        return result;
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer("FROM");
        ArrayList oNames = new ArrayList();
        
        Iterator i = sources.keySet().iterator();
        Object name;
        Object alias;
        while (i.hasNext())
        {
            name = i.next();
            alias = sources.get(name);
            if (alias!=null)
                oNames.add(new StringBuffer().append(" ").append(name).append(" AS ").append(alias).toString());
            else
                oNames.add(new StringBuffer().append(" ").append(name).toString());
        }
        String[] strNames = (String[])oNames.toArray(new String[0]);
        Arrays.sort(strNames);
        if (strNames!=null){
	        for (int index=0 ; index<strNames.length; index++)
	            result.append(new StringBuffer().append(strNames[index]).append(",").toString());
        }
        String strRet = result.toString();
        // Strips the comma after the last entry; with no sources the result is just FROM.
        int iPos = strRet.lastIndexOf(",");
        if (iPos!=-1)
            strRet = strRet.substring(0,strRet.lastIndexOf(","));
        return strRet.toUpperCase();
    }
    
    /**
     * visitFrom comes first, then one visitFromSource per source in HashMap order, with a null
     * alias where none was given.
     */
    public void visit(QueryFromVisitor visitor){
    	visitor.visitFrom(this);
    	
        Iterator i = sources.keySet().iterator();
        Object source;
        Object alias;
        while (i.hasNext())
        {
        	source = i.next();
            alias = sources.get(source);
            
            visitor.visitFromSource(this, (String) source, (String) alias);
        }
    }
}
