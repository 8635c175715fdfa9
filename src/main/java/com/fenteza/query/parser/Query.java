/*
 * Holds the four optional clauses of a parsed query, rebuilds their text and drives a visitor
 * through them. toString joins the parts with single spaces; select and from are appended
 * directly, so a null one prints as null, while a null where or order by prints as nothing.
 */
package com.fenteza.query.parser;

public class Query {
    protected Select select = null;
    protected From from = null;
    protected Where where = null;
    protected OrderBy orderBy = null;
    
    public Query(){
    
    }

    public void setSelect(Select select) {
        this.select = select;
    }

    public void setFrom(From from) {
        this.from = from;
    }
    
    public void setWhere(Where where){
        this.where = where;
    }
    
    public void setOrderBy(OrderBy orderBy){
        this.orderBy = orderBy;
    }
    
    public Select getSelect(){
        return select;
    }
    
    public From getFrom(){
        return from;
    }
    
    public Where getWhere(){
        return where;
    }
    
    public OrderBy getOrderBy(){
        return orderBy;
    }
    
    public String toString(){
        return new StringBuffer()
            .append(this.select)
            .append(" ")
            .append(this.from)
            .append(" ")
            .append((where != null)?where.toString():"")
            .append(" ")
            .append((orderBy != null)?orderBy.toString():"")
            .toString(); 
    }
    
    /**
     * visitQuery is always called first; then from, select, where and order by are walked in that
     * order, each only when present and when the visitor implements the matching interface, so
     * from sources are seen before select fields.
     */
    public void visit(QueryVisitor visitor){
        visitor.visitQuery(this);
        if (getFrom()!=null && visitor instanceof QueryFromVisitor)
            getFrom().visit((QueryFromVisitor)visitor);
        
        if (getSelect()!=null && visitor instanceof QuerySelectVisitor)
            getSelect().visit((QuerySelectVisitor)visitor);
        
        if (getWhere()!=null && visitor instanceof QueryWhereVisitor)
            getWhere().visit((QueryWhereVisitor)visitor);
        
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><< visit "+getOrderBy() + " " + (visitor instanceof QueryOrderByVisitor));
        if (getOrderBy()!=null && visitor instanceof QueryOrderByVisitor)
            getOrderBy().visit((QueryOrderByVisitor)visitor);
    }
}
