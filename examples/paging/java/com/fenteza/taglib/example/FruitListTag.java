package com.fenteza.taglib.example;

import com.fenteza.taglib.PagingListTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The example's list tag: a fixed list of fruits, or none when empty="true".
 */
public class FruitListTag extends PagingListTag {

    /**
     * "apple" repeats next to itself and "plum" sits at both ends, so item tags see both equal and
     * differing neighbours.
     */
    public static final String[] FRUITS = {"plum", "apple", "apple", "pear", "plum"};

    protected boolean m_bEmpty = false;

    public void setEmpty(boolean bEmpty) {
        m_bEmpty = bEmpty;
    }

    protected Collection findCollection() {
        // Empty gives a new empty list. Otherwise it is a fixed-size view of FRUITS.
        return m_bEmpty ? new ArrayList() : Arrays.asList(FRUITS);
    }
}
