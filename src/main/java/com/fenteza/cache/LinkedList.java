package com.fenteza.cache;

/**
 * Doubly linked list around a header node, whose nodes can be unlinked and linked again in
 * constant time.
 */
public class LinkedList {

    /**
     * The header is a sentinel. Pointing it at itself when empty means linking never checks for
     * null.
     */
    private LinkedListNode head = new LinkedListNode("head", null, null);

    public LinkedList() {
        head.next = head;
        head.previous = head;
    }

    /**
     * Adds the object at the head of the list and returns its new node.
     */
    public LinkedListNode addFirst(Object object) {
        return addFirst(new LinkedListNode(object, null, null));
    }

    /**
     * Links an existing, unlinked node at the head of the list.
     */
    public LinkedListNode addFirst(LinkedListNode node) {
        // The node must be unlinked first. Otherwise its old neighbours keep pointing at it.
        node.next = head.next;
        node.previous = head;
        head.next.previous = node;
        head.next = node;
        return node;
    }

    /**
     * Returns the tail node, or null when the list is empty.
     */
    public LinkedListNode getLast() {
        LinkedListNode node = head.previous;
        // head.previous is the tail: the node added or moved to the head longest ago.
        return (node == head) ? null : node;
    }

    public void clear() {
        LinkedListNode node = getLast();
        while (node != null) {
            // Unlinking node by node nulls every node's links, not only the header's.
            node.remove();
            node = getLast();
        }
    }
}
