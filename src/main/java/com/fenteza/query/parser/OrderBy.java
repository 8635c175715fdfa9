/*
 * Records sort fields in the order added, each with a direction, renders them as text and replays
 * them to a QueryOrderByVisitor. Example: adding a ascending, then b descending, gives "Order by a
 * ASC, b DESC".
 */
package com.fenteza.query.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class OrderBy {
    protected static final Boolean  ASC     = Boolean.TRUE;
    protected static final Boolean  DESC    = Boolean.FALSE;
    
    protected List                  fields	= new LinkedList();
    /**
     * Keyed by FieldPath, whose equality is by path text, so a path added twice appears twice in
     * fields but both entries use the last direction given.
     */
    protected HashMap               orders   = new HashMap();
    
    public void addField(FieldPath field, boolean asc){
        fields.add(field);
        orders.put(field, (asc)?ASC:DESC);
    }
    
    public List getFields(){
        return fields;
    }
    
    public boolean isAscending(FieldPath field){
        // A field never added gives a null lookup and so counts as descending.
        return ASC.equals((Boolean)orders.get(field));
    }
    
    public String toString(){
        StringBuffer result = new StringBuffer("Order by ");
        Iterator i = getFields().iterator();
        
        FieldPath field;
        while (i.hasNext()) {
            field = (FieldPath)i.next();
            result.append(field.toString());
            if (isAscending(field))
                result.append(" ASC");
            else
                result.append(" DESC");
            
            if (i.hasNext()) 
                result.append(", ");
        }
        
        return result.toString();
    }
    
    public void visit(QueryOrderByVisitor visitor){
        visitor.visitOrderBy(this);
        
        Iterator i = getFields().iterator();
        FieldPath field;
        while (i.hasNext()) {
            field = (FieldPath)i.next();
            visitor.visitOrderByField(this, field, isAscending(field));
        }
    }
}
