package com.fenteza.taglib.example;

import com.fenteza.taglib.PagingListTag2;

import java.util.Arrays;
import java.util.Collection;

/**
 * The example's list tag for the index-based family: the same fixed list of fruits.
 */
public class FruitListTag2 extends PagingListTag2 {

    protected Collection findCollection() {
        // Shares FruitListTag's array through a fixed-size view that writes through to it.
        return Arrays.asList(FruitListTag.FRUITS);
    }
}
