package com.fenteza.cache;

/**
 * What a cache stores; its size counts against the cache's maximum size.
 */
public interface Cacheable {
    /**
     * LruMapCache reads this once at put. Later changes to it are not counted.
     */
    public int getSize();
}
