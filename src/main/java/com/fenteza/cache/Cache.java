package com.fenteza.cache;

import java.util.Collection;
import java.util.Set;

/**
 * A size-bounded cache; being Cacheable itself, a cache can be stored in another cache.
 */
public interface Cache extends Cacheable {
    /**
     * Bounds the summed getSize of the stored values, not the number of entries.
     */
    public int getMaxSize();
    public void setMaxSize(int maxSize);
    /**
     * Counts entries, whatever their sizes.
     */
    public int getNumElements();
    /**
     * Returns the entry that was replaced, or null.
     */
    public Cacheable put(Object key, Cacheable object);
    public Cacheable get(Object key);
    public void remove(Object key);
    public void clear();
    public Collection values();
    public Set entrySet();
    public long getCacheHits();
    public long getCacheMisses();
}
