/*
 * Opens http URLs over a plain Socket so that one timeout bounds both the connect and every later
 * read. Each connection's connect() sends one HTTP/1.0 request with the connection's method, a
 * Host header and Connection: close. It then reads the status line and headers itself, leaving the
 * buffered stream at the body for getInputStream. getResponseCode and getInputStream call connect
 * first, and the connected flag makes repeat calls return at once. Headers are kept under
 * lower-cased names, so a repeated header keeps only its last value.
 */
package com.fenteza.util.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

/**
 * http stream handler whose connections give up with a SocketTimeoutException once the timeout
 * passes without progress. It speaks HTTP/1.0 over a plain socket, so it works after
 * HttpTimeoutFactory is installed as the JVM's factory.
 */
public class HttpTimeoutHandler extends URLStreamHandler {

    protected int m_timeout;

    public HttpTimeoutHandler(int timeout) {
        m_timeout = timeout;
    }

    protected URLConnection openConnection(URL url) throws IOException {
        return new HttpTimeoutURLConnection(url, m_timeout);
    }

    protected int getDefaultPort() {
        return 80;
    }

    /**
     * connect() sends the request and reads the status line and headers; the body is left for
     * getInputStream().
     */
    static class HttpTimeoutURLConnection extends HttpURLConnection {

        protected int m_timeout;
        protected Socket m_socket;
        protected InputStream m_in;
        protected Map m_headers = new HashMap();

        HttpTimeoutURLConnection(URL url, int timeout) {
            super(url);
            m_timeout = timeout;
        }

        public void connect() throws IOException {
            if (connected) {
                return;
            }
            // A URL with no port reports -1 and falls back to the handler's default, 80.
            int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
            m_socket = new Socket();
            try {
                m_socket.connect(new InetSocketAddress(url.getHost(), port), m_timeout);
                // From here on, each read that waits m_timeout ms without data throws
                // SocketTimeoutException; a timeout of 0 waits without limit.
                m_socket.setSoTimeout(m_timeout);
                // getFile includes any query string, and an empty one becomes "/".
                String path = (url.getFile().length() == 0) ? "/" : url.getFile();
                OutputStream out = m_socket.getOutputStream();
                out.write((method + " " + path + " HTTP/1.0\r\nHost: " + url.getHost()
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                m_in = new BufferedInputStream(m_socket.getInputStream());
                String status = readLine();
                // A limit of 3 keeps the spaces in the reason: "HTTP/1.1 404 Not Found" gives code
                // 404 and message "Not Found".
                String[] parts = status.split(" ", 3);
                if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                    throw new IOException("bad status line [" + status + "]");
                }
                responseCode = Integer.parseInt(parts[1]);
                responseMessage = (parts.length > 2) ? parts[2] : "";
                // The header block ends at the first empty line; lines with no name before a colon
                // are skipped.
                for (String line = readLine(); line.length() > 0; line = readLine()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        m_headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                }
            } catch (IOException e) {
                // The socket is closed on failure and connected stays false, so a later call
                // starts over with a new socket.
                m_socket.close();
                throw e;
            }
            connected = true;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // CR bytes are dropped and LF ends the line; each ISO-8859-1 byte maps to one char.
            while ((b = m_in.read()) != '\n') {
                if (b == -1) {
                    throw new IOException("connection closed in the response header");
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString("ISO-8859-1");
        }

        public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        public String getHeaderField(String name) {
            return (name == null) ? null : (String) m_headers.get(name.toLowerCase());
        }

        public InputStream getInputStream() throws IOException {
            connect();
            return m_in;
        }

        /**
         * Closing the socket also closes the stream handed out by getInputStream.
         */
        public void disconnect() {
            try {
                if (m_socket != null) {
                    m_socket.close();
                }
            } catch (IOException e) {
            }
        }

        public boolean usingProxy() {
            return false;
        }
    }
}
