package com.fenteza.taglib.example;

import com.fenteza.taglib.ItemHandlerTag;

/**
 * Prints the current fruit and whether it differs from the last one.
 */
public class FruitItemTag extends ItemHandlerTag {

    protected String createText() {
        // With no last item there is nothing to compare against, so the item is marked as the
        // first.
        if (m_oLastItem == null) {
            return m_oCurItem + " (first)";
        }
        return m_oCurItem + (m_oCurItem.equals(m_oLastItem) ? " (same as " : " (differs from ") + m_oLastItem + ")";
    }
}
