/*
 * Captures what CharsetTest.main prints to standard output, then checks the header and that the
 * UTF-8 line shows its name and the UTF8 alias.
 */
package com.fenteza.util.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class CharsetListTest extends TestCase {

	public void testListsUtf8WithItsAliases() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			CharsetTest.main(new String[0]);
		} finally {
			// Restored in finally so a failing main cannot leave later tests printing into the
			// buffer.
			System.setOut(out);
		}
		String text = bytes.toString();
		assertTrue(text.startsWith("List All Charsets:"));
		int start = text.indexOf("key=UTF-8,");
		String line = text.substring(start, text.indexOf('\n', start));
		assertTrue(line, line.indexOf("name=UTF-8") > 0);
		assertTrue(line, line.indexOf("UTF8|") > 0);
	}
}
