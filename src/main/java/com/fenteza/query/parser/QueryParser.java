/*
 * Parses a SQL-like query string into a Query object by recursive descent over a keyword-aware
 * StreamTokenizer. parse() configures the tokenizer, and parseQuery then reads the select, from,
 * where and order by clauses in that fixed order. Each clause parser looks at the next token and
 * pushes back any token it does not handle, so the next parser can test it. The parsers share no
 * state except the tokenizer. The where clause becomes a binary Constraint tree in which OR binds
 * loosest, then AND, then NOT, then single comparisons. Errors are thrown as QueryParserException
 * carrying the current token.
 */
package com.fenteza.query.parser;

import com.fenteza.util.DateUtils;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class QueryParser
{
	/**
	 * Every keyword test in this class compares sval against these lowercase strings with equals,
	 * so a keyword token's sval must be lowercase to match.
	 */
	protected final static String AND = "and";
	protected final static String AS = "as";
	protected final static String ASC = "asc";	
	protected final static String AVG = "avg";
	protected final static String BY = "by";	
	protected final static String COUNT = "count";	
	protected final static String DESC = "desc";	
	protected final static String DISTINCT = "distinct";
	protected final static String FALSE = "false";
	protected final static String FROM = "from";
	protected final static String IN = "in";
	protected final static String LIKE = "like";
	protected final static String LIMIT = "limit";
	protected final static String MAX = "max";
	protected final static String MIN = "min";
	protected final static String NOT = "not";
	protected final static String NULL = "null";
	protected final static String OR = "or";
	protected final static String ORDER = "order";		
	protected final static String SELECT = "select";		
	protected final static String SUM = "sum";		
	protected final static String TRUE = "true";
	protected final static String WHERE = "where";
	
	// Operators specified by oracle :
	
	protected final static String TO_DATE = "to_date";
	protected final static String TO_CHAR = "to_char";
	// calcul :
	protected final static String ABS = "abs";
	protected final static String COS = "cos";
	protected final static String SIN = "sin";
	protected final static String EXP = "exp";
	protected final static String LOG = "log";
	protected final static String POWER = "power";
	protected final static String MOD = "mod";
	protected final static String SQRT = "sqrt";
	// caracter
	protected final static String LOWER = "lower";
	protected final static String UPPER = "upper";
	protected final static String LENGTH = "length";
	
	// token types reported by StreamKeywordTokenizer for keywords and single-quoted names
	private final static int TT_KEYWORD = StreamKeywordTokenizer.TT_KEYWORD;
	private final static int TT_QUOTE_VARIABLE = StreamKeywordTokenizer.TT_QUOTE_VARIABLE;
	
	/**
	 * Aggregate functions: a Select that uses one of these may not also use a m_NonSetOPList
	 * function, and the parser throws once both flags are set.
	 */
	public static final ArrayList m_SetOPList = new ArrayList();
	static
	{
		m_SetOPList.add(COUNT);
		m_SetOPList.add(MIN);
		m_SetOPList.add(MAX);
		m_SetOPList.add(AVG);
		m_SetOPList.add(SUM);		
	}
	
	/**
	 * Per-row functions. mod is a keyword but is in neither list, so "select mod(x) from t"
	 * reaches parseSelectField as a keyword and fails with "Wait for field".
	 */
	public static final ArrayList m_NonSetOPList = new ArrayList();
	static{
		m_NonSetOPList.add(ABS);
		m_NonSetOPList.add(SIN);
		m_NonSetOPList.add(COS);
		m_NonSetOPList.add(EXP);
		m_NonSetOPList.add(LOG);
		m_NonSetOPList.add(POWER);
		m_NonSetOPList.add(SQRT);
		m_NonSetOPList.add(LOWER);
		m_NonSetOPList.add(UPPER);
		m_NonSetOPList.add(LENGTH);		
	}
	
	/**
	 * Must be set before parse(), which wraps it in a StringReader; a null string makes that
	 * constructor throw NullPointerException.
	 */
	protected String queryString = null;
	
	public void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}

	/**
	 * Each call builds a new tokenizer, so one parser can parse another string after a new
	 * setQueryString.
	 */
	public Query parse() throws IOException
	{
		StreamKeywordTokenizer tokens = new StreamKeywordTokenizer(new StringReader(this.queryString));

		// resetSyntax makes every character ordinary, so it has to run before the settings below.
		// Operators such as '=', '<', ',' and '(' remain ordinary and arrive as tokens whose ttype
		// is the character itself.
		tokens.resetSyntax();

		tokens.commentChar('#');
		tokens.eolIsSignificant(false);
		tokens.lowerCaseMode(false);
		// parseNumbers makes digits, '.' and '-' numeric, so literals such as 3, -4 or 2.5 arrive
		// as TT_NUMBER with their value in nval.
		tokens.parseNumbers();
		// Double-quoted text arrives with ttype '"' and becomes a String literal in
		// parseWhereValue; single-quoted names are accepted wherever a field or source name is.
		tokens.quoteChar('"');
		tokens.quoteCharVariable('\'');
		tokens.slashSlashComments(true);
		tokens.slashStarComments(true);
		// Control characters through the space are whitespace, so "<=" and "< =" both reach
		// parseWhereOperator as '<' followed by '='.
		tokens.whitespaceChars(0x00, ' ');
		// Only underscore and ASCII letters start a word, so a name that begins with a digit is
		// read as a number.
		tokens.wordChars('_', '_');
		tokens.wordChars('A', 'Z');
		tokens.wordChars('a', 'z');
		
		// The parse methods expect each word registered here as TT_KEYWORD rather than TT_WORD, so
		// none of these words can serve unquoted as a field, source or alias name.
		tokens.lowerCaseKeyword(true);
		tokens.addKeyword(AND);
		tokens.addKeyword(AS);
		tokens.addKeyword(ASC);
		tokens.addKeyword(AVG);
		tokens.addKeyword(BY);
		tokens.addKeyword(COUNT);
		tokens.addKeyword(DESC);
		tokens.addKeyword(DISTINCT);
		tokens.addKeyword(FALSE);
		tokens.addKeyword(FROM);
		tokens.addKeyword(IN);
		tokens.addKeyword(LIKE);
		tokens.addKeyword(LIMIT);
		tokens.addKeyword(MAX);
		tokens.addKeyword(MIN);
		tokens.addKeyword(NOT);
		tokens.addKeyword(NULL);
		tokens.addKeyword(OR);
		tokens.addKeyword(ORDER);
		tokens.addKeyword(SELECT);
		tokens.addKeyword(SUM);
		tokens.addKeyword(TRUE);
		tokens.addKeyword(WHERE);
		
		tokens.addKeyword(TO_DATE);
		tokens.addKeyword(TO_CHAR);
		
		tokens.addKeyword(ABS);
		tokens.addKeyword(COS);
		tokens.addKeyword(SIN);
		tokens.addKeyword(EXP);
		tokens.addKeyword(LOG);
		tokens.addKeyword(POWER);
		tokens.addKeyword(MOD);
		tokens.addKeyword(SQRT);
		tokens.addKeyword(LOWER);
		tokens.addKeyword(UPPER);
		tokens.addKeyword(LENGTH);
		

		return this.parseQuery(tokens);
	}
	/**
	 * Any of the clauses may be absent: a missing where or order by clause yields null. Clauses
	 * written in another order are not recognised.
	 */
	protected Query parseQuery(StreamKeywordTokenizer tokens) throws IOException
	{
		Query result = new Query();

		result.setSelect(this.parseSelect(tokens));
		result.setFrom(this.parseFrom(tokens));
		result.setWhere(this.parseWhere(tokens));
		result.setOrderBy(this.parseOrderBy(tokens));

		return result;
	}
	/**
	 * After SELECT and the optional limit, this reads the first item's token itself, because
	 * parseSelectR works from the current ttype and does not read a token first.
	 */
	protected Select parseSelect(StreamKeywordTokenizer tokens) throws IOException
	{
		Select result = new Select();

		if(tokens.nextToken() == TT_KEYWORD && SELECT.equals(tokens.sval))
		{
			this.parseSelectLimit(tokens, result);
			tokens.nextToken();
			this.parseSelectR(tokens,result);
		}

		return result;
	}
	
	/**
	 * Parses one select item at the current token, then calls itself until it reads FROM, which it
	 * pushes back for parseFrom. For "select count(*), max(x) from t", the function branch
	 * consumes count(*) and pushes back ','. The recursive call hands ',' to parseSelectField,
	 * which skips it and parses max(x). That level reads FROM and stops, and the pushBack calls on
	 * the way out all replay FROM. Without a FROM, recursion reaches end of input and
	 * parseSelectField throws "Wait for field".
	 */
	protected Select parseSelectR(StreamKeywordTokenizer tokens, Select result)throws IOException
	{
		String strFunction = null;
		if(tokens.ttype == TT_KEYWORD && (m_SetOPList.contains(tokens.sval)||(m_NonSetOPList.contains(tokens.sval))))
		{
			strFunction = tokens.sval;
			tokens.nextToken();
			if(tokens.ttype == '(')
			{				
				tokens.nextToken();
				// DISTINCT inside the parentheses sets the flag on the whole Select, just as a
				// leading DISTINCT does.
				if(tokens.ttype == TT_KEYWORD && DISTINCT.equals(tokens.sval))
				{
					result.setDistinct(true);
					// get the next
					tokens.nextToken();					
				}
				if (tokens.ttype == '*'){
					String strAlias = null;
					tokens.nextToken();
					if(tokens.ttype == ')')
					{
					}
					else
					{
						throw QueryParserException.create("Wait for ')'", tokens);
					}
					
					// An alias after ')' is read either directly (count(*) n) or after one more
					// token (count(*) as n); any other token, such as FROM, is pushed back.
					tokens.nextToken();
					if(!((tokens.ttype == TT_KEYWORD && AS.equals(tokens.sval))||tokens.ttype==StreamTokenizer.TT_WORD))
					{tokens.pushBack();}
					else {
						if(tokens.ttype == StreamTokenizer.TT_WORD){
							strAlias = tokens.sval;
						}
						else {
							tokens.nextToken();

							if(tokens.ttype == StreamTokenizer.TT_WORD)
							{
								strAlias = tokens.sval;
							}
							else
							{
								throw QueryParserException.create("Wait for alias", tokens);
							}
						}
					}
					
					result.addField(new FieldPath("*"),strFunction,strAlias);
					
					// The flags accumulate over all items of this Select, so "count(*), abs(x)"
					// throws while the second item is being parsed.
					if (m_SetOPList.contains(strFunction))
					{
						result.setSetOP(true);
					}
					if (m_NonSetOPList.contains(strFunction))
					{
						result.setNonSetOP(true);
					}
					if (result.getSetOP()&&result.getNonSetOP()){
						throw QueryParserException.create("Find SetOP and NonSetOP in select ", tokens);
					}
					
				}
				else { // strFunction in question
					// The argument token is pushed back so that parseSelectField reads it as the
					// field, with the function name passed as strFunction.
					tokens.pushBack();
					result =this.parseSelectField(tokens,strFunction,result);
				}
			}
		}
		else
		{
			if(tokens.ttype == TT_KEYWORD && DISTINCT.equals(tokens.sval))
			{
				result.setDistinct(true);
				// get the next
				tokens.nextToken();					
			}
			
			// A bare * adds the "*" field with no alias; the FROM check below reads the next
			// token.
			if (tokens.ttype == '*'){
				// put the * as the selected field
				result.addField(new FieldPath("*"));
				
			} else {
			
				tokens.pushBack();
				result = this.parseSelectField(tokens, null, result);
			
			
				tokens.nextToken();
				while(tokens.ttype == ',')
				{
					result = this.parseSelectField(tokens, null, result);				
					tokens.nextToken();
				}
				tokens.pushBack();
			}
		}
		tokens.nextToken();
		
		// Only FROM ends the list; any other token is pushed back and parsed by the recursive call
		// as the next item.
		if(FROM.equals(tokens.sval)){
			// terminate
		} else {
			tokens.pushBack();
			result = this.parseSelectR(tokens,result);
		}
		
		tokens.pushBack();
		
		return result;		
	}

	/**
	 * Reads one field and its optional alias and records it with strFunction, which is null for a
	 * plain field. The alias forms are "x as n" and "x n". Inside a function, the alias also comes
	 * after the closing parenthesis: "max(x) as n" or "max(x) n". When the first token is a comma
	 * or a function keyword, this method instead continues the list through parseSelectR.
	 */
	protected Select parseSelectField(StreamKeywordTokenizer tokens, String strFunction, Select result) throws IOException
	{
		String field = null;
		String alias = null;

		tokens.nextToken();

		if (tokens.ttype == StreamTokenizer.TT_WORD || tokens.ttype == TT_QUOTE_VARIABLE)
		{
			field = tokens.sval;

			tokens.nextToken();
			if(tokens.ttype == TT_KEYWORD && AS.equals(tokens.sval))
			{
				tokens.nextToken();

				if(tokens.ttype == StreamTokenizer.TT_WORD)
				{
					alias = tokens.sval;
				}
				else
				{
					throw QueryParserException.create("Wait for alias", tokens);
				}
			}
			else if(tokens.ttype == StreamTokenizer.TT_WORD)
			{
				alias = tokens.sval;
				tokens.nextToken();
				// Three words in a row, such as "a b c", mean a comma is missing after the alias.
				if (tokens.ttype == StreamTokenizer.TT_WORD){
					throw QueryParserException.create("Wait for ',' ",tokens);
				} else{
					tokens.pushBack();
				}
			}
			else if (strFunction!=null){
				// The current token is the function's ')'; an alias may follow it, with or without
				// AS, and any other token is pushed back.
				tokens.nextToken();
				if(!((tokens.ttype == TT_KEYWORD && AS.equals(tokens.sval))||tokens.ttype==StreamTokenizer.TT_WORD))
				{
					tokens.pushBack();
				}
				else {
					if(tokens.ttype == StreamTokenizer.TT_WORD){
						alias = tokens.sval;
					}
					else {
						tokens.nextToken();

						if(tokens.ttype == StreamTokenizer.TT_WORD)
						{
							alias = tokens.sval;
						}
						else {
							throw QueryParserException.create("Wait for alias", tokens);
						}
					}
				}
			}
			else {
				tokens.pushBack();
			}
			result.addField(new FieldPath(field),strFunction,alias);
			// ArrayList.contains(null) is false here, so only function items set the SetOP or
			// NonSetOP flag.
			if (m_SetOPList.contains(strFunction))
			{
				result.setSetOP(true);
			}
			if (m_NonSetOPList.contains(strFunction))
			{
				result.setNonSetOP(true);
			}
			if(result.getSetOP()&&result.getNonSetOP())
			{
				throw new QueryParserException("Find SetOP and NonSetOP in select ");
			}
			result.addField(alias,new FieldPath(field));				

		}
		else if(tokens.ttype == ','||tokens.ttype == StreamTokenizer.TT_WORD)
		{
			tokens.nextToken(); // skip the ","
			result = this.parseSelectR(tokens, result);
			tokens.pushBack();
		}
		// Only a function keyword starts another select item; any other keyword, such as WHERE
		// where FROM should be, falls to the error below.
		else if(tokens.ttype == TT_KEYWORD && (m_SetOPList.contains(tokens.sval)||m_NonSetOPList.contains(tokens.sval)))
		{
			result = this.parseSelectR(tokens,result);
		}
		else
		{
			throw new QueryParserException("Wait for field :"+tokens.sval);
		}

		return result;
	}
	
	/**
	 * "select limit 5 20 ..." stores first 5 and last 20. Both numbers are required and are
	 * truncated to int, so 2.7 becomes 2; a missing second number throws "Wait for number".
	 * Without LIMIT, the token is pushed back for the select list.
	 */
	protected Select parseSelectLimit(StreamKeywordTokenizer tokens, Select result) throws IOException
	{
		tokens.nextToken();

		if(tokens.ttype == TT_KEYWORD && LIMIT.equals(tokens.sval))
		{
			if(tokens.nextToken() == StreamTokenizer.TT_NUMBER)
			{
				int first = (int) tokens.nval;

				if(tokens.nextToken() == StreamTokenizer.TT_NUMBER)
				{
					int last = (int) tokens.nval;

					result.setLimit(first, last);

					return result;
				}
			}

			throw QueryParserException.create("Wait for number", tokens);
		}

		tokens.pushBack();

		return result;
	}
	/**
	 * Sources are separated by commas, and the first token after a source that is not a comma is
	 * pushed back for parseWhere.
	 */
	protected From parseFrom(StreamKeywordTokenizer tokens) throws IOException
	{
		From result = new From();

		if(tokens.nextToken() == TT_KEYWORD && FROM.equals(tokens.sval))
		{
			this.parseFromSource(tokens, result);

			tokens.nextToken();
			while(tokens.ttype == ',')
			{
				this.parseFromSource(tokens, result);

				tokens.nextToken();
			}

			tokens.pushBack();
		}

		return result;
	}
	/**
	 * Accepts "t", "t a" and "t as a". A single-quoted name can be the source, but the alias must
	 * be a plain word. A following keyword such as WHERE is neither AS nor a word, so it is pushed
	 * back.
	 */
	protected From parseFromSource(StreamKeywordTokenizer tokens, From result) throws IOException
	{
		String source = null;
		String alias = null;

		tokens.nextToken();

		if(tokens.ttype == StreamTokenizer.TT_WORD || tokens.ttype == TT_QUOTE_VARIABLE)
		{
			source = tokens.sval;

			tokens.nextToken();
			if(tokens.ttype == TT_KEYWORD && AS.equals(tokens.sval))
			{
				tokens.nextToken();

				if(tokens.ttype == StreamTokenizer.TT_WORD)
				{
					alias = tokens.sval;
				}
				else
				{
					throw QueryParserException.create("Wait for alias", tokens);
				}
			}
			else if(tokens.ttype == StreamTokenizer.TT_WORD)
			{
				alias = tokens.sval;
			}
			else
			{
				tokens.pushBack();
			}

			result.addSource(source, alias);
		}
		else
		{
			throw QueryParserException.create("Wait for field", tokens);
		}

		return result;
	}
	
	/**
	 * Returns null when no WHERE follows; in that case the token is pushed back for parseOrderBy.
	 */
	protected Where parseWhere(StreamKeywordTokenizer tokens) throws IOException
	{
		Where result = null;

		if(tokens.nextToken() == TT_KEYWORD && WHERE.equals(tokens.sval))
		{
			result = new Where();
			result.setConstraint(this.parseWhereOr(tokens));
		}
		else
		{
			tokens.pushBack();
		}

		return result;
	}
	
	/**
	 * Each OR operand is parsed by parseWhereAnd, which makes AND bind tighter: "a = 1 or b = 2
	 * and c = 3" gives OR(a = 1, AND(b = 2, c = 3)). The first token that is not OR is pushed back
	 * for the caller.
	 */
	protected Constraint parseWhereOr(StreamKeywordTokenizer tokens) throws IOException
	{
		Constraint result = null;
		
		result = this.parseWhereAnd(tokens);	

		while(tokens.nextToken() == TT_KEYWORD && OR.equals(tokens.sval))
		{
			Constraint c2 = this.parseWhereAnd(tokens);
			// fold into a left-associative tree
			Constraint tmp = new Constraint();
			tmp.setOperator(OR);
			tmp.setLeftOperand(result);
			tmp.setRightOperand(c2);
			result = tmp;
		}
		tokens.pushBack();

		return result;
	}
	
	/**
	 * Stops at the first token that is not AND and pushes it back, so parseWhereOr can test it for
	 * OR.
	 */
	protected Constraint parseWhereAnd(StreamKeywordTokenizer tokens) throws IOException
	{
		Constraint result = null;		
		
		result = this.parseWhereNot(tokens);
		
		while(tokens.nextToken() == TT_KEYWORD && AND.equals(tokens.sval))
		{
			Constraint c2 = this.parseWhereNot(tokens);
			// fold into a left-associative tree
			Constraint tmp = new Constraint();
			tmp.setOperator(AND);
			tmp.setLeftOperand(result);
			tmp.setRightOperand(c2);
			result = tmp;
		}
		tokens.pushBack();

		return result;
	}
	
	/**
	 * NOT applies to a single comparison or parenthesised group, and the resulting Constraint has
	 * only a right operand. In "not not a = 1", the second NOT reaches parseWhereValue and throws
	 * "Wait for value", while "not (not a = 1)" parses.
	 */
	protected Constraint parseWhereNot(StreamKeywordTokenizer tokens) throws IOException
	{
		Constraint result = null;
		Constraint c1 = null;
		
		if(tokens.nextToken() == TT_KEYWORD && NOT.equals(tokens.sval))
		{
			c1 = this.parseWhereConstraint(tokens);
			
			result = new Constraint();
			result.setOperator(NOT);
			result.setRightOperand(c1);
		}
		else
		{
			tokens.pushBack();
			result = this.parseWhereConstraint(tokens);
		}
		
		return result;
	}
	
	/**
	 * An opening '(' always starts a group holding a full OR expression, so a value list such as
	 * (1, 2) can appear only after the operator, where parseWhereValue reads it.
	 */
	protected Constraint parseWhereConstraint(StreamKeywordTokenizer tokens) throws IOException
	{
		Constraint result = null;		
		
		tokens.nextToken();
		
		if(tokens.ttype == '(')
		{
			result = this.parseWhereOr(tokens);

			tokens.nextToken();

			if(tokens.ttype != ')')
			{
				throw QueryParserException.create("Wait for ')'", tokens);
			}
		}
		else
		{
			tokens.pushBack();
			
			Object c1 = this.parseWhereValue(tokens);
			String op = this.parseWhereOperator(tokens);
			Object c2 = this.parseWhereValue(tokens);
			
			result = new Constraint();
			result.setOperator(op);
			result.setLeftOperand(c1);
			result.setRightOperand(c2);
		}
		
		return result;
	}
	/**
	 * Builds one of "=", "<", "<=", ">", ">=", "!=", "like", "in", "not like" or "not in". Every
	 * path either sets a non-empty result or throws, so the initial "" is never returned. For
	 * "<>", the '>' is pushed back after "<", and parseWhereValue then rejects it.
	 */
	protected String parseWhereOperator(StreamKeywordTokenizer tokens) throws IOException
	{
		String result = "";
		
		tokens.nextToken();
		
		if(tokens.ttype == '=')
		{
			result = "=";
		}
		else if(tokens.ttype == '<')
		{
			result = "<";
			
			if(tokens.nextToken() == '=')
			{
				result += "=";
			}
			else
			{
				tokens.pushBack();
			}
		}
		else if(tokens.ttype == '>')
		{
			result = ">";
			
			if(tokens.nextToken() == '=')
			{
				result += "=";
			}
			else
			{
				tokens.pushBack();
			}
		}
		else if(tokens.ttype == '!')
		{
			if(tokens.nextToken() == '=')
			{
				result = "!=";
			}
			else
			{
				throw QueryParserException.create("Wait for operator", tokens);
			}
		}
		else if(tokens.ttype == TT_KEYWORD)
		{
			// A NOT here must be followed by LIKE or IN; "not =" throws "Wait for operator".
			if(NOT.equals(tokens.sval))
			{
				result = NOT + " ";
				tokens.nextToken();
			}
			if (tokens.ttype==TT_KEYWORD){
				if(LIKE.equals(tokens.sval))
				{
					result += LIKE;
				}		
				else if(IN.equals(tokens.sval))
				{
					result += IN;
				}
				else
				{
					throw QueryParserException.create("Wait for operator", tokens);
				}
			}
			else
			{
				throw QueryParserException.create("Wait for operator", tokens);
			}
		}
		else
		{
			throw QueryParserException.create("Wait for operator", tokens);			
		}
		
		return result;
	}
	/**
	 * Turns one token, a parenthesised list or a to_date call into an operand. The possible
	 * results are a FieldPath, Integer, Double, String, Boolean, null, QMark, HashSet or
	 * DateFormat.
	 */
	protected Object parseWhereValue(StreamKeywordTokenizer tokens) throws IOException
	{
		Object result = null;
		
		tokens.nextToken();
		
		if (tokens.ttype == StreamTokenizer.TT_WORD || tokens.ttype == TT_QUOTE_VARIABLE)
		{
			result = new FieldPath(tokens.sval);
		}
		else if(tokens.ttype == StreamTokenizer.TT_NUMBER)
		{
			// For 3.0 the cast gives 3 with a difference of 0, so the result is Integer 3. For 2.5
			// the difference is 0.5, giving Double 2.5. For 1e12 the cast saturates at 2147483647,
			// so the result is Double.
			int iValue = (int) tokens.nval;
			
			if(Math.abs(tokens.nval - iValue) < 1e-10)
			{
				result = new Integer(iValue);
			}
			else
			{
				result = new Double(tokens.nval);
			}
		}
		else if(tokens.ttype == '?')
		{
			result = new QMark();
		}
		else if(tokens.ttype == '"')
		{
			// For a quote token, sval holds the text between the double quotes, without the
			// quotes.
			result = tokens.sval;
		}
		else if(tokens.ttype == TT_KEYWORD && TRUE.equals(tokens.sval))
		{
			result = Boolean.TRUE;
		}
		else if(tokens.ttype == TT_KEYWORD && FALSE.equals(tokens.sval))
		{
			result = Boolean.FALSE;
		}
		else if(tokens.ttype == TT_KEYWORD && NULL.equals(tokens.sval))
		{
			// The NULL keyword becomes a Java null operand in the Constraint.
			result = null;
		}
		else if(tokens.ttype == '(')
		{			
			tokens.nextToken();
			
			if(tokens.ttype == TT_KEYWORD && SELECT.equals(tokens.sval))
			{
				tokens.pushBack();
				
				// TODO parse sub select query
				throw QueryParserException.create("sub select in not allready supported", tokens);
			}
			else
			{
				tokens.pushBack();
				
				// The elements go into a HashSet, so duplicates collapse and their order is lost:
				// ("a", "b", "a") gives two elements. Elements are parsed recursively, so they may
				// be lists or to_date calls, and an empty "()" throws "Wait for value".
				HashSet list = new HashSet();
				
				do
				{
					Object o = this.parseWhereValue(tokens);
					list.add(o);
					
					// After each element, ',' continues the list and ')' ends it; any other token
					// throws.
					tokens.nextToken();
				} 
				while(tokens.ttype == ',');
				
				if(tokens.ttype != ')')
				{
					throw QueryParserException.create("Wait for and list char ')'", tokens);			
				}
				
				result = list;	
			}
		}	
		// if the word is to_date
		else if (tokens.ttype == TT_KEYWORD && TO_DATE.equals(tokens.sval))
		{
			tokens.nextToken();
			if(tokens.ttype == '(')
			{
				String strValue = "";
				String strFormat = "";
				
				tokens.nextToken();
				
				// get the value: a string value, since a field name has no date to parse below
				while (tokens.ttype != ','){
					if(tokens.ttype == StreamTokenizer.TT_EOF)
						throw QueryParserException.create("TO_DATE Wait for ','", tokens);
					// The tokens before the comma are joined through their sval with no separator.
					strValue+=tokens.sval;
					tokens.nextToken();
				}
				
				tokens.nextToken();
				while (tokens.ttype != ')'){
					if(tokens.ttype == StreamTokenizer.TT_EOF)
						throw QueryParserException.create("TO_DATE Wait for ')'", tokens);
					strFormat += tokens.sval; // the treatment on the ',' is needed
					// the treatment on the 'YYYY''
					tokens.nextToken();
				}
				
				// on déclenche le traitement pour la date 
				
				// on change le format
				String strJavaFormat = strFormat.replaceAll("[Yy]{4}-[mM]{2}-[dD]{2}", "yyyy-MM-dd");
				// With the replacement above, only the exact shapes YYYY-MM-DD (any letter case)
				// and HH24:MI:SS are rewritten. For example, "YYYY-MM-DD HH24:MI:SS" becomes
				// "yyyy-MM-dd HH:mm:ss", and other text passes unchanged into the format given to
				// DateUtils.parseDate.
				strJavaFormat = strJavaFormat.replaceAll("[Hh]{2}24:[mM][iI]:[sS]{2}", "HH:mm:ss");
				// on abstrait la date 
				Date oDateValue = null;
				// A value that does not match its format is a parse error.
				try{
					oDateValue = DateUtils.parseDate(strValue, strJavaFormat);
				} catch(Exception ee){
					ee.printStackTrace();
					throw QueryParserException.create("TO_DATE value [" + strValue + "] does not match [" + strFormat + "]", tokens);
				}
				// Keeps the converted format, the format as written and the parsed Date together.
				result = new DateFormat(strJavaFormat,strFormat,oDateValue);
			}
			else
			{
				throw QueryParserException.create("TO_DATE Wait for '('", tokens);			
			}
		}
		else
		{
			throw QueryParserException.create("Wait for value", tokens);			
		}
		
		return result;
	}
	
	/**
	 * "order by a, b desc" adds a ascending and b descending. ORDER without BY throws "Wait for
	 * order by", and a comma not followed by a field throws "Wait for field".
	 */
	protected OrderBy parseOrderBy(StreamKeywordTokenizer tokens) throws IOException
	{
		OrderBy result = null;
		
		if(tokens.nextToken() == TT_KEYWORD && ORDER.equals(tokens.sval))
		{
			tokens.nextToken();
			if(tokens.ttype == TT_KEYWORD && BY.equals(tokens.sval))
			{
				result = new OrderBy();

				tokens.nextToken();

				if(tokens.ttype == StreamTokenizer.TT_WORD || tokens.ttype == TT_QUOTE_VARIABLE)
				{
					FieldPath field = new FieldPath(tokens.sval);
					boolean asc = this.parseOrderByAscDesc(tokens);

					result.addField(field, asc);

					tokens.nextToken();

					while(tokens.ttype == ',')
					{
						tokens.nextToken();

						if(tokens.ttype == StreamTokenizer.TT_WORD || tokens.ttype == TT_QUOTE_VARIABLE)
						{
							field = new FieldPath(tokens.sval);
							asc = this.parseOrderByAscDesc(tokens);

							result.addField(field, asc);

							tokens.nextToken();
						}
						else
						{
							throw QueryParserException.create("Wait for field", tokens);
						}
					}
				}
				else
				{
					throw QueryParserException.create("Wait for field", tokens);
				}
			}
			else
			{
				throw QueryParserException.create("Wait for order by", tokens);
			}
		}
		else
		{
			tokens.pushBack();
		}

		return result;
	}
	/**
	 * Returns true unless DESC follows. A token that is neither ASC nor DESC is pushed back so
	 * that the caller's loop can test it for ','.
	 */
	protected boolean parseOrderByAscDesc(StreamKeywordTokenizer tokens) throws IOException
	{
		boolean result = true;

		tokens.nextToken();

		if(tokens.ttype == TT_KEYWORD)
		{
			if(ASC.equals(tokens.sval) || DESC.equals(tokens.sval))
			{
				result = ASC.equals(tokens.sval);
			}
			else
			{
				tokens.pushBack();
			}
		}
		else
		{
			tokens.pushBack();
		}

		return result;
	}
}
