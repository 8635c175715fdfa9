/*
 * Holds the WHERE part of a parsed query as a single Constraint. toString prints it after "WHERE
 * ", and visit calls visitWhere before handing the visitor to the constraint, so a constraint must
 * be set before visit.
 */
package com.fenteza.query.parser;

public class Where {

    protected Constraint constraint;

    public void setConstraint(Constraint constraint) {
        this.constraint = constraint;
    }

    public Constraint getConstraint() {
        return this.constraint;
    }

    public String toString() {
        return new StringBuffer().append("WHERE ").append(getConstraint()).toString();
    }

    public void visit(QueryWhereVisitor visitor) {
        visitor.visitWhere(this);

        constraint.visit(visitor);
    }
}
