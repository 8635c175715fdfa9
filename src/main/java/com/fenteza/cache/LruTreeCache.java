package com.fenteza.cache;

import com.fenteza.util.AVLTree;

import java.util.Collection;
import java.util.Set;

/**
 * Single-level cache ordered by Comparable keys in an AVL tree, with LRU eviction through
 * lastAccessedList and expiry through ageList. size is the sum of the entries' getSize values.
 */
public final class LruTreeCache implements Cache {

    protected AVLTree  cachedObjectsTree;
    protected LinkedList lastAccessedList;
    protected LinkedList ageList;
    protected int maxSize = 1024 * 1024 * 8;
    protected int size = 0;
    protected long maxLifetime = -1;
    protected long cacheHits;
    protected long cacheMisses = 0L;

    public LruTreeCache() {
        cachedObjectsTree = new AVLTree();
        lastAccessedList = new LinkedList();
        ageList = new LinkedList();
    }

    public LruTreeCache(int maxSize) {
        this();
        this.maxSize = maxSize;
    }

    public LruTreeCache(long maxLifetime) {
        this();
        this.maxLifetime = maxLifetime;
    }

    public LruTreeCache(int maxSize, long maxLifetime) {
        this();
        this.maxSize = maxSize;
        this.maxLifetime = maxLifetime;
    }
    public int getSize() {
        return size;
    }
    /**
     * Returns the maximum size of the cache. If the cache grows larger than
     * the maximum size, the least recently accessed objects will be deleted.
     *
     * @return the maximum size of the cache, in bytes.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Sets the maximum size of the cache.
     *
     * @param maxSize the maximum size of the cache, in bytes.
     */
    public synchronized void setMaxSize(int maxSize) {
        // Lowering the limit evicts at once, under the same lock as put.
        this.maxSize = maxSize;
        // Make sure that the cache hasn't grown too large.
        cullCache();
    }

    /**
     * Returns the number of elements in the cache.
     *
     * @return the number of elements in the cache.
     */
    public synchronized int getNumElements() {
        return cachedObjectsTree.size();
    }

    public synchronized Cacheable put(Object key, Cacheable object) {

        Comparable compare = null;
        if (key instanceof Comparable) {
            compare = (Comparable)key;
        }
        else {
            throw new RuntimeException("The key doesn't implement java.lang.Comparable interface.");
        }

        // Any earlier entry for the key is taken out as remove() does, with its list node and its
        // size.
        Cacheable retValue = (Cacheable) cachedObjectsTree.find(compare);
        remove(key);

        int objectSize = object.getSize();

        // If the object is bigger than 90% of the max cache size, don't bother
        // caching it.
        if (objectSize > maxSize * .9) {
            return retValue;
        }
        size += objectSize;
        CacheObject cacheObject = new CacheObject(object, objectSize);
        cachedObjectsTree.insert(compare, cacheObject);
        LinkedListNode lastAccessedNode = lastAccessedList.addFirst(key);
        cacheObject.lastAccessedListNode = lastAccessedNode;
        // The age node gets the time of insertion and is never refreshed by get, so expiry counts
        // from the put, not from the last access.
        LinkedListNode ageNode = ageList.addFirst(key);
        ageNode.timestamp = System.currentTimeMillis();
        cacheObject.ageListNode = ageNode;
        cullCache();
        return retValue;
    }

    public synchronized Cacheable get(Object key) {

        Comparable compare = null;
        if (key instanceof Comparable) {
            compare = (Comparable)key;
        }
        else {
            throw new RuntimeException("The key doesn't implement java.lang.Comparable interface.");
        }

        // See if the object is in cache. If not, return null.
        deleteExpiredEntries();
        CacheObject cacheObject = (CacheObject)cachedObjectsTree.find(compare);
        if (cacheObject == null) {
            // Cache miss, return null.
            cacheMisses++;
            return null;
        }
        // Cache hit, return element.
        cacheHits++;
        // Moving the node to the front keeps the tail of lastAccessedList as the least recently
        // used key for cullCache.
        cacheObject.lastAccessedListNode.remove();
        lastAccessedList.addFirst(cacheObject.lastAccessedListNode);
        return (Cacheable)cacheObject.object;
    }

    public synchronized void remove(Object key) {

        Comparable compare = null;
        if (key instanceof Comparable) {
            compare = (Comparable)key;
        }
        else {
            throw new RuntimeException("The key doesn't implement java.lang.Comparable interface.");
        }

        // See if the object is in cache. If not, return.
        CacheObject cacheObject = (CacheObject) cachedObjectsTree.find(compare);
        if (cacheObject == null) {
            return;
        }

        // Otherwise, remove the object.
        cachedObjectsTree.remove(compare);
        cacheObject.lastAccessedListNode.remove();
        cacheObject.lastAccessedListNode = null;
        // The age node goes too, so a later put of the key is not expired by the old one.
        cacheObject.ageListNode.remove();
        size -= cacheObject.size;
    }

    public synchronized void clear() {
        lastAccessedList.clear();
        lastAccessedList = new LinkedList();
        ageList.clear();
        ageList = new LinkedList();
        size = 0;
        cacheHits = 0;
        cacheMisses = 0;
        cachedObjectsTree = new AVLTree();
    }

    /**
     * values and entrySet throw, so this cache cannot serve as an inner layer where
     * LruMapHierarchicalCache walks or clears with them.
     */
    public Collection values() {
        throw new RuntimeException("this method not supported.");
    }

    public Set entrySet() {
        throw new RuntimeException("this method not supported.");
    }

    /**
     * Returns the number of cache hits.
     *
     * @return the number of cache hits.
     */
    public long getCacheHits() {
        return cacheHits;
    }

    /**
     * Returns the number of cache misses.
     *
     * @return the number of cache misses.
     */
    public long getCacheMisses() {
        return cacheMisses;
    }

    /**
     * Removes expired entries from the cache.
     */
    private final void deleteExpiredEntries() {
        // Check if expiration is turned on.
        if (maxLifetime <= 0) {
            return;
        }
        // Remove all expired entries.
        LinkedListNode node = ageList.getLast();
        // If there are no entries in the age list, return.
        if (node == null) {
            return;
        }
        // Determine the expireTime, which is the moment in time that elements
        // should expire from cache. Then, we can do a comparison to determine
        // if expiration should occur.
        long expireTime = System.currentTimeMillis() - maxLifetime;
        while (expireTime > node.timestamp) {
            remove(node.object);
            node.remove();
            // Get the next node.
            node = ageList.getLast();
            // If there are no more entries, return.
            if (node == null) {
                return;
            }
        }
    }

    /**
     * Clears the cache of objects if it's too big. Clearing happens in two
     * stages:
     * 1) All expired objects are cleared.
     * 2) Objects are removed in LRU fashion until the desired size is reached.
     */
    private final void cullCache() {
        // Check if the cache size is within 3% of the max. If it is, clean
        // out the cache to 10% below the max. The 3% fudge factor is to help
        // performance so that every cache addition doesn't result in a cull.
        if (size >= maxSize * .97) {
            // First, delete any old entries to see how much memory that frees.
            deleteExpiredEntries();
            int desiredSize = (int)(maxSize * .9);
            // Now, free memory until we've reached the desired cache size.
            while (size > desiredSize) {
                // Get the key and invoke the remove method on it.
                remove(lastAccessedList.getLast().object);
            }
        }
    }
}
