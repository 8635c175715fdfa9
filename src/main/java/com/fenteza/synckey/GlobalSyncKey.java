/*
 * Wraps one object as a Cacheable entry whose reported size is always 1; SynchronizeManager stores
 * one of these for each key string.
 */
package com.fenteza.synckey;

import com.fenteza.cache.Cacheable;

public class GlobalSyncKey implements Cacheable {

    protected Object obj;

    public GlobalSyncKey(Object object) {
        obj = object;
    }

    public Object getObject() {
        return obj;
    }

    public int getSize() {
        return 1;
    }

}
