/*
 * Dispatches events on one background thread to listeners registered under string ids. add stamps
 * each event and inserts it into a Heap under eventLock, and the thread launched by start takes
 * events out one at a time through extract. register keeps weak references to listeners in a map
 * from id to list and marks the id in a character trie under root, both under listenerLock. For
 * each event, the thread asks the trie for every registered id that is a prefix of the event id
 * and calls each live listener of those ids. Log output goes to whichever of a log4j Category, an
 * Avalon Logger and a PrintStream has been set.
 */
package com.fenteza.util.eventqueue;

import com.fenteza.util.Heap;
import com.fenteza.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.avalon.framework.logger.Logger;
import org.apache.log4j.Category;

/**
 * 事件响应器
 */
public class EventQueue implements Runnable {
	
	/**
	 * Pending events. add and extract touch it only inside eventLock.
	 */
	protected Heap m_eventHeap;
	/**
	 * Maps a registration id to a LinkedList of WeakReferences to listeners, so a listener the
	 * caller no longer references can be collected without unregister.
	 */
	protected Map m_listMap;
    /**
     * Two separate locks keep adding events from waiting on registration. The dispatch loop holds
     * listenerLock only while copying a list, never while a listener runs.
     */
    protected Object eventLock = new Object(){};
    protected Object listenerLock = new Object(){};
	/**
	 * Trie root with no character. Its closed flag is set only if the empty string is registered.
	 */
	protected Node root;
	protected Thread m_thread;
	protected int listenerCount = 0;
	protected int handledEventCount = 0;
	protected int addEventCount = 0;
	/**
	 * Starts at 1 for root and grows with each trie node created.
	 */
	protected int nodeCount = 0;
	
	public EventQueue() {
		m_eventHeap = new Heap();
		m_listMap = new HashMap();
		root = new Node(null, null, (char)0, false);
		nodeCount=1;
	}
	
	public int getAddEventCount() {
		return addEventCount;
	}
	
	public int getHandledEventCount() {
		return handledEventCount;
	}
	
	public int getListenerCount() {
		return listenerCount;
	} 
	
	public int getNodeCount() {
		return nodeCount;
	}
    
    /**
     * 加入事件
     * @param e 事件
     */
	public void add(Event e) {
		// The time is stamped under the lock just before insertion, so ct follows insertion order.
		// Two adds in the same millisecond get equal ct and compare as 0.
		synchronized(eventLock) {
			e.setTime(System.currentTimeMillis());
			m_eventHeap.insert(e);
			++addEventCount;
			if(logDebugEnabled || logInfoEnabled) {
				infoLog(new StringBuffer(100)
					.append("[add-event] [success] [heap:").append(m_eventHeap.size())
					.append("] [event:").append(addEventCount).append("/").append(handledEventCount)
					.append("] [listener:").append(listenerCount).append("]")
					.append(" [").append(e.getId()).append("] [").append(e.getPriority()).append("] [").append(e.getObject())
					.append("]")
					.toString());
			}
			// Wakes the dispatch thread if it is blocked in eventLock.wait.
			eventLock.notify();
		}
	}
	
	/**
	 * Returns null instead of blocking when the heap is empty; run then waits.
	 */
	protected Event extract() {
		synchronized(eventLock) {
			if(m_eventHeap.size() == 0) {
				return null;
			} else {
				return (Event)(m_eventHeap.extract());
			}
		}
	}
    
    /**
	 * 注册事件监听器。
     * @param id 监听器注册ID
	 * @param listener 监听器
	 */
	public void register(String id, EventListener listener) {
		// A null id or null listener is ignored without error.
		if(id == null || listener == null) return;
		synchronized(listenerLock) {
			List list = (List)m_listMap.get(id);
			if(list == null) {
				list = new LinkedList();
				m_listMap.put(id, list);
			}
			// The identity check keeps one entry per listener per id. The same listener may still
			// be registered under other ids, and it is then called once for each matching id.
			Iterator it = list.iterator();
			WeakReference wr = null;
			while(it.hasNext()) {
				wr = (WeakReference)(it.next());
				if(listener == wr.get()) {
					return;
				}
			}
			list.add(new WeakReference(listener));
			listenerCount++;
			// Marks the id's end node so getStartsWithId can find it. Registering the same id
			// again only sets the same flag.
			addTreeNode(root, id.toCharArray(), 0);
		}
	}
	
    /**
     * 撤销事件监听器。
     * @param id 监听器注册ID
     * @param listener 监听器
     */
	public void unregister(String id, EventListener listener) {
		if(id == null || listener == null) return;
		synchronized(listenerLock) {
			List list = (List)m_listMap.get(id);
			if(list == null) return;
			Iterator it = list.iterator();
			WeakReference wr = null;
			while(it.hasNext()) {
				wr = (WeakReference)(it.next());
				// Also drops references whose listener has been collected, so listenerCount falls
				// by every entry removed, not only the one asked for.
				if(listener == wr.get() || wr.get() == null) {
					it.remove();
					listenerCount--;
				}
			}
			// The id is unmarked in the trie only when no entries remain. Its nodes stay, so
			// nodeCount does not fall.
			if(list.size() == 0) {
				m_listMap.remove(id);
				removeTreeNode(root, id.toCharArray(), 0);
			}
		}
	}
	
	protected boolean logDebugEnabled = false;
	protected boolean logInfoEnabled = false;
	protected Category cat = null;
	protected Logger logger = null;
	protected PrintStream ps = null;
	
	/**
	 * Sets at most one flag, with debug taking precedence, and never clears a flag set earlier.
	 */
	public void setLog4j(Category c) {
		cat = c;
		if(cat.isDebugEnabled()) {
			logDebugEnabled = true;
		} else if(cat.isInfoEnabled()) {
			logInfoEnabled = true;
		}
	}
	
	public void setLogger(Logger l) {
		logger = l;
		if(logger.isDebugEnabled()) {
			logDebugEnabled = true;
		} else if(logger.isInfoEnabled()) {
			logInfoEnabled = true;
		}
	}
	
	/**
	 * Unlike the other setters, this replaces both flags outright. Those flags also gate the
	 * Category and Logger output, because infoLog and debugLog test them before any sink.
	 */
	public void setLog(PrintStream p, boolean debug, boolean info) {
		ps = p;
		logDebugEnabled = debug;
		logInfoEnabled = info;
	}
    
    /**
     * 启动事件处理线程。
     */
    public void start() {
    	// A second start while running does nothing. After stop the field is null, so start
    	// creates a fresh thread.
    	if(m_thread == null) {
    		m_thread = new Thread(this,"Event-Queue-Thread");
    		m_thread.setPriority(Thread.MAX_PRIORITY);
    		m_thread.start();
    	}    	
    }
    
    /**
     * 终止事件处理线程。
     */
    public void stop() {
    	if(m_thread != null) {
    		m_thread.interrupt();
    		m_thread = null;
    	}
    }
	
	public void run() {		
		// stop() clears m_thread, so check the running thread itself
		Thread current = Thread.currentThread();
		while(! current.isInterrupted()) {
			// Any Throwable from one pass is logged and the loop goes on, so a bad event does not
			// end the thread.
			try {
				Event e = extract();
				if(e == null) {
					synchronized(eventLock) {
						// extract and this wait take the lock separately, so an add landing
						// between them notifies nobody; the one-second timeout bounds that delay.
						// The catch re-sets the interrupt flag that wait clears, so the loop
						// condition sees it.
						try { eventLock.wait(1000); } 
						catch(InterruptedException ex) { current.interrupt(); }
					}
				} else {
					// times1 counts listener calls that returned and times2 counts those that
					// threw. Both appear in the handle-event log.
					int times1 = 0;
					int times2 = 0;
					// Example: with ids "139" and "139/my_mms" registered, event "139/my_mms/f_1"
					// reaches the listeners of both, each called with its own id. Matching is by
					// characters, so a registered "13" would match too.
					List list = getAllStartsWithId(e.getId());
					for(int i = 0; i < list.size(); i++) {
						String id = (String)(list.get(i));
						// The id's listeners are copied under listenerLock, so other threads may
						// register or unregister while the copy is delivered to.
						List listenerList = null;
						synchronized(listenerLock) {
							listenerList = (List)m_listMap.get(id);
							if(listenerList != null) listenerList = new ArrayList(listenerList);
						}
						if(listenerList != null) {
							for(int j = 0; j < listenerList.size(); j++) {
								WeakReference wr = (WeakReference)(listenerList.get(j));
								if(wr != null) {
									if(wr.get() != null) {
										EventListener el = (EventListener)wr.get();
										// Each call is caught on its own, so one failing listener
										// does not stop delivery to the rest.
										try {
											el.handleEvent(id, e);
											times1++;
											if(logDebugEnabled) {
												debugLog(new StringBuffer(100)
														.append("[invoke-listener] [success] [regid:")
														.append(id).append("] [").append(el.getClass().getName()).append("] [").append(e.getId())
														.append("] [").append(e.getPriority()).append("] [").append(e.getObject()).append("]")
														.toString());
											}
										} catch(Throwable ex) {
											times2++;
											if(logDebugEnabled) {
												debugLog(new StringBuffer(100)
														.append("[invoke-listener] [failed] [regid:")
														.append(id).append("] [").append(el.getClass().getName()).append("] [").append(e.getId())
														.append("] [").append(e.getPriority()).append("] [").append(e.getObject()).append("]\n")
														.toString(), ex);
											}
										}
									}
								}
							}
						}
					}
					// Counted even when no listener matched.
					handledEventCount++;
					if(logDebugEnabled || logInfoEnabled) {
						infoLog(new StringBuffer(100)
							.append("[handle-event] [success] [heap:").append(m_eventHeap.size())
							.append("] [event:").append(addEventCount).append("/").append(handledEventCount)
							.append("] [listener:").append(listenerCount)
							.append("] [").append(times1).append("/").append(times2)
							.append("]").append(" [").append(e.getId()).append("] [")
							.append(e.getPriority()).append("] ")
							.append("[").append(e.getObject())
							.append("] [").append(e.getTime())
							.append("] ")
							.toString());
					}
				}
			} catch(Throwable ex) {
				if(logDebugEnabled || logInfoEnabled) {
				    infoLog(new StringBuffer(100)
			            .append("[run-body] [exception]\n")
			            .toString(),ex);
				}
			}
		}
		if(logDebugEnabled || logInfoEnabled) {
		    infoLog(new StringBuffer(100)
	            .append("[run-body] [event-queue-thread-will-stopped]")
	            .toString());
		}
	}
	
	/**
	 * Writes to every sink that is set. The guard repeats the callers' check, so direct calls obey
	 * the flags too.
	 */
	protected void infoLog(String message) {
		if(logDebugEnabled || logInfoEnabled) {
			if(cat != null) {
				cat.info(message);
			}
			if(logger != null) {
				logger.info(message);
			}
			if(ps != null) {
				ps.println(message);
			}
		}
	}
	
	protected void debugLog(String message) {
		if(logDebugEnabled) {
			if(cat != null) {
				cat.debug(message);
			}
			if(logger != null) {
				logger.debug(message);
			}
			if(ps != null) {
				ps.println(message);
			}
		}
	}
	
	protected void debugLog(String message, Throwable e) {
		if(logDebugEnabled) {
			if(cat != null) {
				cat.debug(message, e);
			}
			if(logger != null) {
				logger.debug(message, e);
			}
			if(ps != null) {
				ps.println(message);
				e.printStackTrace(ps);
			}
		}
	}
	
	protected void infoLog(String message, Throwable e) {
		if(logDebugEnabled || logInfoEnabled) {
			if(cat != null) {
				cat.info(message, e);
			}
			if(logger != null) {
				logger.info(message, e);
			}
			if(ps != null) {
				ps.println(message);
				e.printStackTrace(ps);
			}
		}
	}	
	
	/**
	 * Returns the matching registered ids shortest first, which is the order run delivers in.
	 */
	protected List getAllStartsWithId(String id) {
		List list = null;
		synchronized(listenerLock) {
			list = new LinkedList();
			getStartsWithId(root, id.toCharArray(), 0, list);
		}
		return list;
	}
	
	/**
	 * Walks down the trie along chars, adding the prefix that ends at each closed node, including
	 * the full id, and stops when a character has no child. Example: the trie holds "ab" and
	 * "abcd" and the query is "abc". At b the node is closed, so "ab" is added. At c, offset 3
	 * equals the length and c is not closed, so the result is ["ab"].
	 */
	protected void getStartsWithId(Node rootNode, char[] chars, int offset, List list) {
		if(chars.length == offset) {
			if(rootNode.closed) {
				list.add(new String(chars, 0, offset));
			}
			return;
		} else {
			if(rootNode.closed) {
				list.add(new String(chars, 0, offset));
			}
			Node child = rootNode.getChild(chars[offset]);
			if(child != null) {
				offset++;
				getStartsWithId(child, chars, offset, list);
			} else {
				return;
			}
		}
	}
	
	/**
	 * Creates missing nodes one character at a time, counting each in nodeCount, then marks the
	 * last node closed.
	 */
	protected void addTreeNode(Node rootNode, char[] chars, int offset) {
		if(chars.length == offset) {
			if(!rootNode.closed) rootNode.closed = true;
		} else {
			Node child = rootNode.getChild(chars[offset]);
			if(child == null) {
				child = rootNode.createChild(chars[offset], false); 
				nodeCount++;
			}
			offset++;
			addTreeNode(child, chars, offset);
		}
	}
	
	/**
	 * Unmarks the end node if the whole path exists and returns quietly at the first missing
	 * character. It removes no nodes.
	 */
	protected void removeTreeNode(Node rootNode, char[] chars, int offset) {
		if(chars.length == offset) {
			if(rootNode.closed) rootNode.closed = false;
		} else {
			Node child = rootNode.getChild(chars[offset]);
			if(child == null) {
				return;
			}
			offset++;
			removeTreeNode(child, chars, offset);
		}
	}
	
	/**
	 * Trie node in first-child/next-sibling form. A node's children are the chain from firstChild
	 * along nextSibling, and closed marks that the characters from root down to here form a
	 * registered id.
	 */
	static class Node {
		char ch;
		boolean closed;
		Node firstChild;
		Node nextSibling;
		
		Node(Node f, Node n, char c, boolean cl) {
			ch = c;
			firstChild = f;
			nextSibling = n;
			closed = cl;
		}
		
		/**
		 * Linear scan of the sibling chain, so lookup cost grows with the number of distinct next
		 * characters.
		 */
		Node getChild(char c) {
			if(firstChild == null) {
				return null;
			} else {
				Node n = firstChild;
				while(n != null) {
					if(n.ch == c) {
						return n;
					}
					n = n.nextSibling;
				}
				return null;
			}
		}
		
		/**
		 * Inserts the new node right after firstChild: creating a, then b, then c chains them as
		 * a, c, b, which getChild does not care about. It does not check for an existing child
		 * with c; callers look first.
		 */
		Node createChild(char c, boolean cl) {
			if(firstChild == null) {
				firstChild = new Node(null, null, c, cl);
				return firstChild;
			} else {
				Node n = new Node(null, firstChild.nextSibling, c, cl);
				firstChild.nextSibling = n;
				return n;
			}
		}
	}
	
	/**
	 * Manual trie check. It inserts n strings from StringUtils.randomIntegerString(k), with k
	 * below m, straight into the trie, prints them sorted, and then for each stdin line prints
	 * every inserted string that is a prefix of it.
	 */
	public static void main(String[] args) throws Exception {
		EventQueue eq = new EventQueue();
		int n,m;
		n = Integer.parseInt(args[0]);
		m = Integer.parseInt(args[1]);
		Random r = new Random();
		List l = new LinkedList();
		for(int i=0; i<n; i++) {
			int k = r.nextInt(m);
			if(k<0) k = -k;
			String s = StringUtils.randomIntegerString(k);
			l.add(s);
			eq.addTreeNode(eq.root, s.toCharArray(), 0);
		}
		String[] ss = (String[]) l.toArray(new String[0]);
		Arrays.sort(ss);
		System.out.println("========================================================");
		for(int i=0; i<ss.length; i++) {
			System.out.println("[" + i + "]:" + ss[i]);
		}
		System.out.println("--------------------------------------------------------");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    	String line = null;
    	while((line = reader.readLine()) != null) {
    		System.out.println("All StartsWith Id:");
    		l = eq.getAllStartsWithId(line);
    		for(int i=0; i<l.size(); i++) {
    			System.out.println("[" + i + "]" + l.get(i));
    		}
    		System.out.println("Done.");
    	}
	}

}
