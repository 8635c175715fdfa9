/*
 * Tests LruMapHierarchicalCache, which is keyed by Object[] paths with one element per layer. fill
 * builds a three-layer cache of 2 x 3 x 2 = 12 items, each with three-character text, and the
 * expected total of 36 matches a size equal to the text length. The tests cover lookups and counts
 * under a path prefix, key iteration, clearing a branch, expiry of an inner cache, stopping the
 * check thread, and synchronization, where the target drops exactly the paths the source flagged.
 */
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
                    // A path needs synchronizing when its index sum is a multiple of 3: 000, 021,
                    // 111 and 120, four of the twelve.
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
        // The second argument is the prefix length: "a1" spans 3 x 2 = 6 items, "a1","b2" spans 2,
        // and the empty prefix spans all 12.
        assertEquals(6, cache.values(new Object[] { "a1" }, 1).size());
        assertEquals(2, cache.getNumElements(new Object[] { "a1", "b2" }, 2));
        assertEquals(12, cache.values(new Object[0], 0).size());

        cache.remove(new Object[] { "a1", "b2", "c0" });
        assertNull(cache.get(new Object[] { "a1", "b2", "c0" }));
        assertEquals(11, cache.getNumElements());
        // Removing one leaf leaves 11 in all and 5 under a1.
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

    public void testTotalsCountOnlyTheLastLayer() throws Exception {
        LruMapHierarchicalCache cache = fill("totals");
        // Dropping the a1 branch leaves a0's 6 items, and 6 x 3 = 18.
        cache.clear(new Object[] { "a1" }, 1);
        assertEquals(6, cache.getNumElements());
        assertEquals(18, cache.getSize());

        // the inner cache of "x" expires with its older entry, and takes the two newer ones along
        LruMapHierarchicalCache expiring = new LruMapHierarchicalCache(2, 100000, 500L, "expiring");
        expiring.put(new Object[] { "x", "old" }, new LruMapHierarchicalCache.Item("1"));
        Thread.sleep(250);
        expiring.put(new Object[] { "x", "new1" }, new LruMapHierarchicalCache.Item("1"));
        expiring.put(new Object[] { "x", "new2" }, new LruMapHierarchicalCache.Item("1"));
        // About 600 ms have passed since "old" was put and about 350 ms since the other two, which
        // is under the 500L given.
        Thread.sleep(350);
        expiring.check();
        assertEquals(0, expiring.getNumElements());
        assertEquals(0, expiring.getSize());
    }

    public void testKeyPathsOfMixedClassesAndCheckThreadStop() throws Exception {
        LruMapHierarchicalCache cache = new LruMapHierarchicalCache(2, 100000, -1L, "mixed");
        // Key path elements of different classes come back unchanged from the iterator.
        cache.put(new Object[] { new Integer(7), "leaf" }, new LruMapHierarchicalCache.Item("1"));
        Iterator it = cache.keyIterator();
        assertTrue(it.hasNext());
        assertEquals(Arrays.asList(new Object[] { new Integer(7), "leaf" }), Arrays.asList((Object[]) it.next()));

        // The check thread is expected to end within 2 s of an interrupt.
        cache.checkThread.interrupt();
        cache.checkThread.join(2000);
        assertFalse(cache.checkThread.isAlive());
    }

    public void testSyncInfoRemovesExactlyThoseKeyPaths() {
        LruMapHierarchicalCache source = fill("source");
        LruMapHierarchicalCache target = fill("target");
        Configuration info = source.getSynchronizeInfo();
        // There is one sync-key child per flagged path.
        assertEquals(4, info.getChildren("sync-key").length);
        // marked synchronized: nothing is left to send
        assertNull(source.getSynchronizeInfo());

        target.doSynchronization(info);
        // Twelve minus the 4 synchronized paths leaves 8, and none of their index sums is a
        // multiple of 3.
        assertEquals(8, target.getNumElements());
        for (Iterator it = target.keyIterator(); it.hasNext();) {
            Object[] keys = (Object[]) it.next();
            int sum = Integer.parseInt(((String) keys[0]).substring(1)) + Integer.parseInt(((String) keys[1]).substring(1))
                    + Integer.parseInt(((String) keys[2]).substring(1));
            assertTrue(sum % 3 != 0);
        }
    }
}
