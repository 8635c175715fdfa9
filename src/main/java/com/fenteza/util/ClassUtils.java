/*
 * Converts classes and values to and from text. getClassName and forName add or strip one "[]" per
 * array level, and forName looks primitive names up in a table first because Class.forName does
 * not accept names such as "int". toString writes arrays as escaped, comma-separated "class:text"
 * elements and recurses into nested arrays. newInstance reverses this: it splits at unescaped
 * commas, cuts each element at its first ':' and builds the value through its class's String
 * constructor.
 */
package com.fenteza.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 类名与值的文本表示, 供缓存同步和代码生成使用
 */
public class ClassUtils {

	private static final char SEPARATOR = ',';
	private static final char ESCAPE = '\\';
	private static final char CLASS_END = ':';

	private static final Map m_primitives = new HashMap();
	private static final Map m_wrappers = new HashMap();

	static {
		Class[][] pairs = {
			{ boolean.class, Boolean.class }, { byte.class, Byte.class },
			{ char.class, Character.class }, { short.class, Short.class },
			{ int.class, Integer.class }, { long.class, Long.class },
			{ float.class, Float.class }, { double.class, Double.class },
			{ void.class, Void.class } };
		for(int i = 0; i < pairs.length; i++) {
			m_primitives.put(pairs[i][0].getName(), pairs[i][0]);
			// Wrapper classes are recorded because a primitive Class has no constructors, so
			// newInstance builds "int" values through Integer.
			m_wrappers.put(pairs[i][0], pairs[i][1]);
		}
	}

	/**
	 * 源代码中的类名, 如 "int", "java.lang.String", "byte[]"
	 */
	public static String getClassName(Class cl) {
		if(cl.isArray()) {
			return getClassName(cl.getComponentType()) + "[]";
		}
		return cl.getName();
	}

	/**
	 * getClassName 的逆过程, 基本类型和数组也可以
	 */
	public static Class forName(String className) throws ClassNotFoundException {
		if(className.endsWith("[]")) {
			Class component = forName(className.substring(0, className.length() - 2));
			return Array.newInstance(component, 0).getClass();
		}
		Class cl = (Class)m_primitives.get(className);
		return (cl != null) ? cl : Class.forName(className);
	}

	/**
	 * 值的文本; 数组的每个元素写作 "类名:文本", 元素间用 ',' 分隔, 元素中的 ',' 和 '\' 被转义
	 */
	public static String toString(Object o) {
		if(o == null || !o.getClass().isArray()) {
			return String.valueOf(o);
		}
		StringBuffer sb = new StringBuffer();
		int length = Array.getLength(o);
		for(int i = 0; i < length; i++) {
			Object element = Array.get(o, i);
			// Each element carries its own runtime class, so new Object[] { "a,b", new Integer(3)
			// } becomes java.lang.String:a\,b,java.lang.Integer:3, and primitive array elements
			// are written under their boxed class.
			String text = getClassName(element.getClass()) + CLASS_END + toString(element);
			if(i > 0) sb.append(SEPARATOR);
			for(int j = 0; j < text.length(); j++) {
				char ch = text.charAt(j);
				if(ch == SEPARATOR || ch == ESCAPE) sb.append(ESCAPE);
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * toString 的逆过程: 单值通过类的 String 构造函数生成, 数组逐个元素生成
	 */
	public static Object newInstance(String className, String text) throws Exception {
		Class cl = forName(className);
		if(cl.isArray()) {
			ArrayList elements = new ArrayList();
			// Empty text gives a zero-length array, not an array holding one empty element.
			if(text.length() > 0) {
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < text.length(); i++) {
					char ch = text.charAt(i);
					// An escape takes the next character literally, and a trailing escape is kept
					// as an ordinary character.
					if(ch == ESCAPE && i + 1 < text.length()) {
						sb.append(text.charAt(++i));
					} else if(ch == SEPARATOR) {
						elements.add(sb.toString());
						sb.setLength(0);
					} else {
						sb.append(ch);
					}
				}
				elements.add(sb.toString());
			}
			Object array = Array.newInstance(cl.getComponentType(), elements.size());
			for(int i = 0; i < elements.size(); i++) {
				String element = (String)elements.get(i);
				// The first ':' ends the class name, so the value text may itself contain colons.
				int index = element.indexOf(CLASS_END);
				Array.set(array, i, newInstance(element.substring(0, index), element.substring(index + 1)));
			}
			return array;
		}
		if(cl == String.class) {
			return text;
		}
		if(cl == char.class || cl == Character.class) {
			// Only the first character is used.
			return new Character(text.charAt(0));
		}
		if(cl.isPrimitive()) {
			cl = (Class)m_wrappers.get(cl);
		}
		return cl.getConstructor(new Class[] { String.class }).newInstance(new Object[] { text });
	}
}
