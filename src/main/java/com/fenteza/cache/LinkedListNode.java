package com.fenteza.cache;

/**
 * A node of the caches' doubly linked LinkedList.
 */
public class LinkedListNode {

    public LinkedListNode previous;
    public LinkedListNode next;
    public Object object;
    /**
     * Set only on age-list nodes, in System.currentTimeMillis time. Expiry compares against it.
     */
    public long timestamp;

    public LinkedListNode(Object object, LinkedListNode next, LinkedListNode previous) {
        this.object = object;
        this.next = next;
        this.previous = previous;
    }

    /**
     * Unlinks the node from its list; a node that is not linked stays as it is.
     */
    public void remove() {
        if (previous != null) {
            previous.next = next;
        }
        if (next != null) {
            next.previous = previous;
        }
        // Nulling both links makes a second remove a no-op.
        previous = null;
        next = null;
    }
}
