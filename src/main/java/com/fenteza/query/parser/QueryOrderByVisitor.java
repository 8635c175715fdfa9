/*
 * Callbacks that OrderBy.visit makes: visitOrderBy once, then visitOrderByField per field in
 * insertion order.
 */
package com.fenteza.query.parser;

public interface QueryOrderByVisitor {
    void visitOrderBy(OrderBy orderBy);
    void visitOrderByField(OrderBy orderBy, FieldPath field, boolean asc);
}
