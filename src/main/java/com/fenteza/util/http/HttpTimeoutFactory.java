package com.fenteza.util.http;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Gives an HttpTimeoutHandler for http and null for every other protocol, so the JDK's own
 * handlers stay.
 */
public class HttpTimeoutFactory implements URLStreamHandlerFactory {

    protected int m_timeout;

    public HttpTimeoutFactory(int timeout) {
        m_timeout = timeout;
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null leaves the protocol to the JDK's default handler; only "http" gets the
        // timeout.
        return "http".equals(protocol) ? new HttpTimeoutHandler(m_timeout) : null;
    }
}
