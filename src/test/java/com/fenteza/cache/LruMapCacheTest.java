/*
 * Tests LruMapCache with a Value of fixed size 10 that, acting as its own CacheListener, records
 * each removal type it hears. The tests cover least-recently-used eviction near the size limit,
 * expiry, and the type reported for each way an entry leaves.
 */
package com.fenteza.cache;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class LruMapCacheTest extends TestCase {

    static class Value implements Cacheable, CacheListener {
        List m_types = new ArrayList();
        public int getSize() { return 10; }
        public void remove(int type) { m_types.add(new Integer(type)); }
    }

    public void testLeastRecentlyUsedGoesFirstAtTheSizeLimit() {
        LruMapCache cache = new LruMapCache(100, -1L, false, "lru");
        for (int i = 0; i < 9; i++) {
            cache.put("k" + i, new Value());
        }
        // Reading k0 makes k1, not k0, the least recently used of the nine entries totalling 90.
        cache.get("k0");
        // 100 reaches the 97% mark: the cull takes the least recently used down to 90
        cache.put("k9", new Value());
        assertEquals(90, cache.getSize());
        assertNull(cache.get("k1"));
        assertNotNull(cache.get("k0"));
        assertNotNull(cache.get("k9"));
    }

    public void testExpiredEntryIsGone() throws Exception {
        LruMapCache cache = new LruMapCache(1000, 50L, false, "expiry");
        cache.put("old", new Value());
        // 80 ms is past the 50L given to the constructor, and "old" is expected to be gone by
        // then.
        Thread.sleep(80);
        cache.put("new", new Value());
        assertNull(cache.get("old"));
        assertNotNull(cache.get("new"));
        assertEquals(1, cache.getNumElements());
        assertEquals(10, cache.getSize());
    }

    public void testListenerHearsEachRemovalWithItsType() throws Exception {
        LruMapCache cache = new LruMapCache(1000, 50L, false, "listener");
        Value removed = new Value(), expired = new Value(), synced = new Value(), replaced = new Value();
        cache.put("a", removed);
        cache.put("b", expired);
        cache.put("c", synced);
        cache.put("d", replaced);
        cache.remove("a");
        cache.remove("c", 3);
        cache.put("d", new Value());
        Thread.sleep(80);
        cache.deleteExpiredEntries();
        // Expected types are 2 for remove(key), 3 for remove(key, 3), 1 for the expiry of "b", and
        // none when put replaces "d".
        assertEquals("[2]", removed.m_types.toString());
        assertEquals("[1]", expired.m_types.toString());
        assertEquals("[3]", synced.m_types.toString());
        assertEquals("[]", replaced.m_types.toString());
        // The replacing value for "d" expires as well, so nothing is left.
        assertEquals(0, cache.getSize());
    }
}
