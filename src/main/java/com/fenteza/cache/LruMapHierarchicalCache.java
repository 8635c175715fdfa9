/*
 * Stores Cacheable values under a fixed-length key path in a tree of LruMapCache instances. Each
 * of the first layer - 1 levels maps one key to a child cache, and the last level holds the
 * values. put walks the path and creates any missing child cache; get, remove and the offset-based
 * queries walk it and stop at the first missing child. The running totals of size and element
 * count are kept by measuring a leaf cache before and after each change under the instance lock. A
 * check thread started by the constructor expires entries about once a second, and the
 * Synchronization methods export and apply key lists as Avalon Configuration trees.
 */
package com.fenteza.cache;

import com.fenteza.util.ClassUtils;
import com.fenteza.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;

public class LruMapHierarchicalCache implements HierarchicalCache, Synchronization, Runnable {

  /**
   * Shared by all instances and only read to give each check thread a numeric suffix in its name.
   */
  protected static int next_thread_id = 0;

  /**
   * Guards only the creation of child caches in put, so two threads cannot both install a new
   * child for the same key. The leaf update and the totals use the instance lock instead.
   */
  protected Object initLock = new Object();

  /**
   * Passed unchanged to every LruMapCache this class creates, so it limits each node separately
   * rather than the tree as a whole.
   */
  protected int maxSize = 1024 * 1024 * 8;
  /**
   * Sum of the size changes seen in leaf caches. It is adjusted by deltas and never recomputed
   * from the tree.
   */
  protected int size = 0;

  protected int numelement = 0;
  /**
   * Passed to every node cache. The default of -1 is stored unchanged into each LruMapCache.
   */
  protected long maxLifetime = -1;

  protected long cacheHits, cacheMisses = 0L;

  /**
   * Depth of the tree, which is also the length that put, get and remove require of a key path.
   */
  protected int layer = 1;

  //per-thread iteration state handed to the key iterator
  protected ThreadLocal m_oThreadLocal = new ThreadLocal() {

    protected Object initialValue() {
      // Built once per thread on that thread's first access, with arrays sized by layer as it
      // stands at that moment.
      return new Object[] { new Iterator[layer], new Cache[layer], new Object[layer] };
    }

  };

  /**
   * Root of the tree, at depth 0.
   */
  LruMapCache firstlayer;

  Thread checkThread;

  protected String name = "LruMapHierarchicalCache";

  public LruMapHierarchicalCache(int layer) {
    this(layer, 1024 * 1024 * 8, -1);
  }

  public LruMapHierarchicalCache(int layer, int maxSize) {
    this(layer, maxSize, -1);
  }

  public LruMapHierarchicalCache(int layer, long maxLifetime) {
    this(layer, 1024 * 1024 * 8, maxLifetime);
  }

  public LruMapHierarchicalCache(int layer, int maxSize, long maxLifetime) {
    this(layer, maxSize, maxLifetime, "LruMapHierarchicalCache");
  }

  public LruMapHierarchicalCache(int layer, int maxSize, long maxLifetime, String name) {
    this.layer = layer;
    this.maxSize = maxSize;
    this.maxLifetime = maxLifetime;
    this.name = name;

    // The clamp comes after the assignment above, so a layer below 1 ends up as 1, and the clamped
    // value is also what the thread-local arrays use.
    if (layer < 1) {
      this.layer = 1;
    }

    firstlayer = new LruMapCache(maxSize, maxLifetime, false, name);

    //new thread to check the cache's size and do clean
    //注意加一个唯一的线程id
    checkThread = new Thread(this, name + " HierarchicalCache Check Thread-" + next_thread_id++);
    checkThread.start();
  }

  /**
   * Returns the maximum size of the cache.
   *
   * @return the maximum size of the cache.
   */
  public int getMaxSize() {
    return maxSize;
  }

  /**
   * Returns the layer of the cache.
   *
   * @return the layer of the cache.
   */
  public int getLayer() {
    return layer;
  }

  public void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
  }

  /**
   * Returns the number of elements in the cache.
   *
   * @return the number of elements in the cache.
   */
  public int getNumElements() {
    return numelement;
  }

  /**
   * Returns whatever the leaf cache's put returns for the last key. The totals move by the net
   * change, so replacing a 100-unit entry with a 140-unit one adds 40 to size and 0 to numelement.
   */
  public Cacheable put(Object[] keys, Cacheable value) {
    if (keys == null || value == null) {
      throw new NullPointerException("the key or cache object is null");
    }
    else if (keys.length != layer) {
      throw new RuntimeException("the sequence key length is not equal to the layer number of the hierarchical cache");
    }

    Cache child = null;
    Cache cache = firstlayer;
    Cacheable retValue = null;
    //get the last cache before the final layer
    for (int i = 0; i < layer - 1; i++) {
      child = (Cache) cache.get(keys[i]);
      if (child == null) {
        // The child is looked up again under the lock because another thread may have created and
        // stored it between the first get and entering the lock.
        synchronized (initLock) {
          child = (Cache) cache.get(keys[i]);
          if (child == null) {
            child = new LruMapCache(maxSize, maxLifetime, false, name);
            cache.put(keys[i], child);
          }
        }
      }
      cache = child;
    }

    // The before and after readings must be taken inside the same lock as remove and the check
    // thread, or concurrent changes to this leaf would be counted twice or lost.
    synchronized (this) {
      int beforeputs = cache.getSize();
      int beforeputn = cache.getNumElements();
      retValue = cache.put(keys[layer - 1], value);
      int afterputs = cache.getSize();
      int afterputn = cache.getNumElements();
      size += (afterputs - beforeputs);
      numelement += (afterputn - beforeputn);
    }
    return retValue;
  }

  /**
   * A missing intermediate cache and a missing leaf entry both count as one miss. Each hit and
   * each miss is counted under the instance lock.
   */
  public Cacheable get(Object[] keys) {
    if (keys == null) {
      throw new NullPointerException("the key or cache object is null");
    }
    else if (keys.length != layer) {
      throw new RuntimeException("the sequence key length is not equal to the layer number of the hierarchical cache");
    }

    Cache child = null;
    Cache cache = firstlayer;
    for (int i = 0; i < layer - 1; i++) {
      child = (Cache) cache.get(keys[i]);
      if (child == null) {
        cache = null;
        break;
      }
      cache = child;
    }

    synchronized (this) {
      if (cache == null) {
        cacheMisses++;
        return null;
      }

      Cacheable ob = cache.get(keys[layer - 1]);
      if (ob == null) {
        cacheMisses++;
        return null;
      }
      else {
        cacheHits++;
        return ob;
      }

    }

  }

  /**
   * The keys array must hold at least offset entries, and only the first offset are read. With
   * layer 3, offset 1 and keys[0] = A, the walk reaches A's child cache, then for each key B in it
   * the method recurses with [A, B] at offset 2, which returns that leaf's entrySet. Those sets
   * are merged into one HashSet.
   */
  public Set entrySet(Object[] keys, int offset) {
    if (keys == null) {
      throw new NullPointerException("the key or cache object is null");
    } else if (offset > (layer - 1)) {
      return Collections.unmodifiableSet( new HashSet() );
    }

    Cache child = null;
    Cache cache = firstlayer;

    //walk down to the cache at the given offset
    for (int i = 0; i < offset; i++) {
      child = (Cache) cache.get(keys[i]);
      if (child == null) {
        cache = null;
        break;
      }
      cache = child;
    }

    if (cache == null) {
      return Collections.unmodifiableSet( new HashSet() );
    }

    if (offset == layer - 1) {
      // At the leaf depth the cache's own set is returned directly, not a copy.
      return cache.entrySet();
    } else {

      // Holds the shared prefix plus one slot that the loop below overwrites for each child key.
      Object[] _keys = new Object[offset + 1];
      for (int i = 0; i < offset; i++) {
        _keys[i] = keys[i];
      }

      Set co = new HashSet();
      Set set;
      Iterator it = cache.entrySet().iterator();

      while (it.hasNext()) {
        _keys[offset] = ( (Map.Entry) it.next() ).getKey();
        set = entrySet(_keys, offset + 1);
        co.addAll(set);
      }

      return co;
    }
  }

  /**
   * Works like entrySet with the same walk and recursion, but gathers the leaf values into a
   * LinkedList, so equal values from different leaves are all kept.
   */
  public Collection values(Object[] keys, int offset) {
    if (keys == null) {
      throw new NullPointerException("the key or cache object is null");
    } else if (offset > (layer - 1)) {
      return Collections.unmodifiableCollection( new ArrayList() );
    }

    Cache child = null;
    Cache cache = firstlayer;

    //walk down to the cache at the given offset
    for (int i = 0; i < offset; i++) {
      child = (Cache) cache.get(keys[i]);
      if (child == null) {
        cache = null;
        break;
      }
      cache = child;
    }

    if (cache == null) {
      return Collections.unmodifiableCollection( new ArrayList() );
    }

    if (offset == layer - 1) {
      return cache.values();
    } else {

      Object[] _keys = new Object[offset + 1];
      for (int i = 0; i < offset; i++) {
        _keys[i] = keys[i];
      }

      Collection co = new java.util.LinkedList();
      Collection set;
      Iterator it = cache.entrySet().iterator();

      while (it.hasNext()) {
        _keys[offset] = ( (Map.Entry) it.next() ).getKey();
        set = values(_keys, offset + 1);
        co.addAll(set);
      }

      return co;
    }
  }

  /**
   * Sums the leaf element counts under the prefix. With layer 3 and offset 0, it adds
   * getNumElements() of every leaf in the tree.
   */
  public int getNumElements(Object[] keys, int offset) {
    if (keys == null) {
      throw new NullPointerException("the key or cache object is null");
    } else if (offset > (layer - 1)) {
      return 0;
    }

    Cache child = null;
    Cache cache = firstlayer;

    //walk down to the cache at the given offset
    for (int i = 0; i < offset; i++) {
      child = (Cache) cache.get(keys[i]);
      if (child == null) {
        cache = null;
        break;
      }
      cache = child;
    }

    if (cache == null) {
      return 0;
    }

    if (offset == layer - 1) {
      return cache.getNumElements();
    } else {

      Object[] _keys = new Object[offset + 1];
      for (int i = 0; i < offset; i++) {
        _keys[i] = keys[i];
      }

      int count = 0;
      Iterator it = cache.entrySet().iterator();

      while (it.hasNext()) {
        _keys[offset] = ( (Map.Entry) it.next() ).getKey();
        count += getNumElements(_keys, offset + 1);
      }

      return count;
    }
  }

  /**
   * Uses removal type 2, while doSynchronization passes 3. The value is handed on to
   * LruMapCache.remove unchanged.
   */
  public void remove(Object[] keys) {
    remove(keys, 2);
  }

  protected void remove(Object[] keys, int type) {
    if (keys == null) {
      throw new NullPointerException("the key or cache object is null");
    }
    else if (keys.length != layer) {
      throw new RuntimeException("the sequence key length is not equal to the layer number of the hierarchical cache");
    }

    Cache child = null;
    Cache cache = firstlayer;
    //get the last cache before the final layer
    for (int i = 0; i < layer - 1; i++) {
      child = (Cache) cache.get(keys[i]);
      if (child == null) {
        // A path with no cache at some level holds nothing to remove, so the call returns without
        // touching the totals. Intermediate caches that become empty are left in place.
        return;
      }
      cache = child;
    }

    synchronized (this) {
      int beforeputs = cache.getSize();
      int beforeputn = cache.getNumElements();
      // Only an LruMapCache takes the type argument; any other Cache gets the plain single-key
      // remove.
      if (cache instanceof LruMapCache) {
        ( (LruMapCache) cache).remove(keys[layer - 1], type);
      }
      else {
        cache.remove(keys[layer - 1]);
      }
      int afterputs = cache.getSize();
      int afterputn = cache.getNumElements();
      size += (afterputs - beforeputs);
      numelement += (afterputn - beforeputn);
    }

  }

  /**
   * The root is swapped for a fresh cache and the totals are zeroed before the old tree is
   * cleared, so puts made during the clear go to the new tree. The count array starts at the old
   * totals and only collects the clear's deltas; it is not applied back to the fields.
   */
  public void clear() {
    Cache cache = firstlayer;
    int count[] = new int[2];
    firstlayer = new LruMapCache(maxSize, maxLifetime, false, name);
    count[0] = size;
    count[1] = numelement;
    size      = 0;
    numelement = 0;
    cacheHits = 0;
    cacheMisses = 0;
    hierarchicalClear(cache, 0, count);
  }

  /**
   * l is the depth of cache, with 0 being firstlayer. Children are cleared before their parent,
   * because clearing the parent first would drop the references needed to reach them. Only the
   * final layer's entries are counted, as the totals count only those.
   */
  private void hierarchicalClear(Cache cache, int l, int[] count) {
    if (cache == null) {
      return;
    }
    else if (l >= layer) {
      return;
    }
    else if (l == layer - 1) {

      int beforeputs = cache.getSize();
      int beforeputn = cache.getNumElements();
      cache.clear();
      int afterputs = cache.getSize();
      int afterputn = cache.getNumElements();
      count[0] += (afterputs - beforeputs);
      count[1] += (afterputn - beforeputn);
    }
    else {
      Cache child;
      CacheObject co;
      // Values of an inner LruMapCache come back as CacheObject wrappers, and each wrapper's
      // object field is the child cache.
      Collection coll = cache.values();

      if (coll != null) {

        Iterator iterator = coll.iterator();
        while (iterator.hasNext()) {
          co = (CacheObject) iterator.next();
          child = (Cache) co.object;
          hierarchicalClear(child, l + 1, count);
        }
      }

      cache.clear();
    }
  }

  /**
   * Deltas are gathered without the instance lock while the tree is walked, then added to the
   * totals in one locked step.
   */
  protected void check() {
    LruMapCache cache = firstlayer;
    int count[] = new int[2];
    count[0] = 0;
    count[1] = 0;
    hierarchicalCheck(cache, 0, count);

    synchronized(this) {
      size += count[0];
      numelement += count[1];
    }
  }

  /**
   * Children are visited before their parent expires them. An inner cache removed from its parent
   * here is cleared, and its final-layer entries leave the totals with it.
   */
  private void hierarchicalCheck(LruMapCache cache, int l, int[] count) {
    if (cache == null) {
      return;
    }
    else if (l >= layer) {
      return;
    }
    else if (l == layer - 1) {

      // Measured under the lock that put and remove measure under, so their changes are not
      // counted twice.
      synchronized (this) {
        int beforeputs = cache.getSize();
        int beforeputn = cache.getNumElements();
        cache.deleteExpiredEntries();
        int afterputs = cache.getSize();
        int afterputn = cache.getNumElements();
        count[0] += (afterputs - beforeputs);
        count[1] += (afterputn - beforeputn);
      }
    } else{
       Collection coll;
       CacheObject co;
       LruMapCache child;

       coll = cache.values();
       if (coll != null) {

         Iterator iterator = coll.iterator();
         while (iterator.hasNext()) {
           co = (CacheObject) iterator.next();
           child = (LruMapCache) co.object;
           hierarchicalCheck(child, l + 1, count);
         }
       }

       // Inner caches can also expire their child-cache entries. This happens only after the
       // children were visited, so a subtree is scanned before its parent may drop it.
       cache.deleteExpiredEntries();
       if (coll != null) {
         // Wrappers from coll that are missing from the values left after expiry are the children
         // this call removed. Their subtrees are cleared, and the negative deltas go into count.
         Set kept = new HashSet(cache.values());
         Iterator iterator = coll.iterator();
         while (iterator.hasNext()) {
           co = (CacheObject) iterator.next();
           if (!kept.contains(co)) {
             hierarchicalClear((Cache) co.object, l + 1, count);
           }
         }
       }
    }
  }

  /**
   * offset must lie in 1..layer-1. With layer 3, offset 1 and keys[0] = A, A's child cache and all
   * the leaves under it are emptied, but A stays in the root as an empty cache. With offset 2,
   * only the leaf at [A, B] is cleared.
   */
  public void clear(Object[] keys, int offset) {
    if (keys == null) {
      throw new NullPointerException("the key or cache object is null");
    }
    else if (offset <= 0 || offset >= layer) {
      // Any offset outside that range is rejected, including 0, so clearing the whole tree goes
      // through clear().
      throw new RuntimeException("the sequence key length is not equal to the layer number of the hierarchical cache");
    }

    Cache child = null;
    Cache cache = firstlayer;
    //walk down to the cache at the given offset
    for (int i = 0; i < offset; i++) {
      child = (Cache) cache.get(keys[i]);
      if (child == null) {
        cache = null;
        break;
      }
      cache = child;
    }

    if (cache == null) {
      return;
    }

    int count[] = new int[2];
    count[0] = 0;
    count[1] = 0;
    hierarchicalClear(cache, offset, count);

    synchronized(this) {
      size += count[0];
      numelement += count[1];
    }

  }

  /**
   * Returns the number of cache hits.
   *
   * @return the number of cache hits.
   */
  public long getCacheHits() {
    return cacheHits;
  }

  /**
   * Returns the number of cache misses.
   *
   * @return the number of cache misses.
   */
  public long getCacheMisses() {
    return cacheMisses;
  }

  public int getSize() {
    return size;
  }

  /**
   * The loop stops only when the check thread is interrupted, in its sleep or between checks;
   * exceptions from check() are printed and the loop goes on.
   */
  public void run() {

    // interrupt() during sleep throws and is caught below. An interrupt that arrives while check()
    // runs is seen here on the next pass.
    while (!checkThread.isInterrupted()) {
      try {
        //sleep
        Thread.sleep(1000L);
        //clean
        check();
      }
      catch (InterruptedException e) {
        return;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Each iterator shares this instance's thread-local state and starts from the current root.
   * After clear() swaps the root, iterators created earlier still see the old tree.
   */
  public Iterator keyIterator() {
    return new MyIterator(m_oThreadLocal, layer, firstlayer);
  }

  /**
   * A demo value whose size is its string length, so a stored key string of 25 characters adds 25
   * to the totals.
   */
  public static class Item implements Cacheable {
    String value;
    Item(String value) {
      this.value = value;
    }
    public int getSize() {
      return value.length();
    }
  }

  /**
   * Each array key is read back with get, so this also changes the hit and miss counters. One
   * non-Synchronizable value ends the scan with null. Every value that needs synchronizing adds a
   * sync-key child holding the key's class name and string form, and is then marked as
   * synchronized.
   */
  public synchronized Configuration getSynchronizeInfo() {
    DefaultConfiguration oSyncCacheConf = new DefaultConfiguration("sync-cache", "-");
    oSyncCacheConf.setAttribute("name", name);

    Iterator oKeyIter = keyIterator();
    while (oKeyIter.hasNext()) {
      Object oKey = oKeyIter.next();
      // Only array keys can be passed to get as a key path. Any other key the iterator yields is
      // skipped.
      if (!oKey.getClass().isArray()) {
        continue;
      }

      Object[] oKeyArr = (Object[])oKey;
      Object oCacheObj = get(oKeyArr);
      if (oCacheObj == null) {
        continue;
      }
      else if (!(oCacheObj instanceof Synchronizable)) {
        return null;
      }

      Synchronizable oSync = (Synchronizable)oCacheObj;
      boolean bNeed = oSync.needSynchronize();
      if (bNeed) {
        DefaultConfiguration oSyncKeyConf = new DefaultConfiguration("sync-key", "-");
        oSyncKeyConf.setAttribute("class-name", ClassUtils.getClassName(oKeyArr.getClass()));
        oSyncKeyConf.setValue(ClassUtils.toString(oKeyArr));

        oSyncCacheConf.addChild(oSyncKeyConf);
        oSync.markSynchronized();
      }
    }

    Configuration[] oConfArr = oSyncCacheConf.getChildren("sync-key");
    // Null means there is nothing to send, whether getChildren returned null or an empty array.
    return ((oConfArr == null) || (oConfArr.length == 0)) ? null : oSyncCacheConf;
  }

  /**
   * Rebuilds each key path from its class name and string form and removes it with type 3.
   * Children that lack either part are skipped. A failure while rebuilding or removing is printed,
   * and the loop moves on to the next key.
   */
  public synchronized void doSynchronization(Configuration oSyncCacheConf) {
    Configuration[] oSyncKeyConfArr = oSyncCacheConf.getChildren("sync-key");
    int iLength = (oSyncKeyConfArr == null) ? 0 : oSyncKeyConfArr.length;
    for (int i = 0 ; i < iLength ; i ++) {
      String strClassName = oSyncKeyConfArr[i].getAttribute("class-name", null);
      if (strClassName == null) {
        continue;
      }
      String strValue = oSyncKeyConfArr[i].getValue(null);
      if (strValue == null) {
        continue;
      }

      Object oKey;
      try {
        oKey = ClassUtils.newInstance(strClassName, strValue);
        if (oKey.getClass().isArray()) {
          remove( (Object[]) oKey, 3);
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }

    }
  }

  public static void main(String[] args) throws Exception{

      // Demo fill of a three-layer tree with random Integer keys. The loops make the sum of
      // j*(j+1) puts for j from 0 to n-1, which is 41,650 puts for the default n = 50.
      LruMapHierarchicalCache lmhc = new LruMapHierarchicalCache(3, 1024*1024*8, -1);
      Random r = new Random();
      Object[] keys = new Object[3];

      int n = 50;
      if (args.length > 0) {
        n = Integer.parseInt(args[0]);
      }
      for (int i = 0; i < n; i++) {
        keys[0] = new Integer(r.nextInt());
        for (int j = i; j < n; j++) {
          keys[1] = new Integer(r.nextInt());
          for (int k = 0; k < j; k++) {
            keys[2] = new Integer(r.nextInt());
            String s = "" + keys[0] + keys[1] + keys[2];
            // The same keys array is reused on every put. put reads the elements while walking and
            // stores only the individual keys, not the array.
            lmhc.put(keys, new Item(s));
          }
        }
      }

      String report = "";
      String LS = System.getProperty("line.separator");
      long cachehits = lmhc.getCacheHits();
      long cachemiss = lmhc.getCacheMisses();
      int size = lmhc.getSize();
      int layer = lmhc.getLayer();
      int maxSize = lmhc.getMaxSize();
      int numelements = lmhc.getNumElements();

      report = report + "\t\t Size     :" + StringUtils.addcommas(size) + LS;
      report = report + "\t\t Layer    :" + layer + LS;
      report = report + "\t\t maxSize  :" + StringUtils.addcommas(maxSize) + LS;
      report = report + "\t\t Elements :" + StringUtils.addcommas(numelements) + LS;
      report = report + "\t\t CacheHits:" + StringUtils.addcommas(cachehits) + LS;
      report = report + "\t\t CacheMiss:" + StringUtils.addcommas(cachemiss) + LS;
      report = report + "\t\t Hit Rate :" + (( (float) cachehits * 100) / ( (float) (cachehits + cachemiss))) + "%" + LS;
      report = report + LS;

      System.err.println(report);

      System.err.println("Sleep two seconds ... ...");
      Thread.sleep(2000);

      System.err.println("call values .. ...");
      long l = System.currentTimeMillis();
      // One extra argument reads the subtree under that first key at offset 1. Two extra arguments
      // read the leaf under that key pair at offset 2. Otherwise the whole tree is read at offset
      // 0.
      if (args.length == 2) {
        keys[0] = new Integer(args[1]);
        Collection c = lmhc.values(keys, 1);
        System.err.println("size=" + c.size());
        System.err.println("size=" + lmhc.getNumElements(keys, 1) );
      } else if (args.length == 3) {
        keys[0] = new Integer(args[1]);
        keys[1] = new Integer(args[2]);
        Collection c = lmhc.values(keys, 2);
        System.err.println("size=" + c.size());
        System.err.println("size=" + lmhc.getNumElements(keys, 2) );
      } else {
        Collection c = lmhc.values(keys, 0);
        System.err.println("size=" + c.size());
        System.err.println("size=" + lmhc.getNumElements(keys, 0) );
      }

      l = System.currentTimeMillis() - l;

      System.err.println("call values method cost " + StringUtils.addcommas(l) + " ms" + LS);

      // The check thread is not a daemon and loops until it is interrupted, so the JVM would keep
      // running without this explicit exit.
      System.exit(0);
  }

}
