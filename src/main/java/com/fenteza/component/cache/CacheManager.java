/*
 * Builds its caches once, in configure: one LruMapCache for each cache child, stored under its
 * name in a Hashtable. getCache hands the caches out, and dispose empties each one. Every cache is
 * built through the constructor that also starts the cache's own daemon check thread, which
 * deletes expired entries once a second.
 */
package com.fenteza.component.cache;

import com.fenteza.cache.Cache;
import com.fenteza.cache.LruMapCache;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * Avalon component holding named caches, each an LruMapCache of that name.
 */
public class CacheManager extends AbstractLogEnabled implements Component, Configurable, Disposable, ThreadSafe {

    public static final String ROLE = "com.fenteza.component.cache.CacheManager";
    /**
     * Hashtable's get and put are synchronized, so getCache can run alongside configure's puts.
     */
    protected Hashtable m_htCaches = new Hashtable();

    /**
     * Reads &lt;cache name="..." max-size="..." max-lifetime="..."/&gt; children; a lifetime of -1
     * keeps entries until they are culled.
     */
    public void configure(final Configuration configuration) throws ConfigurationException {
        Configuration[] oCacheConf = configuration.getChildren("cache");
        for (int i = 0; i < oCacheConf.length; i++) {
            // The name has no default, so a cache child without one makes getAttribute throw
            // ConfigurationException. A repeated name replaces the earlier cache in the table.
            String strName = oCacheConf[i].getAttribute("name");
            // Defaults to 1024 * 1024 * 8 = 8388608, counted as the sum of the entries' getSize
            // values.
            int iMaxSize = oCacheConf[i].getAttributeAsInteger("max-size", 1024 * 1024 * 8);
            long lMaxLifetime = oCacheConf[i].getAttributeAsLong("max-lifetime", -1L);
            m_htCaches.put(strName, new LruMapCache(iMaxSize, lMaxLifetime, strName));
        }
    }

    /**
     * Returns null for a name no cache has.
     */
    public Cache getCache(String strName) {
        return (Cache) m_htCaches.get(strName);
    }

    /**
     * Empties every cache and resets its hit and miss counts; the caches stay registered under
     * their names.
     */
    public void dispose() {
        for (Iterator it = m_htCaches.values().iterator(); it.hasNext();) {
            ((Cache) it.next()).clear();
        }
    }
}
