package com.fenteza.cache;

/**
 * A cached value that is told when the cache drops it.
 */
public interface CacheListener {
    /**
     * @param type 1 for expiry or the LRU cull, 2 for remove(key), 3 for a removal that comes
     *             from another node's synchronization
     */
    public void remove(int type);
}
