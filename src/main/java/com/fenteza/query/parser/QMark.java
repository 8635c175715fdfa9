/*
 * Placeholder node whose text form is a single question mark.
 */
package com.fenteza.query.parser;

public class QMark {
    public QMark(){}

    public String toString(){
        return "?";
    }
}
