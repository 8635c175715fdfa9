/*
 * Pairs a date with a Java pattern and a SQL pattern, and toString renders them as a SQL TO_DATE
 * call. The date is formatted through DateUtils.formatDate with the Java pattern and quoted, then
 * the SQL pattern follows in quotes, as in TO_DATE('<formatted date>','<SQL pattern>').
 */
package com.fenteza.query.parser;

import com.fenteza.util.DateUtils;

import java.util.Date;

public class DateFormat{
    protected String m_strJavaFormat = null;
    protected String m_strSQLFormat = null;
    protected Date   m_oDate = null;
    
    public DateFormat(String strJavaFormat, String strSQLFormat, Date oDate){
        m_strJavaFormat=strJavaFormat;
        m_strSQLFormat=strSQLFormat;
        m_oDate = oDate;
    }
    
    public String getJavaFormat(){ return m_strJavaFormat; }
    public String getSQLFormat(){ return m_strSQLFormat; }
    public Date getDate(){ return m_oDate; }
    public String toString(){ return "TO_DATE('"+DateUtils.formatDate(m_oDate, m_strJavaFormat)+"','"+m_strSQLFormat+"')"; }
}
