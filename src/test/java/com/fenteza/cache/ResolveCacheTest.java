/*
 * Tests ResolveCache, which is expected to drop a key when a packet naming it arrives on its UDP
 * port. Packets are built with ResolveCache.Packet and sent over loopback. Because removal follows
 * receipt, waitGone polls every 20 ms up to 100 times, about two seconds. The tests cover String
 * and Integer keys, a Resolvable value's callback removing its own key, and text that is not a
 * valid packet being ignored.
 */
package com.fenteza.cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import junit.framework.TestCase;

public class ResolveCacheTest extends TestCase {

    /** Answers the loopback address: the machines here have no site-local one. */
    static class LoopbackResolveCache extends ResolveCache {
        LoopbackResolveCache(int port) throws Exception {
            super(1000, -1L, "127.255.255.255", port);
        }
        protected InetAddress getLocalAddress() {
            return InetAddress.getLoopbackAddress();
        }
    }

    static class Value implements Cacheable, Resolvable {
        Object m_key;
        Resolve m_resolve;
        public int getSize() { return 1; }
        /**
         * The test relies on put calling this, since fire uses both fields afterwards.
         */
        public void resolve(Object key, Resolve resolve) { m_key = key; m_resolve = resolve; }
        void fire() { m_resolve.resolve(m_key); }
    }

    static class Plain implements Cacheable {
        public int getSize() { return 1; }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, which is released so the cache can bind it.
        DatagramSocket socket = new DatagramSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static void send(String text, int port) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        byte[] bytes = text.getBytes("ISO-8859-1");
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        socket.close();
    }

    private static boolean waitGone(Cache cache, Object key) throws Exception {
        for (int i = 0; i < 100 && cache.get(key) != null; i++) {
            Thread.sleep(20);
        }
        // The key is checked once more so that one vanishing during the last wait still counts.
        return cache.get(key) == null;
    }

    public void testReceivedPacketRemovesItsKey() throws Exception {
        int port = freePort();
        ResolveCache cache = new LoopbackResolveCache(port);
        cache.put("news", new Plain());
        cache.put(new Integer(42), new Plain());
        cache.put("other", new Plain());
        send(ResolveCache.Packet.createPacket((Object) "news").toString(), port);
        send(ResolveCache.Packet.createPacket(new Integer(42)).toString(), port);
        assertTrue(waitGone(cache, "news"));
        assertTrue(waitGone(cache, new Integer(42)));
        assertNotNull(cache.get("other"));
    }

    public void testResolvableValueBroadcastsItsKey() throws Exception {
        ResolveCache cache = new LoopbackResolveCache(freePort());
        Value value = new Value();
        cache.put("page:1", value);
        assertSame(value, cache.get("page:1"));
        value.fire();
        assertTrue(waitGone(cache, "page:1"));
    }

    public void testTextThatIsNotAPacketIsIgnored() throws Exception {
        int port = freePort();
        ResolveCache cache = new LoopbackResolveCache(port);
        cache.put("kept", new Plain());
        cache.put("gone", new Plain());
        assertNull(ResolveCache.Packet.createPacket("hello\nworld"));
        send("hello\nworld", port);
        // Packet-shaped text naming a class that cannot be loaded must not remove "kept".
        send("ResolveCache.Packet\nno.such.Class\nkept", port);
        send(ResolveCache.Packet.createPacket((Object) "gone").toString(), port);
        // "gone" is sent last, so waiting for it gives the earlier packets time to be handled
        // before "kept" is checked.
        assertTrue(waitGone(cache, "gone"));
        assertNotNull(cache.get("kept"));
        // a key whose text cannot fit in one packet is not sent
        assertNull(ResolveCache.Packet.createPacket((Object) new String(new char[ResolveCache.MAX_PACKET_SIZE])));
    }
}
