/*
 * Callback taking one key; ResolveCache broadcasts an invalidation for it.
 */
package com.fenteza.cache;

public interface Resolve {
    public void resolve(Object key);
}
