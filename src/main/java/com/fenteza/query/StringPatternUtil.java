package com.fenteza.query;

import com.fenteza.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for SQL LIKE matching and for cutting qualified column names.
 */
public class StringPatternUtil {
    /**
     * 判断strValue是否满足strSQL模式
     * @param strValue 待匹配的字符串
     * @param strSQL SQL模式字符串
     * @return 是否匹配
     */
    public static boolean isMatch(String strValue, String strSQL) {
        boolean bRet = false;
        try {
        	// "_" becomes "." (any one character) and "%" becomes ".*" (any run). Every other
        	// character is quoted and matches only itself, e.g. "a.c" does not match "abc".
        	String strPattern = StringUtils.replace(Pattern.quote(strSQL), "_", "\\E.\\Q");
        	strPattern = StringUtils.replace(strPattern, "%", "\\E.*\\Q");        	
        	Pattern p = Pattern.compile(strPattern);
        	Matcher m = p.matcher(strValue);
        	// Errors such as a null value are printed and give false.
        	bRet = m.matches();	        
        } catch(Exception ee) {
        	ee.printStackTrace();
        }
        return bRet;
    }
	
	 public static String substringAfterString(String strSource, String strAfter) {
	        String strRet = null;
	        if(strSource == null || strAfter == null) {
	        	return null;
	        }
	        // Uses the last occurrence, so "a.b.c" with "." returns "c"; a source without the
	        // separator is returned whole.
	        int iPos = strSource.lastIndexOf(strAfter);
	        if(iPos == -1) { //找不到after字符串，从头开始
	        	return strSource;
	        }
	        int iLength = strAfter.length(); //after子串的长度
	        
	        strRet = strSource.substring(iPos + iLength);
	        		
	        return strRet;
	  }
}
