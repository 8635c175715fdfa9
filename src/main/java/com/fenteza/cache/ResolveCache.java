/*
 * Wraps an LruMapCache and keeps copies on several hosts in step by broadcasting key invalidations
 * over UDP. Reads and writes are passed to the inner cache. Storing a Resolvable hands it the key
 * and this object, and its later call to resolve(key) queues a text packet and wakes the selector.
 * A single background thread started by start() receives packets and removes each named key from
 * the local cache. The same thread drains the queue, broadcasting each packet to the subnet
 * address on the same port.
 */
package com.fenteza.cache;

import com.fenteza.util.ClassUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

public class ResolveCache implements Cache, Resolve,Runnable {

    /**
     * Inner cache; every Cache method here except put only delegates to it.
     */
    protected LruMapCache cache;

    /**
     * Synchronized because resolve() adds from caller threads while run() removes on the cache
     * thread.
     */
    protected List m_queue=Collections.synchronizedList(new ArrayList());

    protected InetAddress m_localAddress;

    /**
     * When no constructor supplied one, start() derives it from the local address.
     */
    protected SocketAddress m_broadcastAddress;

    protected int m_port;

    private Thread m_thread;

    private Selector m_selector;

    private DatagramChannel m_channel;

    /**
     * Used only by run(), for both received and outgoing datagrams.
     */
    private ByteBuffer packetBuffer;

    private CharBuffer charBuffer;

    private CharsetEncoder m_encoder;

    private CharsetDecoder m_decoder;

    
    /**
     * Bounds both buffers and the packet text; ISO-8859-1 encodes each char as one byte, so any
     * packet createPacket accepts fits in packetBuffer.
     */
    public static final int MAX_PACKET_SIZE = 8192;

    public ResolveCache(int port) throws Exception {
        cache = new LruMapCache();
        m_port=port;
        start();
    }

    public ResolveCache(int maxSize, int port) throws Exception {
        cache = new LruMapCache(maxSize);
        m_port=port;
        start();
    }

    public ResolveCache(long maxLifetime, int port) throws Exception {
        cache = new LruMapCache(maxLifetime);
        m_port=port;
        start();
    }

    public ResolveCache(int maxSize, long maxLifetime, int port) throws Exception {
        cache = new LruMapCache(maxSize, maxLifetime);
        m_port=port;
        start();
    }

    public ResolveCache(int maxSize, long maxLifetime, String broadcastAddress, int port) throws Exception {
        cache = new LruMapCache(maxSize, maxLifetime);
        m_port=port;
        m_broadcastAddress=new InetSocketAddress(broadcastAddress, port);
        start();
    }

    /**
     * Opens a nonblocking, broadcast-enabled datagram channel on m_port, registers it for reads
     * and starts the worker thread; the addresses are worked out before the already-started check,
     * so a repeat call still reads the local address before it throws.
     */
    public synchronized void start() throws Exception {
        m_localAddress=getLocalAddress();
        // Only when no broadcast address came from a constructor.
        if (m_broadcastAddress==null) {
            m_broadcastAddress=new InetSocketAddress(getBroadcastAdress(m_localAddress), m_port);
        }

        if (m_thread!=null&&m_thread.isAlive()) {
            throw new Exception("cache has already started");
        }else {
            m_encoder=Charset.forName("ISO-8859-1").newEncoder();
            m_decoder=Charset.forName("ISO-8859-1").newDecoder();
            m_selector=Selector.open();
            m_channel=DatagramChannel.open();
            // Binding to the wildcard address on m_port lets the channel receive broadcasts sent
            // to that port.
            m_channel.socket().bind(new InetSocketAddress(m_port));
            m_channel.socket().setBroadcast(true);
            m_channel.configureBlocking(false);
            m_channel.register(m_selector, SelectionKey.OP_READ);
            packetBuffer=ByteBuffer.allocateDirect(MAX_PACKET_SIZE);
            charBuffer=CharBuffer.allocate(MAX_PACKET_SIZE);
            m_thread=new Thread(this,"Resolve-Cache-Thread");
            m_thread.start();
        }
    }

    /**
     * Returns the first site-local address in interface enumeration order, and throws
     * SocketException when no interface has one.
     */
    protected InetAddress getLocalAddress() throws SocketException {
        for (Enumeration interfaces=NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
            NetworkInterface ni=(NetworkInterface)interfaces.nextElement();
            for (Enumeration addresses=ni.getInetAddresses(); addresses.hasMoreElements();) {
                InetAddress address=(InetAddress)addresses.nextElement();
                if (!address.isLoopbackAddress()&&!address.isAnyLocalAddress()){
                    if (address.isSiteLocalAddress()) {
                        return address;
                    }
                }
            }
        }
        throw new SocketException("can't obtain local site address");
    }

    protected InetAddress getBroadcastAdress(InetAddress localAddress) throws UnknownHostException {
        byte[] bytes=localAddress.getAddress();
        bytes[3]=(byte)0xff;
        return InetAddress.getByAddress(bytes);
    }

    public int getSize() {
        return cache.getSize();
    }

    public int getMaxSize() {
        return cache.getMaxSize();
    }

    public void setMaxSize(int maxSize) {
        cache.setMaxSize(maxSize);
    }

    public int getNumElements() {
        return cache.getNumElements();
    }

    /**
     * The Resolvable gets the key before the value is stored, and it decides when to call
     * resolve(key) back.
     */
    public Cacheable put(Object key, Cacheable object) {
        if (object instanceof Resolvable) {
            ((Resolvable)object).resolve(key, this);
        }
        return cache.put(key, object);
    }

    public Cacheable get(Object key) {
        return cache.get(key);
    }

    /**
     * Removes the key locally only; nothing is broadcast.
     */
    public void remove(Object key) {
        cache.remove(key);
    }

    public void clear() {
        cache.clear();
    }

    public Collection values() {
        return cache.values();
    }

    public Set entrySet() {
        return cache.entrySet();
    }

    public long getCacheHits() {
        return cache.getCacheHits();
    }

    public long getCacheMisses() {
        return cache.getCacheMisses();
    }

    /**
     * Nothing is queued when the packet text exceeds MAX_PACKET_SIZE; wakeup() ends the blocking
     * select(), which then reports no ready keys unless a datagram is also waiting.
     */
    public void resolve(Object key) {
        Packet p=Packet.createPacket(key);
        if (p!=null) {
            m_queue.add(p);
            m_selector.wakeup();
        }
    }

    /**
     * Loops until the thread is interrupted; an IOException from select() ends the loop and the
     * thread.
     */
    public void run() {
        try {
            while (m_thread!=null&&!m_thread.isInterrupted()) {
                int selectnum=-1;
                // A positive count means the channel has a datagram to read.
                if ((selectnum=m_selector.select())>0) {
                    // Only one channel is registered, so the selected keys are cleared rather than
                    // inspected.
                    m_selector.selectedKeys().clear();
                    log("resolve cache selector wakeup with some events ,number is ["+selectnum+"]");
                    try{
                        // One datagram is read per wakeup; flip and decode turn its bytes into
                        // text, and both buffers are cleared for their next use.
                        SocketAddress address=m_channel.receive(packetBuffer);
                        packetBuffer.flip();
                        m_decoder.decode(packetBuffer, charBuffer, true);
                        charBuffer.flip();
                        packetBuffer.clear();
                        // Text that is not a packet gives null and is ignored.
                        Packet packet=Packet.createPacket(charBuffer.toString());
                        charBuffer.clear();
                        log("resolve cache  receive one packet["+packet+"] from ["+address+"]");
                        if (packet!=null) {
                            Object key=packet.obtainKey();
                            // The received key is removed only from the local cache, with no new
                            // broadcast.
                            remove(key);
                        }
                    }catch (Exception e) {
                        log("resolve cache receive packet error",e);
                    }
                }else {
                    // No ready keys, as after wakeup(); the queue is drained only here, so packets
                    // queued while a datagram arrives wait for a later wakeup.
                    log("resolve cache selector wakeup with no events ,number is "+selectnum);
                    if (!Thread.currentThread().isInterrupted()) {
                        while (m_queue.size()>0) {
                            // Each packet leaves the queue before sending, so one whose send fails
                            // is logged and dropped.
                            Packet p=(Packet)m_queue.remove(0);
                            charBuffer.put(p.toString());
                            charBuffer.flip();
                            m_encoder.encode(charBuffer, packetBuffer, true);
                            packetBuffer.flip();
                            charBuffer.clear();
                            try {
                                m_channel.send(packetBuffer, m_broadcastAddress);
                                log("resolve cache broadcast packet ["+p+"] success.");
                            }catch (Exception e) {
                                log("resolve cache broadcast packet ["+p+"] error",e);
                            }
                            // Cleared even after a failed send so the next packet starts from an
                            // empty buffer.
                            packetBuffer.clear(); 
                        }
                    }
                }
            }
        }catch (IOException e) {
            log("resolve cache thread stop cause ",e);
        }
    }

    /**
     * Shared by all instances; logging does nothing until setLogger() sets it.
     */
    protected static PrintWriter writer;

    protected static SimpleDateFormat sdf;

    /**
     * Also creates the timestamp format used as the prefix of every log line.
     */
    public static void setLogger(PrintWriter logger) {
        writer=logger;
        sdf=new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss SSS] ");
    }

    /**
     * Write failures go to System.err instead of propagating.
     */
    private void log(String message) {
        if (writer!=null) {
            try {
                writer.write(sdf.format(new Date())+message+"\n");
                writer.flush();
            }catch (Exception e) {
                System.err.println("log for vote machine error");
                e.printStackTrace(System.err);
            }
        }
    }

    private void log(String message, Throwable e) {
        if (writer!=null) {
            try {
                writer.write(sdf.format(new Date())+message+"\n");
                e.printStackTrace(writer);
                writer.write("\n");
                writer.flush();
            }catch (Exception ex) {
                System.err.println("log for vote machine error");
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * One broadcast invalidation: the text names the key's class and value, one line each after
     * a header line.
     */
    protected static class Packet {

        private static final String HEADER = "ResolveCache.Packet";

        protected Object m_key;

        /**
         * Reads text written by toString() back, or gives null for text that is not a packet.
         */
        public static Packet createPacket(String s) {
            // The limit of 3 keeps any line breaks in the value inside the third part; fewer parts
            // or a different first line means the text is not a packet.
            String[] lines = s.split("\n", 3);
            if (lines.length < 3 || !HEADER.equals(lines[0])) {
                return null;
            }
            try {
                // Any failure to rebuild the key gives null, and the rebuilt key must still pass
                // the size check of createPacket(Object).
                return createPacket(ClassUtils.newInstance(lines[1], lines[2]));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Gives null when the packet's text would not fit in MAX_PACKET_SIZE.
         */
        public static Packet createPacket(Object key){
            Packet packet = new Packet();
            packet.m_key = key;
            // The length checked is in chars, which equals the count of encoded ISO-8859-1 bytes.
            return (packet.toString().length() > MAX_PACKET_SIZE) ? null : packet;
        }
        
        public String toString(){
            // Header, the key's class name, then its text form, which createPacket(String) reads
            // back in that order.
            return HEADER + "\n" + ClassUtils.getClassName(m_key.getClass()) + "\n" + ClassUtils.toString(m_key);
        } 
        public Object obtainKey(){
            return m_key;
        }
    }
}
