/*
 * Builds one commons-dbcp2 BasicDataSource for each pool child in configure and keeps the pools in
 * a LinkedHashMap. getPool() returns the pool read first, and getPool(name) returns a pool by its
 * name. dumpInfo reports each pool's active and idle connection counts. dispose closes every pool,
 * then forgets both the pools and the default.
 */
package com.fenteza.component.dbpool;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Avalon component holding named JDBC connection pools; the first one configured is the default.
 * Closing a connection gives it back to its pool.
 */
public class PoolManager extends AbstractLogEnabled implements Component, Configurable, Disposable, ThreadSafe {

    public static final String ROLE = "com.fenteza.component.dbpool.PoolManager";
    /**
     * A LinkedHashMap keeps insertion order, so dumpInfo lists the pools in the order the
     * configuration gives them.
     */
    protected Map m_oPools = new LinkedHashMap();
    /**
     * Set by the first pool that configure reads. It is null before any pool has been read and
     * again after dispose.
     */
    protected BasicDataSource m_oDefaultPool = null;

    /**
     * Reads &lt;pool name="..."&gt; children with driver, url, user, password, max-active and
     * max-idle.
     */
    public void configure(final Configuration configuration) throws ConfigurationException {
        Configuration[] oPoolConf = configuration.getChildren("pool");
        for (int i = 0; i < oPoolConf.length; i++) {
            BasicDataSource oPool = new BasicDataSource();
            // driver and url have no default, so a missing child or value makes getValue throw
            // ConfigurationException and configure stops there.
            oPool.setDriverClassName(oPoolConf[i].getChild("driver").getValue());
            oPool.setUrl(oPoolConf[i].getChild("url").getValue());
            // user and password may be absent; they are then set to null.
            oPool.setUsername(oPoolConf[i].getChild("user").getValue(null));
            oPool.setPassword(oPoolConf[i].getChild("password").getValue(null));
            // max-active is mapped onto dbcp2's maxTotal. Both limits default to 8 when the child
            // is missing.
            oPool.setMaxTotal(oPoolConf[i].getChild("max-active").getValueAsInteger(8));
            oPool.setMaxIdle(oPoolConf[i].getChild("max-idle").getValueAsInteger(8));
            // A repeated name replaces the earlier pool in the map.
            m_oPools.put(oPoolConf[i].getAttribute("name"), oPool);
            // Only the first pool read becomes the default; later pools never replace it.
            if (m_oDefaultPool == null) {
                m_oDefaultPool = oPool;
            }
        }
    }

    /**
     * Null if configure read no pool, and after dispose.
     */
    public DataSource getPool() {
        return m_oDefaultPool;
    }

    /**
     * Returns null for a name no pool has.
     */
    public DataSource getPool(String strName) {
        return (DataSource) m_oPools.get(strName);
    }

    /**
     * Builds a one-line summary such as <pool-manager size="1"><pool name="main" active="2"
     * idle="3"/></pool-manager>.
     */
    public String dumpInfo() {
        StringBuffer oBuf = new StringBuffer();
        oBuf.append("<pool-manager size=\"").append(m_oPools.size()).append("\">");
        for (Iterator it = m_oPools.entrySet().iterator(); it.hasNext();) {
            Map.Entry oEntry = (Map.Entry) it.next();
            BasicDataSource oPool = (BasicDataSource) oEntry.getValue();
            oBuf.append("<pool name=\"").append(oEntry.getKey())
                .append("\" active=\"").append(oPool.getNumActive())
                .append("\" idle=\"").append(oPool.getNumIdle()).append("\"/>");
        }
        oBuf.append("</pool-manager>");
        return oBuf.toString();
    }

    public void dispose() {
        for (Iterator it = m_oPools.values().iterator(); it.hasNext();) {
            // Each close runs in its own try, so a failure is logged and the remaining pools are
            // still closed.
            try {
                ((BasicDataSource) it.next()).close();
            } catch (Exception e) {
                getLogger().error("close pool error", e);
            }
        }
        // After this, getPool() and getPool(name) both return null.
        m_oPools.clear();
        m_oDefaultPool = null;
    }
}
