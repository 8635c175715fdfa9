package com.fenteza.cache;

/**
 * What a cache keeps per entry: the value, its size and its nodes in the caches' lists.
 */
public class CacheObject implements Cacheable {

    public Object object;
    public int size;
    /**
     * In LruMapCache both nodes hold the entry's key, so a list node leads back to the map entry.
     */
    public LinkedListNode lastAccessedListNode;
    public LinkedListNode ageListNode;

    public CacheObject(Object object, int size) {
        this.object = object;
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
