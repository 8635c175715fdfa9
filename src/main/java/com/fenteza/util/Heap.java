/*
 * Keeps Comparable elements in a PriorityQueue; extract removes and returns the smallest, or null
 * when empty.
 */
package com.fenteza.util;

import java.util.PriorityQueue;

/**
 * 最小堆, extract() 取出按 compareTo 最小的元素
 */
public class Heap {

	protected PriorityQueue m_queue = new PriorityQueue();

	public void insert(Object o) {
		m_queue.add(o);
	}

	public Object extract() {
		return m_queue.poll();
	}

	public int size() {
		return m_queue.size();
	}
}
