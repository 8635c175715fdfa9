/*
 * Builds a URL for one host with an explicit HttpTimeoutHandler, installs an HttpTimeoutFactory,
 * then connects and prints the content length, or prints a message if an IOException occurs.
 */
package com.fenteza.util.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Manual check of the timeout-aware HTTP stream handler.
 */
public class MainTest {

    public MainTest() {
        super();
    }

    public static void main(String[] args) {

        int length = 0;
        try {
            URL theURL = new URL(null, "http://www.snowball.com", new HttpTimeoutHandler(150));
            // The JVM accepts this factory only once, and a second call throws an Error; theURL
            // already has its own handler from its constructor.
            URL.setURLStreamHandlerFactory(new HttpTimeoutFactory(150));
            URLConnection theURLconn = theURL.openConnection();
            theURLconn.connect();
            // getContentLength gives -1 when the length is unknown; after an IOException, length
            // stays 0.
            length = theURLconn.getContentLength();
        } catch (IOException e) {
            System.out.println("timeout on socket");
        }
        System.out.println("Done, Length:" + length);
    }

}
