package com.fenteza.taglib.example;

import com.fenteza.taglib.ItemHandlerTag2;

import javax.servlet.jsp.JspTagException;

/**
 * Prints the current fruit with the last and the next one.
 */
public class FruitItemTag2 extends ItemHandlerTag2 {

    protected String createText() {
        try {
            return getCurrentItem() + " (after " + getLastItem() + ", before " + getNextItem() + ")";
        } catch (JspTagException e) {
            // A failed lookup is printed as the item's text instead of ending the page with an
            // exception.
            return e.getMessage();
        }
    }
}
