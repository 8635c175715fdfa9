/*
 * Tests the component manager built from conf/test.xconf. Each test gets a newly initialized
 * manager in setUp and disposes of it in tearDown, so no state carries from one test to the next.
 * The tests look up the pool, cache and synchronize managers by role and check what comes back.
 * They also check that a pooled connection returns after a failing statement, and that sync keys
 * are shared per key value.
 */
package com.fenteza.component.util;

import com.fenteza.component.cache.CacheManager;
import com.fenteza.component.dbpool.PoolManager;
import com.fenteza.synckey.SynchronizeManager;

import java.sql.Connection;
import java.sql.SQLException;

import junit.framework.TestCase;

import org.apache.avalon.framework.component.ComponentException;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;

public class FentezaComponentManagerTest extends TestCase {

    /**
     * Built again for every test. initialize must run before any lookup.
     */
    private FentezaComponentManager m_oManager;

    protected void setUp() throws Exception {
        m_oManager = new FentezaComponentManager("conf/test.xconf");
        m_oManager.initialize();
    }

    protected void tearDown() {
        // Ends this manager's lifecycle before the next test builds its own.
        m_oManager.dispose();
    }

    public void testSetsUpTheComponentsAndRefusesAnUndeclaredRole() throws Exception {
        assertTrue(m_oManager.lookup(PoolManager.ROLE) instanceof PoolManager);
        assertTrue(m_oManager.lookup(CacheManager.ROLE) instanceof CacheManager);
        // The role lookup must hand out the process-wide singleton, not a second instance.
        assertSame(SynchronizeManager.getInstance(), m_oManager.lookup(SynchronizeManager.ROLE));
        try {
            // A role the configuration does not declare must raise ComponentException rather than
            // return anything.
            m_oManager.lookup("com.fenteza.query.QueryCacheManager");
            fail();
        } catch (ComponentException e) {
        }
    }

    public void testFailingStatementGivesItsConnectionBack() throws Exception {
        PoolManager oPoolManager = (PoolManager) m_oManager.lookup(PoolManager.ROLE);
        Connection con = oPoolManager.getPool().getConnection();
        try {
            con.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE");
            fail();
        } catch (SQLException e) {
        } finally {
            // Closing in finally returns the connection even though the query threw. The dumpInfo
            // check below then expects zero active connections.
            con.close();
        }
        // dumpInfo is also the assertion message, so a failure prints the pool's state.
        assertTrue(oPoolManager.dumpInfo(), oPoolManager.dumpInfo().indexOf("active=\"0\"") > 0);
        assertNull(oPoolManager.getPool("nothing"));
        assertNull(((CacheManager) m_oManager.lookup(CacheManager.ROLE)).getCache("nothing"));
    }

    public void testSyncKeyIsSharedPerKey() throws Exception {
        SynchronizeManager oSync = (SynchronizeManager) m_oManager.lookup(SynchronizeManager.ROLE);
        // new String("a") is a distinct object equal to "a". Getting the same key back shows keys
        // are matched by value, not identity.
        assertSame(oSync.getGlobalSyncKey("a"), oSync.getGlobalSyncKey(new String("a")));
        assertNotSame(oSync.getGlobalSyncKey("a"), oSync.getGlobalSyncKey("b"));

        // A second manager is composed against the same components but configured with a
        // cache-name that no cache has. configure must reject it with ConfigurationException.
        SynchronizeManager oOther = new SynchronizeManager();
        oOther.compose(m_oManager);
        DefaultConfiguration oConf = new DefaultConfiguration("component", "-");
        DefaultConfiguration oName = new DefaultConfiguration("cache-name", "-");
        oName.setValue("no-such-cache");
        oConf.addChild(oName);
        try {
            oOther.configure(oConf);
            fail();
        } catch (ConfigurationException e) {
        }
    }
}
