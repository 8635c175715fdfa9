/*
 * Runs a JDK HttpServer on a free loopback port with a prompt /page handler and a /slow handler
 * that holds its answer for a second. It opens URLs through HttpTimeoutHandler with a 150 ms
 * timeout. The tests check a normal response, a timeout, an IOException from a closed port, and
 * that the factory handles http alone.
 */
package com.fenteza.util.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;

import junit.framework.TestCase;

public class HttpTimeoutHandlerTest extends TestCase {

    private HttpServer m_server;

    protected void setUp() throws Exception {
        // Port 0 lets the system choose, and the real port is read back with
        // getAddress().getPort().
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/page", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "hello page".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        m_server.createContext("/slow", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Holds the answer for 1000 ms, far past the 150 ms timeout. Length -1 sends
                    // no body.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        m_server.start();
    }

    protected void tearDown() {
        m_server.stop(0);
    }

    private HttpURLConnection open(String path, int port) throws IOException {
        // Passing the handler to the URL constructor sends the connection through it instead of
        // the JDK's default http handler.
        return (HttpURLConnection) new URL(null, "http://127.0.0.1:" + port + path, new HttpTimeoutHandler(150)).openConnection();
    }

    public void testPromptPageGivesStatusAndLength() throws Exception {
        HttpURLConnection con = open("/page", m_server.getAddress().getPort());
        con.connect();
        assertEquals(200, con.getResponseCode());
        // 10 is the length of "hello page".
        assertEquals(10, con.getContentLength());
        InputStream in = con.getInputStream();
        assertEquals("hello page", new String(in.readAllBytes()));
        con.disconnect();
    }

    public void testServerHoldingItsAnswerTimesOut() throws Exception {
        long start = System.currentTimeMillis();
        try {
            open("/slow", m_server.getAddress().getPort()).connect();
            fail();
        } catch (SocketTimeoutException e) {
            // Failing in under 900 ms shows the timeout fired before the slow handler could
            // answer.
            assertTrue(System.currentTimeMillis() - start < 900);
        }
    }

    public void testClosedPortGivesIOException() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        // Binding to a free port and then closing it leaves the port with no listener, so
        // connecting fails.
        socket.close();
        try {
            open("/page", port).connect();
            fail();
        } catch (IOException e) {
        }
    }

    public void testFactoryLeavesOtherProtocolsToTheJdk() {
        HttpTimeoutFactory factory = new HttpTimeoutFactory(150);
        // Returning null makes the JDK fall back to its own handler for ftp.
        assertNull(factory.createURLStreamHandler("ftp"));
        assertTrue(factory.createURLStreamHandler("http") instanceof HttpTimeoutHandler);
    }
}
