package com.fenteza.cache;

import java.util.Iterator;
import java.util.Map;

/**
 * Internal class to iterate over the key paths of nested caches
 */
class MyIterator implements Iterator {
    /**
     * The thread-local holds an Object[] whose slot 0 is the Iterator[] per layer and slot 2 the
     * current key per layer; every method re-reads it, so one instance must only be used on the
     * thread that built it.
     */
    private ThreadLocal m_oThreadLocal;
    private int m_iDepth;

    public MyIterator(ThreadLocal oThreadLocal, int iDepth,
            Cache oFirstLayerCache) {
        // keep the working memory
        m_oThreadLocal = oThreadLocal;
        m_iDepth = iDepth;

        // populate the working memory
        Iterator[] oIteratorArr = (Iterator[]) ((Object[]) m_oThreadLocal.get())[0];
        Object[] oKeyArr = (Object[]) ((Object[]) m_oThreadLocal.get())[2];

        // Clears stale iterators and keys left by an earlier walk on this thread, so a null
        // iterator below marks a layer not yet reached.
        for (int i = 0; i < m_iDepth; i++) {
            oIteratorArr[i] = null;
            oKeyArr[i] = null;
        }

        oIteratorArr[0] = oFirstLayerCache.entrySet().iterator();

        // Primes layers 1..depth-1 by taking the first entry of each parent; an empty parent
        // leaves the child null and stops the descent, and hasNext() then finds no entry for that
        // path.
        for (int i = 1; i < m_iDepth && oIteratorArr[i - 1] != null; i++) {
            if (oIteratorArr[i - 1].hasNext()) {
                Map.Entry oEntry = (Map.Entry) oIteratorArr[i - 1].next();
                oKeyArr[i - 1] = oEntry.getKey();
                oIteratorArr[i] = ((Cache) ((CacheObject) oEntry.getValue()).object)
                        .entrySet().iterator();
            }
        }
    }

    public boolean hasNext() {
        // fetch the working memory used for hasNext(int, Iterators[],
        // Object[])
        Iterator[] oIteratorArr = (Iterator[]) ((Object[]) m_oThreadLocal.get())[0];
        Object[] oKeyArr = (Object[]) ((Object[]) m_oThreadLocal.get())[2];
        // A working array sized for a different depth means the thread-local was set up for
        // another walk, so no keys are reported.
        if (oIteratorArr.length != m_iDepth) {
            return false;
        }

        // count from the deepest layer recursively
        for (int i = m_iDepth - 1; i >= 0; i--) {
            // Tries the deepest layer first so a parent advances only when every child below it is
            // exhausted, giving a depth-first walk.
            if (hasNext(i, oIteratorArr, oKeyArr)) {
                return true;
            }
        }

        // no next found
        return false;
    }

    private boolean hasNext(int iLevel, Iterator[] oIteratorArr,
            Object[] oKeyArr) {
        if (oIteratorArr[iLevel] == null) {
            return false;
        }

        // At the deepest layer nothing is consumed; next() takes the entry itself.
        if (iLevel == m_iDepth - 1) {
            return oIteratorArr[iLevel].hasNext();
        } else {
            // Each parent entry taken here records its key and opens its child's iterator before
            // recursing, so the key array always describes the path to the current leaf iterator.
            while (oIteratorArr[iLevel].hasNext()) {
                Map.Entry oEntry = (Map.Entry) oIteratorArr[iLevel].next();
                oKeyArr[iLevel] = oEntry.getKey();
                oIteratorArr[iLevel + 1] = ((Cache) ((CacheObject) oEntry
                        .getValue()).object).entrySet().iterator();

                // recursively call the sub-layer
                if (hasNext(iLevel + 1, oIteratorArr, oKeyArr)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Object next() {
        // fetch the working memory
        Iterator[] oIteratorArr = (Iterator[]) ((Object[]) m_oThreadLocal.get())[0];
        Object[] oKeyArr = (Object[]) ((Object[]) m_oThreadLocal.get())[2];

        // Relies on a preceding hasNext() having positioned the leaf iterator; calling next()
        // alone may throw.
        oKeyArr[m_iDepth - 1] = ((Map.Entry) oIteratorArr[m_iDepth - 1].next())
                .getKey();

        // An Object[], so the keys of each layer may be of any class. For depth 3 the result is
        // {key0, key1, leafKey}.
        Object[] oRetArray = new Object[m_iDepth];
        System.arraycopy(oKeyArr, 0, oRetArray, 0, m_iDepth);

        return oRetArray;
    }

    public void remove() {
        // do nothing
    }

}
