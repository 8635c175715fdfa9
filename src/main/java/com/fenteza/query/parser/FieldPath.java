package com.fenteza.query.parser;

/**
 * Dotted path such as "a.b.c"; the null check in the constructor means every method may use field
 * without a null test.
 */
public class FieldPath {
    protected String field = null;

    public FieldPath(String field) {
        super();
        if (field == null) 
        	throw new IllegalArgumentException("Null is not allowed for field");
        	
        this.field = field;
    }

    public String getField() {
        return field;
    }
    
    /**
     * Splits on a literal dot; "a.b" gives ["a","b"] and a path with no dot gives a one-element
     * array.
     */
    public String[] getSplitedField(){
    	return field.split("\\.");
    }
	
	/**
	 * Equality and hashCode depend on the path text only, so equal paths share a hash bucket.
	 */
	public boolean equals(Object o){
		return (o instanceof FieldPath)?(field.equals(((FieldPath)o).getField())):false;
	}

	public int hashCode(){
		return field.hashCode();
	}

    public String toString() {
        return getField();
    }
}
