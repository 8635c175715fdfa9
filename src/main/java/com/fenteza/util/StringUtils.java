/*
 * Independent static string helpers. Several return their input or an empty result on null instead
 * of throwing, and one shared Random feeds the digit strings.
 */
package com.fenteza.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * 字符串工具类
 */
public class StringUtils {

	private static Random m_random = new Random();

	/**
	 * 千分位格式, 1234567 为 "1,234,567"
	 */
	public static String addcommas(int number) {
		return addcommas((long)number);
	}

	public static String addcommas(long number) {
		// Groups thousands with the default locale's symbols: 0 gives "0", and -1234 gives
		// "-1,234" where the separator is a comma.
		return new DecimalFormat("#,##0").format(number);
	}

	/**
	 * n 位随机数字串
	 */
	public static String randomIntegerString(int n) {
		StringBuffer sb = new StringBuffer(n);
		for(int i = 0; i < n; i++) {
			// Any digit may come first, so "007" is possible.
			sb.append((char)('0' + m_random.nextInt(10)));
		}
		return sb.toString();
	}

	public static String toUpperCase(String s) {
		return (s == null) ? null : s.toUpperCase();
	}

	/**
	 * 按分隔符拆分, 空的片段被丢弃
	 */
	public static String[] toStringArray(String s, String delim) {
		if(s == null) return new String[0];
		// Each character of delim separates, and adjacent separators yield nothing: "a,,b" with
		// "," gives {"a", "b"}.
		StringTokenizer st = new StringTokenizer(s, delim);
		ArrayList al = new ArrayList();
		while(st.hasMoreTokens()) {
			al.add(st.nextToken());
		}
		return (String[])al.toArray(new String[al.size()]);
	}

	/**
	 * 文本入库前的处理; 文本按原样保存, 与 filterAfterDB 成对使用
	 */
	public static String filterBeforeDB(String s) {
		return s;
	}

	/**
	 * 文本出库后的处理, filterBeforeDB 的逆过程
	 */
	public static String filterAfterDB(String s) {
		return s;
	}

	/**
	 * 按字面替换所有出现的 find
	 */
	public static String replace(String s, String find, String with) {
		// An empty find returns s as is, rather than inserting with between every character.
		if(s == null || find == null || find.length() == 0) return s;
		return s.replace(find, (with == null) ? "" : with);
	}

	/**
	 * 忽略大小写替换所有出现的 find
	 */
	public static String replaceIgnoreCase(String s, String find, String with) {
		if(s == null || find == null || find.length() == 0) return s;
		String lower = s.toLowerCase();
		String lowerFind = find.toLowerCase();
		StringBuffer sb = new StringBuffer(s.length());
		int start = 0;
		int index;
		// Matches are found in the lower-cased copy and cut from the original at the same indices.
		// Moving start past each match keeps matches from overlapping, so ("Abcabc", "BC", "x")
		// gives "Axax".
		while((index = lower.indexOf(lowerFind, start)) >= 0) {
			sb.append(s, start, index).append((with == null) ? "" : with);
			start = index + find.length();
		}
		sb.append(s.substring(start));
		return sb.toString();
	}
}
