/*
 * Gives a stored value its key and a Resolve callback.
 */
package com.fenteza.cache;

/**
 * 未解析的网络数据在远程取回前的一个接口
 */
public interface Resolvable {
    public void resolve(Object key, Resolve resolve);
}
