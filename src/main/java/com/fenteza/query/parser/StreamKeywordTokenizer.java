package com.fenteza.query.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.HashSet;

/**
 * StreamTokenizer that reports registered keywords, in any case, as TT_KEYWORD, and text quoted
 * with the variable quote character as TT_QUOTE_VARIABLE.
 */
public class StreamKeywordTokenizer extends StreamTokenizer {

	/**
	 * Negative so no character type can equal them, and below StreamTokenizer's own types, which
	 * run from -1 to -4.
	 */
	public static final int TT_KEYWORD = -101;
	public static final int TT_QUOTE_VARIABLE = -102;

	protected HashSet m_keywords = new HashSet();
	protected boolean m_bLowerCaseKeyword = false;
	protected int m_iQuoteVariable = -1;

	public StreamKeywordTokenizer(Reader r) {
		super(r);
	}

	public void addKeyword(String keyword) {
		// Keywords are stored in lower case, and nextToken lowers each word before looking it up,
		// so the case of the input never matters.
		m_keywords.add(keyword.toLowerCase());
	}

	/**
	 * When set, a keyword's sval is given in lower case.
	 */
	public void lowerCaseKeyword(boolean flag) {
		m_bLowerCaseKeyword = flag;
	}

	/**
	 * Text quoted with ch comes back as TT_QUOTE_VARIABLE, the text in sval.
	 */
	public void quoteCharVariable(int ch) {
		m_iQuoteVariable = ch;
		// quoteChar makes StreamTokenizer collect the quoted text into sval; nextToken then
		// relabels the token type.
		quoteChar(ch);
	}

	/**
	 * A pushed-back token keeps the type given here, so it comes back unchanged.
	 */
	public int nextToken() throws IOException {
		super.nextToken();
		// The >= 0 test on the next branch matters: the unset quote char is -1, the same as
		// TT_EOF, and end of input would otherwise come back as TT_QUOTE_VARIABLE.
		if(ttype == TT_WORD && m_keywords.contains(sval.toLowerCase())) {
			ttype = TT_KEYWORD;
			if(m_bLowerCaseKeyword) {
				sval = sval.toLowerCase();
			}
		} else if(ttype == m_iQuoteVariable && m_iQuoteVariable >= 0) {
			ttype = TT_QUOTE_VARIABLE;
		}
		return ttype;
	}

	/**
	 * StreamTokenizer's own toString indexes its character table with ttype, which fails for the
	 * two types added here.
	 */
	public String toString() {
		if(ttype == TT_KEYWORD) {
			return "Token[keyword " + sval + "], line " + lineno();
		} else if(ttype == TT_QUOTE_VARIABLE) {
			return "Token['" + sval + "'], line " + lineno();
		}
		return super.toString();
	}
}
