/*
 * Exchanges synchronization data as an Avalon Configuration: one method gives it, another applies
 * it.
 */
package com.fenteza.cache;

import org.apache.avalon.framework.configuration.Configuration;

public interface Synchronization {
    public Configuration getSynchronizeInfo();
    public void doSynchronization(Configuration configuration);
}
