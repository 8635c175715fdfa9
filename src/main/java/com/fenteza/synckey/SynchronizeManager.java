/*
 * Avalon component that hands out one shared GlobalSyncKey for each key string and keeps them in a
 * named cache. The container must call compose, contextualize, configure and initialize in that
 * order. compose looks up the CacheManager; configure then asks it for the cache named by the
 * cache-name child, which defaults to global-synckey-cache; initialize publishes this instance
 * through the static getInstance. The four setup steps each throw once initialized is set.
 */
package com.fenteza.synckey;

import com.fenteza.cache.Cache;
import com.fenteza.component.cache.CacheManager;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.component.ComponentException;
import org.apache.avalon.framework.component.ComponentManager;
import org.apache.avalon.framework.component.Composable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.thread.ThreadSafe;

public class SynchronizeManager extends AbstractLogEnabled implements Component, Composable, Contextualizable, Configurable, Initializable, Disposable, ThreadSafe {

    public static final String ROLE = "com.fenteza.synckey.SynchronizeManager";
    protected boolean initialized = false;
    protected boolean disposed = false;
    protected ComponentManager m_componentManager = null;
    protected DefaultContext m_context = null;
    protected Cache m_oCacheSyncKey;
    /**
     * Set only by initialize; getInstance returns null before that, and an instance initialized
     * later replaces it.
     */
    protected static SynchronizeManager self;
    protected CacheManager m_oCacheManager;

    public SynchronizeManager() {

    }

    public static SynchronizeManager getInstance() {
        return self;
    }

    public void compose(final ComponentManager componentManager) throws ComponentException {
        if (initialized || disposed) {
            throw new ComponentException("compose failed cause initialized or disposed");
        }
        // Only the first component manager given is kept; the lookup below always uses the kept
        // one.
        if (m_componentManager == null) {
            m_componentManager = componentManager;
        }

        m_oCacheManager = (CacheManager) m_componentManager.lookup(CacheManager.ROLE);
    }

    public void contextualize(final Context context) throws ContextException {
        if (!initialized && !disposed) {
            m_context = new DefaultContext(context);
        } else {
            throw new ContextException("contextualize failed cause initialized or disposed");
        }
    }

    public void configure(final Configuration configuration) throws ConfigurationException {
        if (!initialized && !disposed) {
            String strSyncKeyCache = configuration.getChild("cache-name").getValue("global-synckey-cache");
            // Relies on compose having already set m_oCacheManager. A missing cache fails
            // configuration here rather than later in getGlobalSyncKey.
            m_oCacheSyncKey = m_oCacheManager.getCache(strSyncKeyCache);
            if (m_oCacheSyncKey == null)
                throw new ConfigurationException("missing cache for [" + strSyncKeyCache + "].");
        } else {
            throw new ConfigurationException("configure failed cause initialized or disposed");
        }
    }

    public void initialize() throws Exception {
        if (!initialized && !disposed) {
            initialized = true;
            self = this;
        } else {
            throw new Exception("initialize failed cause initialized or disposed");
        }
    }

    public void dispose() {
        m_oCacheSyncKey.clear();
    }

    /**
     * Get-or-create under this manager's lock, so two threads asking for a missing key do not make
     * two objects. The same string yields the same GlobalSyncKey while the cache keeps returning
     * it; otherwise a new one is made and stored.
     */
    public synchronized GlobalSyncKey getGlobalSyncKey(String strKeyForKey) {
        GlobalSyncKey oSyncKey = (GlobalSyncKey) m_oCacheSyncKey.get(strKeyForKey);
        if (oSyncKey == null) {
            oSyncKey = new GlobalSyncKey(strKeyForKey);
            m_oCacheSyncKey.put(strKeyForKey, oSyncKey);
        }
        return oSyncKey;
    }
}
