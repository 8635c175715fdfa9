package com.fenteza.util.eventqueue;

/**
 * 事件处理接口
 * 
 * @see com.fenteza.util.eventqueue.EventQueue
 */
public interface EventListener {	
	/**
	 * 事件处理函数
     * @param regid 注册ID
	 * @param event 事件
	 */
	public void handleEvent(String regid, Event event);
}
