/*
 * Finds stored phrases in text by treating each phrase as a sequence of single characters and
 * indexing every prefix of every phrase in one Hashtable. build must run before match. match
 * extends a prefix for as long as the table knows it, keeps the longest complete phrase found, and
 * returns the matched phrases in order.
 */
package com.fenteza.util;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 用 HashTable 来保存词组，用高效的办法来处理内容中是否存在词组问题
 *
 */
public class WordFinder {

	private Hashtable phraseMap = new Hashtable();
	
	/**
	 * 静态类
	 */
	public static class Entry {
		Entry next;
		String content;
		
		public Entry(Entry next, String c) {
			this.next = next;
			this.content = c;
		}
		
		public boolean isEnd() {
			return content == null || content.length() == 0;
		}
	}
	
	/**
	 * 构建 HashTable 中的对应数据
	 *
	 */
	public void build(String[] ss) {
		// With phrases AB and ABC, key A gets two entries with B, key AB gets an end entry
		// followed by C, and key ABC gets one end entry.
		Hashtable map = phraseMap;
		map.clear();
		for(int i = 0; i < ss.length; i++) {
			String[] ws = splitWord(StringUtils.toUpperCase(ss[i]));
			String temp = "";
			for(int j = 0; j < ws.length; j++) {
				temp += ws[j];
				Entry e = (Entry) map.get(temp);
				if( e == null) {
					if(j == ws.length - 1) {
						e = new Entry(null, "");
					} else {
						e = new Entry(null, ws[j + 1]);
					}
					map.put(temp, e);
				} else {
					Entry en = null;
					if(j == ws.length - 1) {
						en = new Entry(null, "");
					} else {
						en = new Entry(null, ws[j + 1]);
					}
					Entry n = e.next;
					// A later entry for an existing prefix goes right after the head, so the head
					// entry stays first in the chain.
					e.next = en ;
					en.next = n;
				}
			}
		}
	}
	
	/**
	 * 匹配词组
	 *
	 */
	public String[] match(String content) {
		String[] ws = splitWord(StringUtils.toUpperCase(content));
		StringBuffer sb = new StringBuffer();
		
		ArrayList al = new ArrayList();
		
		for(int i = 0; i < ws.length;) {
			String t = ws[i];
			Entry e = (Entry)phraseMap.get(t);
			if(e == null) {
				i++;
				sb.append(t);
				continue;
			}
			String temp = "";
			Entry en = null;
			// 扩展中遇到的最长的完整词组, 扩展到更长的前缀而失败时退回到它
			int iEnd = -1;
			Entry enEnd = null;
			String strEnd = null;
			// 逐字扩展前缀，直到表中不再有对应的词组前缀
			while((e = (Entry) phraseMap.get(t)) != null) {
				en = e;
				temp += ws[i];
				
				i++;
				for(Entry f = e; f != null; f = f.next) {
					if(f.isEnd()) { iEnd = i; enEnd = e; strEnd = temp; }
				}
				if(i == ws.length) {
					break;
				}
				t += ws[i];
			}
			// With phrase AB and text XABC, X is copied, A and then AB are found, and ABC is not,
			// so iEnd is 3; the output is X{AB}C and AB is returned.
			if(iEnd > 0) {
				i = iEnd;
				en = enEnd;
				temp = strEnd;
			}
			
			// After falling back, the chain is searched for an end entry, because the head may
			// name a next character while a later entry marks a complete phrase.
			while (!en.isEnd()) {
				if(en.next != null){
					en = en.next;
				} else {
					break;
				}
			}
			if(en.isEnd()) {
				sb.append("{" + temp + "}");
				al.add(temp);
			} else {
				// No complete phrase lies on this path, so the consumed characters are copied
				// without braces and are not reported.
				sb.append(temp);
			}
		}
		System.out.println("the match result is :\n" + sb.toString());
		return (String[])al.toArray(new String[al.size()]);
	}
	
	/**
	 * 将内容分割为一个一个的字，其中英文和数字按一个字来处理; 按 GBK 编码分割, 与平台的默认编码无关
	 * @param s　传入的内容
	 * @return 一个一个字按个展开的字串
	 */
	public static String[] splitWord(String s)
	{
		String enc = "GBK";
		byte[] bytes  = s.getBytes(java.nio.charset.Charset.forName(enc));
		
		ArrayList al = new ArrayList();
		
		// A non-negative byte is one ASCII character, and a negative byte starts a two-byte GBK
		// character; for example, AB中 splits into A, B and 中.
		for (int i = 0; i < bytes.length;)
			if (bytes[i] >= 0)
			{
				al.add(new String(bytes, i, 1));
				i ++;
			} else
			{

				try
				{
					al.add(new String(bytes, i, 2, enc));
				}
				catch(Exception E)
				{
					E.printStackTrace();
					al.add(new String(bytes, i, 2));
				}
				i += 2;
			}
		String[] rets = new String[al.size()];
		al.toArray(rets);
		return rets;
	}
	
}
