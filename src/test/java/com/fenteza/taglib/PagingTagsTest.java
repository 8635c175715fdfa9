/*
 * Starts the paging example web application in an embedded Tomcat on a free port and fetches its
 * JSP pages over HTTP. Only one server is started for all tests, because the static field is set
 * on the first setUp. Each test compares a slice of the rendered HTML with the exact expected
 * markup. The tests cover both items tags, an empty list, and the error raised by an attribute tag
 * used outside its items tag.
 */
package com.fenteza.taglib;

import com.fenteza.taglib.example.PagingExample;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.TestCase;

import org.apache.catalina.startup.Tomcat;

/**
 * Renders the example web application's pages through the container, twice, since containers
 * reuse tag handlers.
 */
public class PagingTagsTest extends TestCase {

    /**
     * Static so every test shares one server. Port 0 lets the system choose, and the real port is
     * read back from the connector.
     */
    private static Tomcat tomcat;

    protected void setUp() throws Exception {
        if (tomcat == null) {
            tomcat = PagingExample.start(0);
        }
    }

    private static String fetch(String path, int status) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:"
            + tomcat.getConnector().getLocalPort() + path).openConnection();
        assertEquals(status, con.getResponseCode());
        // For an error status, HttpURLConnection's getInputStream throws, so the body is read from
        // getErrorStream instead.
        InputStream in = (status == 200) ? con.getInputStream() : con.getErrorStream();
        String page = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return page;
    }

    private static String section(String page, String from, String to) {
        // Returns from the start of from up to, but not including, to. Both markers must be
        // present or substring throws.
        return page.substring(page.indexOf(from), page.indexOf(to));
    }

    public void testItemsTagShowsEachItemWithTheLastOneOnEveryRequest() throws Exception {
        for (int i = 0; i < 2; i++) {
            String page = fetch("/index.jsp", 200);
            // Each item reports how it compares with the one before it, and the first item has no
            // predecessor.
            assertEquals("<h3>PagingListTag</h3>\n<ul><li>plum (first)</li>\n<li>apple (differs from plum)</li>\n"
                + "<li>apple (same as apple)</li>\n<li>pear (differs from apple)</li>\n<li>plum (differs from pear)</li>\n</ul>\n",
                section(page, "<h3>PagingListTag</h3>", "<h3>An empty list"));
            assertTrue(page.indexOf("<ul>[]</ul>") > 0);
            // a second items tag finds the items used up and prints nothing of the first's body
            assertTrue(page.indexOf(";|]</ul>") > 0);
        }
        // outside.jsp places the attribute tag with no enclosing items tag, so the container
        // answers 500 with the tag's message.
        String error = fetch("/outside.jsp", 500);
        assertTrue(error.indexOf("ItemAttributeTag: itemsAttribute tag not inside PagingItemsTag") > 0);
    }

    public void testItemsTag2ShowsEachItemWithItsNeighboursOnEveryRequest() throws Exception {
        for (int i = 0; i < 2; i++) {
            String page = fetch("/index.jsp", 200);
            // Every item sees its neighbours, with null before the first item and after the last.
            assertEquals("<h3>PagingListTag2</h3>\n<ul><li>plum (after null, before apple)</li>\n"
                + "<li>apple (after plum, before apple)</li>\n<li>apple (after apple, before pear)</li>\n"
                + "<li>pear (after apple, before plum)</li>\n<li>plum (after pear, before null)</li>\n</ul>\n",
                section(page, "<h3>PagingListTag2</h3>", "</body>"));
        }
    }
}
