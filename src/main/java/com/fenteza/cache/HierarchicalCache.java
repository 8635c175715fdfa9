package com.fenteza.cache;

import java.util.Iterator;

/**
 * A cache of nested caches whose values are addressed by key paths, one key per layer.
 */
public interface HierarchicalCache {
    public Cacheable put(Object[] keys, Cacheable value);
    public Cacheable get(Object[] keys);
    public void remove(Object[] keys);
    public Iterator keyIterator();
    public int getLayer();
}
