/*
 * Tests LruTreeCache. Re-putting one key must count its size once, and a later cull must keep the
 * total at or under 97 while keeping the newest key. A key put again after removal is timed from
 * the new put, and a key that is not Comparable is refused with nothing stored.
 */
package com.fenteza.cache;

import junit.framework.TestCase;

public class LruTreeCacheTest extends TestCase {

    public void testRePutKeepsTheSizeRight() {
        LruTreeCache cache = new LruTreeCache(100);
        for (int i = 0; i < 10; i++) {
            cache.put("key", new LruMapHierarchicalCache.Item("12345"));
        }
        // "12345" counts 5 once, not 50.
        assertEquals(5, cache.getSize());
        assertEquals(1, cache.getNumElements());
        // a cull after many re-puts walks only live entries
        for (int i = 0; i < 30; i++) {
            cache.put("k" + i, new LruMapHierarchicalCache.Item("1234"));
        }
        // 5 + 30 x 4 = 125 exceeds 100, so a cull must have run.
        assertTrue(cache.getSize() <= 97);
        assertNotNull(cache.get("k29"));
        assertNull(cache.get("key"));
    }

    public void testKeyPutAgainAfterRemoveExpiresFromItsOwnPut() throws Exception {
        LruTreeCache cache = new LruTreeCache(100, 500L);
        cache.put("key", new LruMapHierarchicalCache.Item("1"));
        Thread.sleep(300);
        cache.remove("key");
        cache.put("key", new LruMapHierarchicalCache.Item("2"));
        // This is 600 ms after the first put but only 300 ms after the second, which is within
        // 500.
        Thread.sleep(300);
        assertNotNull(cache.get("key"));
    }

    public void testKeyThatIsNotComparableIsRefused() {
        LruTreeCache cache = new LruTreeCache();
        try {
            cache.put(new Object(), new LruMapHierarchicalCache.Item("x"));
            fail();
        } catch (RuntimeException e) {
            assertEquals(0, cache.getNumElements());
        }
    }
}
