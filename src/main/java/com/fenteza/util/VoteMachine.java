/*
 * Elects one host among machines on an IPv4 subnet by exchanging small UDP broadcast datagrams,
 * with a single background thread owning a non-blocking channel and its selector. A constructor
 * fixes the local and broadcast addresses and checks that they match; start() binds the port, sets
 * START and launches run(), which dispatches on the current state until stop() interrupts the
 * thread. In START the machine broadcasts WHOISHOST and waits two ttl, then in READY sorts the
 * collected datagrams to become CLIENT or HOST. A CLIENT probes its host with ISALIVE and
 * broadcasts HOSTCRASH to restart the vote, while a HOST answers probes and queries. The nested
 * Packet class encodes each message as a type id plus a send timestamp, using one static buffer
 * shared by all packets.
 */
package com.fenteza.util;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/** 硬件主机代理/硬件主机选举机类.<br>
 * <p>
VoteMachine 选举机基于UDP广播协议, 由一个线程负责广播和接收. 选举机运行时每个主机都有两种状态, 
临时代理主机(hosthost)与临时代理客户机(guesthost). 整个选举机算法就是完成在任意时刻总有一个主机代理存在. <br>
状态初始为UNKNOWN, 构造后为CLOSE, 启动后为START, 之后进入READY, 再进入CLIENT或HOST.<br>
<p>主机启动时广播WHOISHOST消息并等待两个ttl. 若收到IAMHOST应答则成为客户机; 否则发送时间最早的WHOISHOST
消息的发送者成为主机, 没有收到任何消息时本机成为主机. 处于HOST状态的主机对WHOISHOST应答IAMHOST. <br>
<p>当主机把自己作为主机发布后, 客户机周期性去检测他是否还活着, 如果确定主机没有活着, 
那么客户机则会广播HOSTCRASH, 收到HOSTCRASH的客户机重新进入START状态选举主机.<br>
<p>客户机和代理主机, 可能因为某些原因没有收到消息, 比如本地网络波动, 
状态有可能因此处于一种错误状态.
*/
public final class VoteMachine implements Runnable{
  /** 状态机状态值.
   */
  public static final int UNKNOWN_STATE=0;
  /** 状态机状态值.
   */
  public static final int CLOSE_STATE=1;
  /** 状态机状态值.
   */
  public static final int START_STATE=2;
  /** 状态机状态值.
   */
  public static final int READY_STATE=3;
  /** 状态机状态值.
   */
  public static final int CLIENT_STATE=4;
  /** 状态机状态值.
   */
  public static final int HOST_STATE=5;
  /** 状态机状态名.
   */
  public static final String [] StateName={"UNKNOWN","CLOSE","START","READY","CLIENT","HOST"};
  
  /**
   * Capacity of the direct buffer allocated in start() for every send and receive; an encoded
   * Packet itself takes only 12 bytes.
   */
  public static final int MAX_PACKET_SIZE = 1024*8;
  
  /**
   * Static, so one logger serves every VoteMachine instance; while it is null the log methods
   * write nothing.
   */
  protected static PrintWriter writer;
  /**
   * Formats the time prefix of log lines, and Packet.toString uses it to print send times.
   */
  protected static SimpleDateFormat sdf=new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss SSS] ");
  
  /** 设置状态机日志.
   */
  public static void setLogger(PrintWriter logger){
    writer=logger;
    sdf=new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss SSS] ");
  }

  /**
   * Writes one line as "[STATE][time] step"; the state is read at call time, so inside setState it
   * names the state being left. A failure while writing is reported on stderr and does not
   * propagate into the election loop.
   */
  private void log(String step){
    if(null!=writer)try{
      writer.write(new StringBuffer().append("[").append(StateName[m_state]).append("]").append(sdf.format(new Date())).append(step).append("\n").toString());
      writer.flush();
    }catch(Exception ex){
      System.err.println("log for vote machine error");
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Same line format as the single-argument log, followed by the throwable's stack trace and a
   * blank line.
   */
  private void log(String step, Throwable e){
    if(null!=writer)try{
      writer.write(new StringBuffer().append("[").append(StateName[m_state]).append("]").append(sdf.format(new Date())).append(step).append("\n").toString());
      e.printStackTrace(writer);
      writer.write("\n");
      writer.flush();
    }catch(Exception ex){
      System.err.println("log for vote machine error");
      ex.printStackTrace(System.err);
    }
  }
  
  /**
   * Destination of the WHOISHOST and HOSTCRASH broadcasts: the broadcast IP combined with m_port.
   */
  private SocketAddress  	           m_broadcastAddress;
  /**
   * Compared with the sender of the earliest WHOISHOST in READY to decide whether this machine
   * wins the vote.
   */
  private InetAddress                  m_localAddress;
  /**
   * Current host; set on entering CLIENT or HOST and used as the target of ISALIVE probes. Stays
   * null until the first election finishes.
   */
  private SocketAddress                m_hostAddress;
  private int                          m_port;
  /**
   * In milliseconds; START sleeps m_ttl*2 after broadcasting, so a ttl of 1000 gives a 2000 ms
   * window for replies.
   */
  private int                          m_ttl;
  /**
   * Select timeout in CLIENT, in milliseconds: one silent period this long triggers an ISALIVE
   * probe, a second consecutive one a HOSTCRASH broadcast.
   */
  private int                          m_checkStep;
  /**
   * Volatile because run() changes it on the election thread while stop() and getState() read or
   * write it from other threads.
   */
  private volatile int                 m_state;
  private Thread                       m_thread;
  private Selector                     m_selector;
  private DatagramChannel              m_channel;
  /**
   * Reused for every datagram: each use puts or receives, flips, sends or decodes, then clears;
   * skipping the clear would leave stale bytes and a wrong position for the next datagram.
   */
  private ByteBuffer                   packetBuffer;

  /** 构造函数.
   * @param localAddress 本地主机地址
   * @param broadcastAddress 本地网络广播地址
   * @param port 广播包使用的端口
   * @param checkstep 检测的间隔时间
   * @param ttl 广播后等待应答的时间为两个ttl
   */
  public VoteMachine(InetAddress localAddress, InetAddress broadcastAddress,int port, int checkstep,int ttl)throws Exception{
    // Both addresses are used as given; checkAddress throws if the broadcast address does not
    // cover the local one.
    m_localAddress=localAddress;
    m_broadcastAddress=new InetSocketAddress(broadcastAddress,port);
    m_port=port;
    m_ttl=ttl;
    m_checkStep=checkstep;
    // Set explicitly before setState so the first log line names UNKNOWN as the previous state.
    m_state=UNKNOWN_STATE;
    setState(CLOSE_STATE);
    checkAddress();
  }
  
  /** 构造函数.
   * @param broadcastAddress 本地网络广播地址
   * @param port 广播包使用的端口
   * @param checkstep 检测的间隔时间
   * @param ttl 广播后等待应答的时间为两个ttl
   */
  public VoteMachine(InetAddress broadcastAddress,int port, int checkstep,int ttl)throws Exception{
    m_broadcastAddress=new InetSocketAddress(broadcastAddress,port);
    m_port=port;
    m_ttl=ttl;
    m_checkStep=checkstep;
    m_state=UNKNOWN_STATE;
    setState(CLOSE_STATE);
    // The local address is discovered instead of passed, and construction fails when no site-local
    // address exists.
    m_localAddress=getLocalAddress();
    if(null==m_localAddress){
      throw new Exception("can't find local address for this machine,please use other construct function");
    }    
    checkAddress();
  }
  
  /** 构造函数, 广播地址由本机地址最后一个字节置为255得到.
   * @param port 广播包使用的端口
   * @param checkstep 检测的间隔时间
   * @param ttl 广播后等待应答的时间为两个ttl
   */
  public VoteMachine(int port, int checkstep,int ttl)throws Exception{
    m_port=port;
    m_ttl=ttl;
    m_checkStep=checkstep;
    m_state=UNKNOWN_STATE;
    setState(CLOSE_STATE);
    m_localAddress=getLocalAddress();
    if(null==m_localAddress){
      throw new Exception("can't find local address for this machine,please use other construct function");
    }
    byte [] bytes=m_localAddress.getAddress();
    bytes[3]=(byte)255;
    m_broadcastAddress=new InetSocketAddress(InetAddress.getByAddress(bytes),port);
    checkAddress();
  }

  private void checkAddress()throws Exception{
    InetAddress baddress=((InetSocketAddress)m_broadcastAddress).getAddress();
    InetAddress laddress=m_localAddress;
    log("check address broad["+baddress+"],local["+laddress+"]");
    byte [] abytes=baddress.getAddress();
    byte [] bbytes=laddress.getAddress();
    byte [] cbytes=new byte[4];
    for(int i=0;i<abytes.length;i++){
      cbytes[i]=(byte)(abytes[i]|bbytes[i]);
    }
    for(int i=0;i<abytes.length;i++){
      if(cbytes[i]!=abytes[i]){
        throw new Exception("broadcast address and local address not compatible");
      }
    }
  }

  /**
   * Logs before assigning, so the message holds both the old and the new state names.
   */
  private void setState(int state){
    log("vote machine state change from ["+StateName[m_state]+"]"+" to ["+StateName[state]+"].");
    m_state=state;
  }

  public int getState(){
    return m_state;
  }

  /** 获得本地主机的宿主主机地址.
   */
  public InetAddress getHostAddress(){
    // Returns only the IP part of the stored socket address; in HOST this is the local address.
    return m_hostAddress==null?null:((InetSocketAddress)m_hostAddress).getAddress();
  }

  /** 启动 VoteMachine 服务.
   * @throws Exception 如果 VoteMachine 服务已经启动.
   */
  public synchronized void start()throws Exception{
    // Refuses to start while a previous election thread is still alive; a finished thread may be
    // replaced.
    if(null!=m_thread&&m_thread.isAlive())
      throw new Exception("vote machine has already started");
    m_selector=Selector.open();
    m_channel=DatagramChannel.open();
    try{
      // Binds the wildcard address on m_port, so datagrams for this port arrive on any interface;
      // if binding fails both resources are closed and the error is rethrown.
      m_channel.socket().bind(new InetSocketAddress(m_port));
    }catch(Exception ex){
      m_channel.close();
      m_selector.close();
      throw ex;
    }
    // Broadcast must be enabled on the socket before sending to the broadcast address.
    m_channel.socket().setBroadcast(true);
    // A channel must be non-blocking before it can be registered with a selector.
    m_channel.configureBlocking(false);
    m_channel.register(m_selector,SelectionKey.OP_READ);
    packetBuffer = ByteBuffer.allocateDirect(MAX_PACKET_SIZE);
    // START is set before the thread starts, so the first pass of run() broadcasts WHOISHOST.
    setState(START_STATE);
    m_thread=new Thread(this,"VoteMachine-Thread");
    m_thread.start();
  }

  /** 停止 VoteMachine 服务.
   */
  public synchronized void stop(){
    if(null!=m_thread){
      // The interrupt ends the run loop: it is checked by the loop conditions, wakes a blocked
      // select and raises InterruptedException in the START sleep.
      m_thread.interrupt();
      m_thread=null;
    }
    setState(CLOSE_STATE);
  }
  
  /** 选举状态机主循环: START 广播后进入 READY, READY 根据收到的消息决定成为 CLIENT 或 HOST. */
  public void run(){    
    log("vote machine started.");
    Thread currentThread = Thread.currentThread();
    try{
      while(!currentThread.isInterrupted()){
        switch(m_state){
          case START_STATE:{
            // The broadcast carries this machine's current time, which other machines compare in
            // READY.
            packetBuffer.put(Packet.getWhoIsHostPacket().getBytes());
            packetBuffer.flip();
            try{
              m_channel.send(packetBuffer, m_broadcastAddress);
              log(new StringBuffer().append("vote machine broadcast WHOISHOST packet and will sleep [").append(m_ttl*2).append("] milliseconds.").toString());
            }catch(Exception ex){
              log("vote machine broadcast WHOISHOST packet error", ex);
            }
            packetBuffer.clear();
            try{
              Thread.sleep(m_ttl*2);
            }catch(InterruptedException ex){
              //stop() interrupted the wait: keep the flag so the loop ends
              currentThread.interrupt();
              break;
            }catch(Exception ex){
              log("vote machine sleep double ttl error ",ex);
            }
            // After the wait every reply is still queued in the channel and is processed in READY.
            setState(READY_STATE);
            break;
          }
          case READY_STATE:{
            int selectnum=-1;
            ArrayList packets=new ArrayList();
            // selectNow never blocks, so this drains only what arrived during the wait; one
            // datagram is received per pass until no key is ready.
            while((selectnum=m_selector.selectNow())>0){
              // Clearing the selected-key set lets the next selectNow report the channel again
              // when more data is waiting.
              m_selector.selectedKeys().clear();
              log(new StringBuffer().append("vote machine selector wakeup with some events ,number is [").append(selectnum).append("]").toString());
              try{
                SocketAddress address=m_channel.receive(packetBuffer);
                packetBuffer.flip();
                // createPacket returns null for a datagram that cannot be decoded, and such
                // datagrams are dropped.
                Packet packet=Packet.createPacket(address,packetBuffer);
                log(new StringBuffer().append("vote machine receive one packet[").append(packet).append("] from [").append(address).append("]").toString());
                if(null!=packet){
                  packets.add(packet);
                }
              }catch(Exception ex){
                log("vote machine receive packet error", ex);
              }
              packetBuffer.clear();
            }
            int n=packets.size();
            // An IAMHOST reply takes priority over any WHOISHOST; the state check stops the loop
            // at the first one, so that sender becomes the host.
            for(int i=0;m_state==READY_STATE &&i<n;i++){
              Packet packet=(Packet)packets.get(i);
              if(packet.isIamHostPacket()){
                m_hostAddress=packet.getAddress();
                log(new StringBuffer().append("vote machine receive IAMHOST packet from [").append(m_hostAddress).append("]").toString());
                setState(CLIENT_STATE);
              }
            }
            // Starting from the current time means only WHOISHOST packets stamped strictly earlier
            // compete, and the strict comparison keeps the first of equal timestamps. Example:
            // stamps 1000 from A and 900 from B with now 3000 select B.
            long sendtime=System.currentTimeMillis();
            Packet sendPacket=null;
            for(int i=0;m_state==READY_STATE&&i<n;i++){
              Packet packet=(Packet)packets.get(i);
              if(packet.isWhoIsHostPacket()){
                long time=packet.getSendTime();
                if(time<sendtime){
                  sendtime=time;
                  sendPacket=packet;
                }
              }
            }
            if(m_state==READY_STATE&&null!=sendPacket){
              InetSocketAddress address=(InetSocketAddress)sendPacket.getAddress();
              // If the earliest query came from this machine's own address, it wins and becomes
              // HOST.
              if(address.getAddress().equals(m_localAddress)){
                m_hostAddress=address;
                log(new StringBuffer().append("vote machine receive no early WHOISHOST packet and will be host. host address[").append(m_hostAddress).append("]").toString());
                setState(HOST_STATE);
                // Each other WHOISHOST sender is told directly that this machine is now host; the
                // winning packet itself is skipped by reference.
                for(int i=0;i<n;i++){
                  Packet packet=(Packet)packets.get(i);
                  if(packet!=sendPacket&&packet.isWhoIsHostPacket()){
                    packetBuffer.put(Packet.getIamHostPacket().getBytes());
                    packetBuffer.flip();
                    try{
                      m_channel.send(packetBuffer,packet.getAddress());
                      log(new StringBuffer().append("vote machine send IAMHOST packet to [").append(packet.getAddress()).append("]").toString());
                    }catch(Exception ex){
                      log(new StringBuffer().append("vote machine send IAMHOST packet to [").append(packet.getAddress()).append("] error").toString(), ex);
                    }
                    packetBuffer.clear();
                  }
                }
              }else{
                // Another machine asked first, so it is taken as host without waiting for its
                // IAMHOST.
                m_hostAddress=address;
                log(new StringBuffer().append("vote machine receive one early WHOISHOST packet and will be client.host address[").append(m_hostAddress).append("]").toString());
                setState(CLIENT_STATE);
              }
            }
            // Reached when nothing decisive arrived, for example no datagrams at all, so this
            // machine declares itself host on its own address and port.
            if(m_state==READY_STATE){
              m_hostAddress=new InetSocketAddress(m_localAddress,m_port);
              log(new StringBuffer().append("vote machine receive no packet and will be host. host address[").append(m_hostAddress).append("]").toString());
              setState(HOST_STATE);
            }
            break;
          }
          case CLIENT_STATE:{
            // True once an ISALIVE has been sent and no ALIVE has arrived since.
            boolean waitAlive=false;
            while(CLIENT_STATE==m_state&&!currentThread.isInterrupted()){
              int selectnum=-1;
              // Waits at most m_checkStep ms; a return of 0 means the interval passed silently or
              // the thread was interrupted.
              if((selectnum=m_selector.select(m_checkStep))>0){
                m_selector.selectedKeys().clear();
                log(new StringBuffer().append("vote machine selector wakeup with some events ,number is [").append(selectnum).append("]").toString());
                try{
                  SocketAddress address=m_channel.receive(packetBuffer);
                  packetBuffer.flip();
                  Packet packet=Packet.createPacket(address,packetBuffer);
                  packetBuffer.clear();
                  log(new StringBuffer().append("vote machine  receive one packet[").append(packet).append("] from [").append(address).append("]").toString());
                  if(null!=packet){
                    // Any ALIVE clears the pending probe, so the next silent interval starts over
                    // with a fresh ISALIVE.
                    if(packet.isAlivePacket()){
                      waitAlive=false;
                      continue; //主机仍然活着
                    }
                    // A HOSTCRASH from any machine sends this one back to START for a new
                    // election; other packet types are ignored here.
                    if(packet.isHostCrashPacket()){
                      setState(START_STATE);
                    }
                  }
                }catch(Exception ex){
                  log("vote machine receive packet error",ex);
                }
              }else{
                log(new StringBuffer().append("vote machine selector wakeup with some events ,number is ").append(selectnum).toString());
                if(!currentThread.isInterrupted()){
                  // Example with checkStep 5000: after 5 s of silence an ISALIVE goes to the host,
                  // and if nothing arrives in the next 5 s HOSTCRASH is broadcast. waitAlive stays
                  // true, so each further silent interval broadcasts again until a HOSTCRASH or
                  // ALIVE is received.
                  if(waitAlive){
                    packetBuffer.put(Packet.getHostCrashPacket().getBytes());
                    packetBuffer.flip();
                    try{
                      m_channel.send(packetBuffer, m_broadcastAddress);
                      log("vote machine broadcast HOSTCRASH packet.");
                    }catch(Exception ex){
                      log("vote machine broadcast HOSTCRASH error",ex);
                    }
                    packetBuffer.clear();
                  }else{  //第一次时间到
                    packetBuffer.put(Packet.getIsAlivePacket().getBytes());
                    packetBuffer.flip();
                    try{
                      m_channel.send(packetBuffer,m_hostAddress);
                      log(new StringBuffer().append("vote machine send ISALIVE packet to host [").append(m_hostAddress).append("]").toString());
                    }catch(Exception ex){
                      log(new StringBuffer().append("vote machine send ISALIVE packet to host [").append(m_hostAddress).append("] failed").toString(),ex);
                    }
                    packetBuffer.clear();
                    waitAlive=true;
                  }
                }
              }
            }
            break;
          }
          case HOST_STATE:{
            while(HOST_STATE==m_state&&!currentThread.isInterrupted()){
              int selectnum=-1;
              // Blocks without a timeout; only an incoming datagram, a wakeup or an interrupt
              // returns control to the loop.
              if((selectnum=m_selector.select())>0){
                m_selector.selectedKeys().clear();
                log(new StringBuffer().append("vote machine selector wakeup with some events ,number is [").append(selectnum).append("]").toString());
                try{
                  SocketAddress address=m_channel.receive(packetBuffer);
                  packetBuffer.flip();
                  Packet packet=Packet.createPacket(address,packetBuffer);
                  packetBuffer.clear();
                  log(new StringBuffer().append("vote machine receive one packet[").append(packet).append("] from [").append(address).append("]").toString());
                  if(null!=packet){
                    // Answers a client's liveness probe directly to the sender's address.
                    if(packet.isIsAlivePacket()){
                      packetBuffer.put(Packet.getAlivePacket().getBytes());
                      packetBuffer.flip();
                      try{
                        m_channel.send(packetBuffer,address);
                        log(new StringBuffer().append("vote machine send ALIVE packet to [").append(address).append("]").toString());
                      }catch(Exception ex){
                        log(new StringBuffer().append("vote machine send ALIVE packet to [").append(address).append("] error").toString(),ex);
                      }
                      packetBuffer.clear();
                    }else if(packet.isWhoIsHostPacket()){
                      packetBuffer.put(Packet.getIamHostPacket().getBytes());
                      packetBuffer.flip();
                      try{
                        m_channel.send(packetBuffer,address);
                        log(new StringBuffer().append("vote machine send IAMHOST packet to [").append(address).append("]").toString());
                      }catch(Exception ex){
                        log(new StringBuffer().append("vote machine send IAMHOST packet to [").append(address).append("] error").toString(),ex);
                      }
                      packetBuffer.clear();
                    }else if(packet.isIamHostPacket()){ //子网内其他机器存在多个vote machine可能同时抢占host状态
                      // The sender of the competing IAMHOST is adopted as host and this machine
                      // becomes a client.
                      m_hostAddress=packet.getAddress();
                      setState(CLIENT_STATE);                      
                    }
                  }
                }catch(Exception ex){
                  log("vote machine receive packet error",ex);
                }
              }else{    
                log(new StringBuffer().append("vote machine selector wakeup with some events ,number is [").append(selectnum).append("]").toString());
              }               
            }
            break;
          }
        }
      }
    }catch(Exception e){
      // Any exception not caught inside a state ends the loop as well as an interrupt does.
      log("during vote machine running catch :", e);
    }finally{
      try{
        // Closing here releases the port, so a later start() can bind it again.
        m_channel.close();
        m_selector.close();
      }catch(Exception ex){
      }
      log("vote machine stoped.");
    }
  }
  
  /** 返回本机的网络地址. 
   * 返回第一个找到的非回环的站点本地地址, 找不到时返回null.
   */
  static public InetAddress getLocalAddress()throws Exception{
    try{
      // Scans interfaces in enumeration order and returns the first qualifying address of the
      // first interface that has one.
      Enumeration e = NetworkInterface.getNetworkInterfaces();
      while(e.hasMoreElements()){
        NetworkInterface ni = (NetworkInterface) e.nextElement();
        InetAddress address=null;
        for(Enumeration en=ni.getInetAddresses();en.hasMoreElements();){
          InetAddress ia=(InetAddress)en.nextElement();
          // Site-local covers the private IPv4 ranges such as 10.x, 172.16–31.x and 192.168.x;
          // loopback and wildcard addresses are skipped.
          if(!ia.isLoopbackAddress()&&!ia.isAnyLocalAddress() && ia.isSiteLocalAddress()){
            address=ia;
            break;
          }
        }
        if(null!=address){
          return address;
        }
      }
      return null;
    }catch(Exception ex){
      System.err.println("getLocalAddress error "+ex.toString());
      return null;
    }
  }

  /** VoteMachine 的数据包简单封装类.
   * 仅用于内部消息传递之用.
   */
  public static class Packet{
    /** 数据包类型的定义.
     */
    public static final int WHOISHOST=1;
    /** 数据包类型的定义.
     */
    public static final int IAMHOST=2;
    /** 数据包类型的定义.
     */
    public static final int ALIVE=3;
    /** 数据包类型的定义.
     */
    public static final int ISALIVE=4;
    /** 数据包类型的定义.
     */
    public static final int HOSTCRASH=5;
    /**
     * Indexed by packet id; index 0 is used for any id outside 1 to 5.
     */
    public static final String [] PacketName = {"UNKNOWN","WHOISHOST","IAMHOST","ALIVE","ISALIVE","HOSTCRASH"};
    
    /** 内部使用的缓冲区.
     */
    public static ByteBuffer buffer=ByteBuffer.allocateDirect(256);

    /** 产生一个"你是主机吗"的消息包.
     */
    public static Packet getWhoIsHostPacket(){
      return new Packet(WHOISHOST);
    }

    /** 产生一个"我是主机"的消息包.
     */
    public static Packet getIamHostPacket(){
      return new Packet(IAMHOST);
    }

    /** 产生一个"我还活着"的消息包.
     */
    public static Packet getAlivePacket(){
      return new Packet(ALIVE);
    }

    /** 产生一个"你还活着吗"的消息包.
     */
    public static Packet getIsAlivePacket(){
      return new Packet(ISALIVE);
    }

    /** 产生一个"主机挂了"的消息包.
     */
    public static Packet getHostCrashPacket(){
      return new Packet(HOSTCRASH);    
    }  
  
    /** 查看是否为"你是主机吗"的消息包.
     */
    public boolean isWhoIsHostPacket(){
      return id==WHOISHOST;
    }

    /** 查看是否为"我是主机"的消息包.
     */
    public boolean isIamHostPacket(){
      return id==IAMHOST;
    }

    /** 查看是否为"我还活着"的消息包.
     */
    public boolean isAlivePacket(){
      return id==ALIVE;
    }

    /** 查看是否为"主机挂了"的消息包.
     */
    public boolean isHostCrashPacket(){
      return id==HOSTCRASH;
    }

    /** 查看是否为"你还活着吗"的消息包.
     */
    public boolean isIsAlivePacket(){
      return id==ISALIVE;
    }

    
    /**
     * Returns null when decoding throws, for example a datagram shorter than 12 bytes or longer
     * than the 256-byte buffer; the stack trace goes to the logger if one is set.
     */
    public static Packet createPacket(SocketAddress address,ByteBuffer buff){
      try{
        return new Packet(buff,address);
      }catch(Exception ex){
        if(null!=writer){
          ex.printStackTrace(writer);
        }
      }
      return null;
    }
    
    /** 构造函数，按指定类型生成, 发送时间为当前时间
     */
    protected Packet(int id){
      this.id=id;
      // Stamps creation time, which is what WHOISHOST comparisons in READY use.
      sendtime=System.currentTimeMillis();
      address=null;
    }
    /** 构造函数，表示从指定的buffer中生成
     */
    protected Packet(ByteBuffer buff,SocketAddress address){
      // Copies the received bytes into the shared buffer, then reads a 4-byte id and an 8-byte
      // time in the buffer's default big-endian order. Ids outside the known types are still
      // accepted and later print as UNKNOWN.
      this.address=address;
      buffer.clear();
      buffer.put(buff);
      buffer.flip();
      id=buffer.getInt();
      sendtime=buffer.getLong();
    }

    /** 获得固有的表示本消息包的字节数组.
     */
    public byte[] getBytes(){
      // Produces the 12-byte wire form, id then send time, as a fresh array, and clears the shared
      // buffer afterwards for the next user.
      buffer.clear();
      buffer.putInt(id);
      buffer.putLong(sendtime);
      buffer.flip();
      byte [] bytes=new byte[buffer.remaining()];
      buffer.get(bytes);
      buffer.clear();
      return bytes;
    }

    public SocketAddress getAddress(){
      return address;
    }

    public long getSendTime(){
      return sendtime;
    }

    
    /**
     * Prints the type name and formatted send time, or just UNKNOWN for an id out of range.
     */
    public String toString(){
      if(id<PacketName.length&&id>0){
        return new StringBuffer().append(PacketName[id]).append(",").append(VoteMachine.sdf.format(new Date(sendtime))).toString();
      }else{
        return PacketName[0];
      }
    }
    
    /** 数据包的来源地址.
     */
    protected SocketAddress address;
    /**
     * Message type, one of the constants WHOISHOST to HOSTCRASH when the packet is well formed.
     */
    protected int id;
    /**
     * Milliseconds since the epoch on the sending machine's clock; values from different machines
     * are compared directly.
     */
    protected long sendtime;
  }

  /**
   * Command-line entry that builds a VoteMachine from flags and starts it; the election thread
   * keeps the process running after main returns.
   */
  public static void main(String args[])throws Exception{
    InetAddress address=null;
    InetAddress localaddress=null;
    int port=-1;
    int checkstep=5000;
    int ttl=1000;
    boolean help=false;
    // Each value flag consumes the following argument through ++i; -h or -H stops parsing.
    for(int i=0;!help&&i<args.length;i++){
      if(args[i].equals("-baddress")){
        // Besides setting the broadcast address, this prints the address's classification flags
        // and the local host as diagnostics.
        address=InetAddress.getByName(args[++i]);
        System.out.println(new StringBuffer().append("[isAnyLocalAddress]").append(address.isAnyLocalAddress()).toString());
        System.out.println(new StringBuffer().append("[isLinkLocalAddress]").append(address.isLinkLocalAddress()).toString());
        System.out.println(new StringBuffer().append("[isLoopbackAddress]").append(address.isLoopbackAddress()).toString());
        System.out.println(new StringBuffer().append("[isMCGlobal]").append(address.isMCGlobal()).toString());
        System.out.println(new StringBuffer().append("[isMCLinkLocal]").append(address.isMCLinkLocal()).toString());
        System.out.println(new StringBuffer().append("[isMCNodeLocal]").append(address.isMCNodeLocal()).toString());
        System.out.println(new StringBuffer().append("[isMCOrgLocal]").append(address.isMCOrgLocal()).toString());
        System.out.println(new StringBuffer().append("[isMCSiteLocal]").append(address.isMCSiteLocal()).toString());
        System.out.println(new StringBuffer().append("[isMulticastAddress]").append(address.isMulticastAddress()).toString());
        System.out.println(new StringBuffer().append("[isSiteLocalAddress]").append(address.isSiteLocalAddress()).toString());
        System.out.println(new StringBuffer().append("[localAddress]").append(InetAddress.getLocalHost()).toString());
      }
      if(args[i].equals("-laddress")){
        localaddress=InetAddress.getByName(args[++i]);
        // Prints both addresses and whether they are equal.
        System.out.println(new StringBuffer().append("[").append(address).append(",").append(localaddress).append("]").append(localaddress.equals(address)).toString());
      }else if(args[i].equals("-port")){
        port=Integer.parseInt(args[++i]);
      }else if(args[i].equals("-checkstep")){
        checkstep=Integer.parseInt(args[++i]);
      }else if(args[i].equals("-ttl")){
        ttl=Integer.parseInt(args[++i]);
      }else if(args[i].equalsIgnoreCase("-h")){
        help=true;
      }
    }
    // Port is required; checkstep and ttl default to 5000 and 1000 ms and fail only when -1 is
    // passed explicitly.
    if(help||port==-1||ttl==-1||checkstep==-1){
      System.out.println("Usage: java -cp . VoteMachine [-laddress address] [-baddress address] <-port port> [-checkstep checkstep] [-ttl ttl] [-h|H]\n");
      System.exit(1);
    }
    // All log output from every VoteMachine goes to standard output.
    VoteMachine.setLogger(new PrintWriter(System.out));
    VoteMachine vote=null;
    // Both addresses select the explicit constructor, a broadcast address alone the discovering
    // one; a -laddress given without -baddress is not passed on.
    if(null!=address&&null!=localaddress){
      vote=new VoteMachine(localaddress,address,port,checkstep,ttl);
    }else if(null!=address){
      vote=new VoteMachine(address,port,checkstep,ttl);         
    }else{
      vote=new VoteMachine(port,checkstep,ttl);         
    }
    vote.start();
  }

}
