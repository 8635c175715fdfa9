/*
 * Wraps a number string that must not be null. Equality and hash code come from that string alone,
 * so two Mobile objects with the same number find the same map or cache entry.
 */
package com.fenteza.component.authorize;

/**
 * A mobile number, usable as a cache key.
 */
public class Mobile {

    protected String m_strNumber;

    public Mobile(String strNumber) {
        if (strNumber == null) {
            throw new IllegalArgumentException("mobile number is null.");
        }
        m_strNumber = strNumber;
    }

    public boolean equals(Object obj) {
        return (obj instanceof Mobile) && m_strNumber.equals(((Mobile)obj).m_strNumber);
    }

    public int hashCode() {
        return m_strNumber.hashCode();
    }

    public String toString() {
        return m_strNumber;
    }
}
