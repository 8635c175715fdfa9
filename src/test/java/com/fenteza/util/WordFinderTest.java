/*
 * Checks that WordFinder, once built from phrases, finds them in text regardless of case and
 * returns them upper-cased, and that a shorter phrase is still found where a longer one breaks
 * off. It also checks that Chinese text is split into single characters while Latin letters stay
 * together.
 */
package com.fenteza.util;

import java.util.Arrays;

import junit.framework.TestCase;

public class WordFinderTest extends TestCase {

	public void testMatchFindsOnlyBuiltPhrasesInContent() {
		WordFinder finder = new WordFinder();
		finder.build(new String[] { "hello world", "good bye" });
		String[] found = finder.match("they said Hello World twice");
		assertEquals(1, found.length);
		assertEquals("HELLO WORLD", found[0]);
	}

	public void testShorterPhraseIsFoundWhereALongerOneBreaksOff() {
		WordFinder finder = new WordFinder();
		finder.build(new String[] { "hello world", "hello world cup" });
		// The text follows "hello world cup" until "cap" breaks it off, yet the complete shorter
		// phrase is still reported.
		assertEquals("[HELLO WORLD]", Arrays.asList(finder.match("hello world cap")).toString());
	}

	public void testChineseTextSplitsIntoCharacters() {
		// Each Chinese character becomes its own word, while the Latin A stays a separate word.
		assertEquals("[他, 说, A, 你, 好]", Arrays.asList(WordFinder.splitWord("他说A你好")).toString());
		WordFinder finder = new WordFinder();
		finder.build(new String[] { "你好" });
		assertEquals("[你好]", Arrays.asList(finder.match("他你好")).toString());
	}
}
