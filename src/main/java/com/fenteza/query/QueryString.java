/*
 * Parses an SQL string once into a Query tree and regenerates SQL text from it: a main part
 * (select, from, where), an ORDER BY part, and a paged form that wraps both in ROWNUM filters
 * using the start and end positions. The main part alone, without ordering or paging, is what
 * equals and hashCode compare, so two instances with the same main part are equal and hash alike.
 * Generated strings and the table name are built lazily on first use and kept for the life of the
 * object. Comparing entities and testing whether an entity matches the query are delegated to
 * MetaQueryBean.
 */
package com.fenteza.query;

import com.fenteza.query.parser.From;
import com.fenteza.query.parser.OrderBy;
import com.fenteza.query.parser.Query;
import com.fenteza.query.parser.QueryParser;
import com.fenteza.query.parser.Select;
import com.fenteza.query.parser.Where;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class QueryString
{
   protected String m_strOriginalSQL;
  private String m_strDescription = "";
  private String m_strMainSQL = null;
  private String m_strOrderedSQL = null;
  private String m_strTableNam = null;
  Query m_oQuery = null;
  
  /**
   * A value of -1 for both positions means no paging; QueryResult.getResultSet overwrites them
   * with the window it returns.
   */
  private int m_iStartPos = -1;
  private int m_iEndPos = -1;
  
  private boolean m_bDebug = false;
  
  protected static final int[] COM_RET_TEMPLATE = {1, -1, 1, -1};
  
  protected QueryString( String strSQL ) throws IOException
  {
    // Null, empty or all-blank SQL, and SQL the parser returns null for, are all rejected with
    // IOException, so an instance built here always has a parsed query.
    if (strSQL==null)
      throw new IOException( new StringBuffer().append("The SQL is null :").append(strSQL).toString() );
    
    if (strSQL.trim().equals(""))
      throw new IOException( new StringBuffer().append("The SQL is invalid :").append(strSQL).toString() );
      
    m_strOriginalSQL = strSQL;
    QueryParser oParser = new QueryParser();
    oParser.setQueryString(m_strOriginalSQL);
    m_oQuery = oParser.parse();
    if (m_oQuery == null)
      throw new IOException( new StringBuffer().append("cat not parse the SQL:").append(strSQL).toString() );
  }
  /**
   * Leaves the query null, so every generated SQL part consists only of blanks.
   */
  protected QueryString() {
  }
  protected Query getQuery()
  {
  	return m_oQuery;
  }
	
	public final int getStartPos() { return m_iStartPos; }
	public final int getEndPos() { return m_iEndPos; }
	public final boolean getDebug() { return m_bDebug; }
  public final void setStartPos( int iStartPos ) { m_iStartPos = iStartPos; }
  public final void setEndPos( int iEndPos ) { m_iEndPos = iEndPos; }
  public final void setDebug( boolean bDebug ) { m_bDebug = bDebug; }
  
  public final boolean equals(Object obj)
  {
  	if(obj instanceof QueryString){
    // Two queries that differ only in ORDER BY, paging positions, debug flag or description
    // compare equal; hashCode uses the same string, so the equals and hashCode contract holds.
    return ((QueryString)obj).toSQLString(false, false).equals( toSQLString(false, false) );
  	}else{
  	return false;
  	}
    
  }
  
  public final int hashCode() {
    return toSQLString(false, false).hashCode();
  }
  
	//=========================================================
	//			toSQLString
	//=========================================================
  public final String toSQLString(boolean bOrdered, boolean bPaged)
  {
    String strRet = "";
    
    // The unpaged text is returned unless paging is requested and the window is non-empty, so
    // start 10 with end 10, or start -1, both take this branch.
    if (!bPaged || getStartPos() < 0 || getEndPos() <= getStartPos())
    {
      strRet = generateMainSQL();
      if (bOrdered)
        strRet += " " + generateOrderSQL();
    	return strRet;
    }
    
    //getSelect
    Select oSelect = null;
    if (m_oQuery != null)
      oSelect = m_oQuery.getSelect();
    String strSelect = (oSelect==null)? " ": oSelect.toString();
    // Only the leading SELECT keyword is stripped, case-insensitively, so the column list can be
    // reused in both the inner and outer query.
    String strCols = strSelect.replaceFirst( "(?i)SELECT", " ");

    //Mckoi SQL used to reinstance paged query must be in the form:
//    select col1, col2
//        from (select ROWNUM as AAA, col1, col2, ... colN from (main sql) where ROWNUM <= {endPos} ) 
//        where AAA > {startPos}

    strRet = "SELECT "   + strCols + 
          " FROM (SELECT ROWNUM AS AAA, " + strCols  + " FROM (" + 
          generateMainSQL() + " " + generateOrderSQL() +") WHERE ROWNUM<=" + getEndPos() + 
          " )" +
          " WHERE AAA>" + getStartPos();
    // With start 10 and end 20, the inner filter keeps rows whose ROWNUM is at most 20 and the
    // outer AAA>10 keeps rows 11 to 20, numbered after the ORDER BY inside has been applied.
    return strRet;
  }
  
  protected String getTableName()
  {
  	// Caches the first FROM source in upper case, checking again inside the lock so only one
  	// thread builds it; if FROM lists no source the field stays null and every call repeats the
  	// lookup.
  	if(m_strTableNam == null)
  	{
        synchronized(this) {
            if (m_strTableNam == null)
            {
              Collection oSources = m_oQuery.getFrom().getSources();
              Iterator oIterator = oSources.iterator();
              if(oIterator.hasNext()){
                  m_strTableNam= ((String)oIterator.next()).toUpperCase();
              }
            }
        }
  	}
  	return m_strTableNam;
  }
  
  protected String generateOrderSQL()
  {
    if (m_strOrderedSQL == null)
    {
        synchronized(this) {
            if (m_strOrderedSQL == null)
            {
              OrderBy oOrderBy = null;
              if (m_oQuery != null)
                oOrderBy = m_oQuery.getOrderBy();
              // A single space is used when there is no ORDER BY, so appending it to the main SQL
              // still gives valid text.
              m_strOrderedSQL = (oOrderBy==null)? " " : oOrderBy.toString();
            }
        }
    }
    return m_strOrderedSQL;
  }
  
  protected String generateMainSQL()
  {
    if (m_strMainSQL == null)
    {
        synchronized(this) {
            if (m_strMainSQL == null)
            {
              Select oSelect = null;
              From oFrom = null;
              Where oWhere = null;
              if (m_oQuery != null)
              {
            	   oSelect = m_oQuery.getSelect();
            	   oFrom = m_oQuery.getFrom();
            	   oWhere = m_oQuery.getWhere();
              }
              
              // Each missing clause contributes a blank and the separators keep clauses apart, so
              // a select and from without a where end in two trailing spaces.
              String strRet = "";
              strRet += (oSelect==null)? " " : oSelect.toString();
              strRet += " ";
              strRet += (oFrom==null)? " " : oFrom.toString();
              strRet += " ";
              strRet += (oWhere==null)? " " : oWhere.toString();
              m_strMainSQL = strRet;
            }
        }
    }
    return m_strMainSQL;
  }
  
	//=========================================================
	//			Entity comparator
	//=========================================================
  protected Comparator getComparator()
  {
    return MetaQueryBean.getComparator(this);
  }
  
	//=========================================================
	//			Query applyTo
	//=========================================================
  protected boolean applyTo(Entity oEntity)
  {
    return MetaQueryBean.applyTo(this, oEntity);
  }
  
	//=========================================================
	//			getDescription
	//=========================================================
  protected String getDescription() { return m_strDescription;  }
  protected void setDescription(String strDescription)
  {
    m_strDescription = strDescription;
  }
  
	//=========================================================
	//			status
	//=========================================================
  public String dumpInfo()
  {
    StringBuffer oBuf = new StringBuffer();
    oBuf.append("<query-string>");
    // Uses the ordered, paged form and escapes angle brackets, because paged SQL contains <= and >
    // and the text is embedded in the XML-like dump.
    oBuf.append( toSQLString(true, true).replaceAll("<", "&lt;").replaceAll(">", "&gt;") );
    oBuf.append("</query-string>");
    return oBuf.toString();
  }
}
