package com.fenteza.cache;

import com.fenteza.util.ClassUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;

/**
 * Single-level cache on a HashMap, with LRU eviction through lastAccessedList and expiry through
 * ageList, as LruTreeCache. size is the sum of the entries' getSize values. A value that is a
 * CacheListener is told when it is dropped.
 */
public class LruMapCache implements Cache, Synchronization, Runnable {

    protected Map cachedObjectsHash;
    protected LinkedList lastAccessedList;
    protected LinkedList ageList;
    /**
     * The default 1024 * 1024 * 8 is 8,388,608 units of summed getSize.
     */
    protected int maxSize = 1024 * 1024 * 8;
    protected int size = 0;
    /**
     * Zero or less turns expiry off.
     */
    protected long maxLifetime = -1;
    protected long cacheHits;
    protected long cacheMisses = 0L;
    protected String name = "LruMapCache";

    /**
     * Null when the cache was built with check set to false.
     */
    protected Thread checkThread;

    public LruMapCache() {
        this(1024 * 1024 * 8, -1L);
    }

    public LruMapCache(int maxSize) {
        this(maxSize, -1L);
    }

    public LruMapCache(long maxLifetime) {
        this(1024 * 1024 * 8, maxLifetime);
    }

    public LruMapCache(int maxSize, long maxLifetime) {
        this(maxSize, maxLifetime, "LruMapCache");
    }

    public LruMapCache(int maxSize, long maxLifetime, String name) {
        this(maxSize, maxLifetime, true, name);
    }

    /**
     * @param check whether the cache runs its own daemon thread that deletes expired entries once
     *              a second; LruMapHierarchicalCache expires its layers from its own thread
     */
    public LruMapCache(int maxSize, long maxLifetime, boolean check, String name) {
        cachedObjectsHash = new HashMap();
        lastAccessedList = new LinkedList();
        ageList = new LinkedList();
        this.maxSize = maxSize;
        this.maxLifetime = maxLifetime;
        this.name = name;
        if (check) {
            checkThread = new Thread(this, name + " Check Thread");
            checkThread.setDaemon(true);
            checkThread.start();
        }
    }

    public int getSize() {
        return size;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        // Shrinking culls at once if the size reaches 97% of the new maximum.
        this.maxSize = maxSize;
        // Make sure that the cache hasn't grown too large.
        cullCache();
    }

    public synchronized int getNumElements() {
        return cachedObjectsHash.size();
    }

    /**
     * An earlier entry for the key is taken out first, with its size, without telling its value.
     */
    public synchronized Cacheable put(Object key, Cacheable object) {
        // Removing first keeps size and both lists free of the old entry before the new one is
        // counted.
        CacheObject retValue = (CacheObject) cachedObjectsHash.remove(key);
        if (retValue != null) {
            unlink(retValue);
        }

        int objectSize = object.getSize();

        // If the object is bigger than 90% of the max cache size, don't bother caching it.
        if (objectSize > maxSize * .9) {
            return retValue;
        }
        size += objectSize;
        CacheObject cacheObject = new CacheObject(object, objectSize);
        cachedObjectsHash.put(key, cacheObject);
        // The new key starts at the head of both lists, as the most recently used and the youngest
        // entry.
        cacheObject.lastAccessedListNode = lastAccessedList.addFirst(key);
        cacheObject.ageListNode = ageList.addFirst(key);
        cacheObject.ageListNode.timestamp = System.currentTimeMillis();
        // Culling starts at the tail, and the new value is at most the cull target, so it survives
        // the cull.
        cullCache();
        return retValue;
    }

    public synchronized Cacheable get(Object key) {
        // Expired entries are also dropped on each read, so get never returns one, with or without
        // the check thread.
        deleteExpiredEntries();
        CacheObject cacheObject = (CacheObject) cachedObjectsHash.get(key);
        if (cacheObject == null) {
            cacheMisses++;
            return null;
        }
        cacheHits++;
        // Only the access list is refreshed. The age list stays as it is, so reads do not extend
        // an entry's lifetime.
        cacheObject.lastAccessedListNode.remove();
        lastAccessedList.addFirst(cacheObject.lastAccessedListNode);
        return (Cacheable) cacheObject.object;
    }

    public void remove(Object key) {
        // Type 2 tells a CacheListener value the removal was explicit.
        remove(key, 2);
    }

    /**
     * Removes the entry and tells a CacheListener value the type of the removal.
     */
    synchronized void remove(Object key, int type) {
        // The listener is called with the cache lock held, after its entry is gone.
        CacheObject cacheObject = (CacheObject) cachedObjectsHash.remove(key);
        if (cacheObject == null) {
            return;
        }
        unlink(cacheObject);
        if (cacheObject.object instanceof CacheListener) {
            ((CacheListener) cacheObject.object).remove(type);
        }
    }

    private void unlink(CacheObject cacheObject) {
        cacheObject.lastAccessedListNode.remove();
        cacheObject.ageListNode.remove();
        // Subtracts the size recorded at put, not a fresh getSize.
        size -= cacheObject.size;
    }

    public synchronized void clear() {
        // Values are not told they are dropped. The hit and miss counts are reset as well.
        cachedObjectsHash.clear();
        lastAccessedList.clear();
        ageList.clear();
        size = 0;
        cacheHits = 0;
        cacheMisses = 0;
    }

    /**
     * The CacheObjects of the entries, copied.
     */
    public synchronized Collection values() {
        // The elements are CacheObjects, so callers unwrap the stored value through their object
        // field.
        return new ArrayList(cachedObjectsHash.values());
    }

    /**
     * The entries, copied; their values are CacheObjects.
     */
    public synchronized Set entrySet() {
        return new HashMap(cachedObjectsHash).entrySet();
    }

    public long getCacheHits() {
        return cacheHits;
    }

    public long getCacheMisses() {
        return cacheMisses;
    }

    /**
     * Removes the entries older than maxLifetime, with type 1.
     */
    synchronized void deleteExpiredEntries() {
        if (maxLifetime <= 0) {
            return;
        }
        long expireTime = System.currentTimeMillis() - maxLifetime;
        LinkedListNode node = ageList.getLast();
        // The tail holds the oldest entry, so the walk stops at the first unexpired one. Example:
        // maxLifetime 60000 at time 100000 gives expireTime 40000, and entries stamped before
        // 40000 go.
        while (node != null && expireTime > node.timestamp) {
            // remove nulls the tail node's links, so the new tail is fetched again, not followed.
            remove(node.object, 1);
            node = ageList.getLast();
        }
    }

    /**
     * At 97% of the max size, expired entries go first, then the least recently used ones until
     * the size is 10% below the max.
     */
    private synchronized void cullCache() {
        // Example: with max 1000, culling starts at size 970 and evicts down to 900.
        if (size >= maxSize * .97) {
            deleteExpiredEntries();
            int desiredSize = (int)(maxSize * .9);
            while (size > desiredSize) {
                // Evicted entries reach a listener with type 1, the same as expired ones.
                remove(lastAccessedList.getLast().object, 1);
            }
        }
    }

    public void run() {
        // Checks once a second. An interrupt during sleep ends the thread.
        while (!checkThread.isInterrupted()) {
            try {
                Thread.sleep(1000L);
                deleteExpiredEntries();
            }
            catch (InterruptedException e) {
                return;
            }
            catch (Exception e) {
                // Other failures are printed and the loop goes on, so one failing listener does
                // not stop expiry.
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the keys whose value reports needSynchronize into "sync-key" children and marks
     * each one synchronized. Null if a value is not Synchronizable or no key qualifies.
     */
    public synchronized Configuration getSynchronizeInfo() {
        DefaultConfiguration oSyncCacheConf = new DefaultConfiguration("sync-cache", "-");
        oSyncCacheConf.setAttribute("name", name);

        Iterator oEntryIter = cachedObjectsHash.entrySet().iterator();
        while (oEntryIter.hasNext()) {
            Map.Entry oEntry = (Map.Entry) oEntryIter.next();
            Object oCacheObj = ((CacheObject) oEntry.getValue()).object;
            if (!(oCacheObj instanceof Synchronizable)) {
                return null;
            }
            Synchronizable oSync = (Synchronizable) oCacheObj;
            if (oSync.needSynchronize()) {
                Object oKey = oEntry.getKey();
                DefaultConfiguration oSyncKeyConf = new DefaultConfiguration("sync-key", "-");
                // The class name and string form let doSynchronization rebuild an equal key on
                // another node. The key must survive ClassUtils.toString and
                // ClassUtils.newInstance unchanged.
                oSyncKeyConf.setAttribute("class-name", ClassUtils.getClassName(oKey.getClass()));
                oSyncKeyConf.setValue(ClassUtils.toString(oKey));
                oSyncCacheConf.addChild(oSyncKeyConf);
                // Marked while collecting, under the cache lock.
                oSync.markSynchronized();
            }
        }

        Configuration[] oConfArr = oSyncCacheConf.getChildren("sync-key");
        // Only the sync-key children decide. The name attribute alone does not count.
        return (oConfArr.length == 0) ? null : oSyncCacheConf;
    }

    /**
     * Removes each listed key with type 3; a key that cannot be rebuilt is skipped.
     */
    public synchronized void doSynchronization(Configuration oSyncCacheConf) {
        Configuration[] oSyncKeyConfArr = oSyncCacheConf.getChildren("sync-key");
        for (int i = 0; i < oSyncKeyConfArr.length; i++) {
            String strClassName = oSyncKeyConfArr[i].getAttribute("class-name", null);
            String strValue = oSyncKeyConfArr[i].getValue(null);
            // An entry missing its class or its value is skipped.
            if (strClassName == null || strValue == null) {
                continue;
            }
            try {
                // Type 3 tells a listener the removal came from another node. The rebuilt key must
                // be equal to the cached key and hash like it, as Mobile does.
                remove(ClassUtils.newInstance(strClassName, strValue), 3);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
