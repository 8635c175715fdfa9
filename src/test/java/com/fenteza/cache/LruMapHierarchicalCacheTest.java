package com.fenteza.cache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Arrays;

import junit.framework.TestCase;

import org.apache.avalon.framework.configuration.Configuration;

public class LruMapHierarchicalCacheTest extends TestCase {

    static class SyncItem extends LruMapHierarchicalCache.Item implements Synchronizable {
        boolean m_bNeed;
        SyncItem(String value, boolean need) { super(value); m_bNeed = need; }
        public boolean needSynchronize() { return m_bNeed; }
        public void markSynchronized() { m_bNeed = false; }
    }

    private LruMapHierarchicalCache fill(String name) {
        LruMapHierarchicalCache cache = new LruMapHierarchicalCache(3, 100000, -1L, name);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 2; k++) {
                    cache.put(new Object[] { "a" + i, "b" + j, "c" + k },
                            new SyncItem("" + i + j + k, (i + j + k) % 3 == 0));
                }
            }
        }
        return cache;
    }

    public void testKeyPathsThroughThreeLayers() {
        LruMapHierarchicalCache cache = fill("paths");
        assertEquals(12, cache.getNumElements());
        assertEquals(36, cache.getSize());
        assertEquals("120", ((LruMapHierarchicalCache.Item) cache.get(new Object[] { "a1", "b2", "c0" })).value);
        assertNull(cache.get(new Object[] { "a9", "b2", "c0" }));
        assertEquals(6, cache.values(new Object[] { "a1" }, 1).size());
        assertEquals(2, cache.getNumElements(new Object[] { "a1", "b2" }, 2));
        assertEquals(12, cache.values(new Object[0], 0).size());

        cache.remove(new Object[] { "a1", "b2", "c0" });
        assertNull(cache.get(new Object[] { "a1", "b2", "c0" }));
        assertEquals(11, cache.getNumElements());
        assertEquals(5, cache.getNumElements(new Object[] { "a1" }, 1));

        Set paths = new HashSet();
        int count = 0;
        for (Iterator it = cache.keyIterator(); it.hasNext(); count++) {
            Object[] keys = (Object[]) it.next();
            assertEquals(3, keys.length);
            paths.add(Arrays.asList(keys));
        }
        assertEquals(11, count);
        assertEquals(11, paths.size());
        assertTrue(paths.contains(Arrays.asList(new Object[] { "a0", "b1", "c1" })));
    }

    public void testSyncInfoRemovesExactlyThoseKeyPaths() {
        LruMapHierarchicalCache source = fill("source");
        LruMapHierarchicalCache target = fill("target");
        Configuration info = source.getSynchronizeInfo();
        assertEquals(4, info.getChildren("sync-key").length);
        // marked synchronized: nothing is left to send
        assertNull(source.getSynchronizeInfo());

        target.doSynchronization(info);
        assertEquals(8, target.getNumElements());
        for (Iterator it = target.keyIterator(); it.hasNext();) {
            Object[] keys = (Object[]) it.next();
            int sum = Integer.parseInt(((String) keys[0]).substring(1)) + Integer.parseInt(((String) keys[1]).substring(1))
                    + Integer.parseInt(((String) keys[2]).substring(1));
            assertTrue(sum % 3 != 0);
        }
    }
}
