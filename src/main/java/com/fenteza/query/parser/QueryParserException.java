/*
 * Parse error thrown as an IOException; create appends the tokenizer's description of the current
 * token.
 */
package com.fenteza.query.parser;

import java.io.IOException;
import java.io.StreamTokenizer;

public class QueryParserException extends IOException {
	public QueryParserException(String msg) {
		super(msg);
	}
	
	public static QueryParserException create(String msg, StreamTokenizer tokens) {
		return new QueryParserException(msg + " find " + tokens);
	}
}
