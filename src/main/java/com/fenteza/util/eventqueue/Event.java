/*
 * Holds one queued event: a required id, a priority clamped to 1..10 and an attachment, plus the
 * enqueue time that EventQueue.add stamps through setTime. compareTo ranks events by higher
 * priority first and then by earlier time.
 */
package com.fenteza.util.eventqueue;

import java.io.Serializable;
import java.util.Date;

/**
 * 使用优先级队列来实现事件响应。
 * 高优先级的事件优于低优先级的事件，而同优先级的事件中先来的事件优先。
 */
public class Event implements Serializable,Comparable {
    
	protected int m_priority;
	protected String m_eventId;
	protected Object m_attach;
	public static final int MAX_PRIORITY = 10;
	public static final int MID_PRIORITY = 5;
	public static final int MIN_PRIORITY = 1;
	
	/**
	 * Milliseconds since the epoch when EventQueue.add accepted the event. It is zero until then,
	 * and getTime wraps it in a new Date on each call.
	 */
	protected long ct;
	
	/**
	 * 构造函数
	 * @param eventId 事件ID
     * @param priority 优先级 (Event.MAX_PRIORITY,Event.MID_PRIORITY, Event.MIN_PRIORITY)
     * @param attach 附件
	 */
	public Event(String eventId, int priority, Object attach) {
		m_eventId = eventId;    	
		if(m_eventId == null) {
			throw new IllegalArgumentException("event id is null.");
		}
		m_attach = attach;
		// Out-of-range priorities are clamped, not rejected: 15 becomes 10 and 0 becomes 1.
		if(priority > MAX_PRIORITY) priority = MAX_PRIORITY;
		if(priority < MIN_PRIORITY) priority = MIN_PRIORITY;
		m_priority = priority;
	}
	
    /**
     * 获得事件ID
     */
    public String getId() {
    	return m_eventId;
    }

	/**
	 * 获得事件携带附件。
	 */
	public Object getObject() {
		return m_attach;
	}

	/**
	 * 获得事件优先级
	 */
	public int getPriority() {
		return m_priority;
	}
	
	/**
	 * 获得事件被安排进入事件队列的时间
	 */
	public Date getTime() {
		return new Date(ct);
	}
	
	/**
	 * 设置事件优先级
	 * @param priority 优先级 (Event.MAX_PRIORITY,Event.MID_PRIORITY, Event.MIN_PRIORITY)
	 */
	protected void setPriority(int priority) {
		m_priority = priority;
	}
	
	/**
	 * 设置事件当前时间
	 */
	protected void setTime(long time) {
		ct = time;
	}

	/**
	 * Returns -1 when this event should come first. Priority 7 against 3 gives -1. With equal
	 * priorities, the smaller ct (the earlier add) gives -1, and equal priority and time give 0.
	 */
	public int compareTo(Object obj) {
		if(obj instanceof Event) {
			Event e = (Event)obj;
			if(m_priority > e.m_priority) return -1;
			if(m_priority < e.m_priority) return 1;
			if(ct < e.ct) return -1;
			if(ct > e.ct) return 1;
			return 0;
		}	
		return -1;
	}
}
