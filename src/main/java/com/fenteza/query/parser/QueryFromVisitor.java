/*
 * Callbacks that From.visit makes: visitFrom once, then visitFromSource per source with its alias
 * or null.
 */
package com.fenteza.query.parser;

public interface QueryFromVisitor {
    void visitFrom(From select);

	void visitFromSource(From from, String field, String alias);
}
