package com.fenteza.util;

import junit.framework.TestCase;

public class WordFinderTest extends TestCase {

	public void testMatchFindsOnlyBuiltPhrasesInContent() {
		WordFinder finder = new WordFinder();
		finder.build(new String[] { "hello world", "good bye" });
		String[] found = finder.match("they said Hello World twice");
		assertEquals(1, found.length);
		assertEquals("HELLO WORLD", found[0]);
	}
}
