/*
 * Lets an object say whether it needs synchronizing and mark itself synchronized.
 */
package com.fenteza.cache;

public interface Synchronizable {
    public boolean needSynchronize();
    public void markSynchronized();
}
