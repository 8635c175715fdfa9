/*
 * Abstract outer tag of a paging list. A subclass supplies the items through findCollection, and
 * nested PagingItemsTag instances consume them through nextItem and hasMoreItems. doStartTag skips
 * the body for a null or empty collection, so nested tags never run in that case; otherwise it
 * makes a fresh iterator and includes the body directly.
 */
package com.fenteza.taglib;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class PagingListTag extends TagSupport {
    protected Collection m_oCollection=null;
    /**
     * Stored and returned as set; nothing in this class applies them.
     */
    protected int m_iStartPos=1;
    protected int m_iPageLength=10;
    private Iterator m_oIterator=null;

    protected static final String START_PARAM = "start";

    ///////////////////////////////////////////
    // TagSupport methods
    ///////////////////////////////////////////

    public int doStartTag() throws JspTagException {
        try {
            m_oCollection=findCollection();

            if (m_oCollection==null || m_oCollection.size()==0)
                return SKIP_BODY;
            
            m_oIterator=m_oCollection.iterator();
            return EVAL_BODY_INCLUDE;
        } catch(Exception e) {
            // Any lookup failure is printed and passed on to the page as a JspTagException.
            e.printStackTrace();
            m_oCollection=null;
            throw new JspTagException("PagingListTag: findCollection failed: " + e, e);
        }
    }

    public int doEndTag() {
        // Only the collection reference is dropped here; the iterator is replaced on the next
        // start that finds items.
        m_oCollection=null;
		return EVAL_PAGE;
    }

    ///////////////////////////////////////////
    // this class methods
    ///////////////////////////////////////////

    public void setPageLength(int iPageLength) {
        m_iPageLength=iPageLength;
    }

    public void setStartPos(int iStartPos) {
        m_iStartPos=iStartPos;
    }

    public int getPageLength() {
        return m_iPageLength;
    }

    public int getStartPos() {
        return m_iStartPos;
    }

    protected abstract Collection findCollection() throws Exception;

    public Object nextItem() {
        // Returns null past the end instead of throwing. Both this method and hasMoreItems need
        // the iterator set by a doStartTag that found items.
        return m_oIterator.hasNext()? m_oIterator.next() : null;
    }

    public boolean hasMoreItems() {
        return m_oIterator.hasNext();
    }
}
