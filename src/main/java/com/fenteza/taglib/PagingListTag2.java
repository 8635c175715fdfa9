package com.fenteza.taglib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Copies the collection into a list so nested tags can use random access by index.
 */
public abstract class PagingListTag2 extends TagSupport {
    
    protected int m_iStartPos = 1;

    protected int m_iPageLength = 10;

    private ArrayList m_oArrayList = new ArrayList();

    // /////////////////////////////////////////
    // TagSupport methods
    // /////////////////////////////////////////

    public int doStartTag() throws JspTagException {
        
        try {
            // The list is cleared on each start because tag handlers may be reused, and made anew
            // if a failure dropped it.
            if (m_oArrayList != null) {
                m_oArrayList.clear();
            } else {
                m_oArrayList = new ArrayList();
            }
            Collection oCollection = findCollection();

            if (oCollection == null || oCollection.size() == 0)
                return SKIP_BODY;

            Iterator oIterator = oCollection.iterator();
            while (oIterator.hasNext()) {
                m_oArrayList.add(oIterator.next());
            }
            return EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            e.printStackTrace();
            if (m_oArrayList != null) {
                m_oArrayList.clear();
            }
            // After a failure the list is null, so getListSize reports 0, and the failure is
            // passed on to the page as a JspTagException.
            m_oArrayList = null;
            throw new JspTagException("PagingListTag2: findCollection failed: " + e, e);
        }
    }

    public int doEndTag() {
        if (m_oArrayList != null) {
            m_oArrayList.clear();
        }
        return EVAL_PAGE;
    }

    // /////////////////////////////////////////
    // this class methods
    // /////////////////////////////////////////

    public void setPageLength(int iPageLength) {
        m_iPageLength = iPageLength;
    }

    public void setStartPos(int iStartPos) {
        m_iStartPos = iStartPos;
    }

    public int getPageLength() {
        return m_iPageLength;
    }

    public int getStartPos() {
        return m_iStartPos;
    }

    protected abstract Collection findCollection() throws Exception;

    /**
     * Out-of-range indexes, negative ones included, return null instead of throwing.
     */
    public Object getItem(int num) {
        if (num >= 0 && num < getListSize()) {
            return m_oArrayList.get(num);
        } else {
            return null;
        }
    }

    public int getListSize() {
        return m_oArrayList == null ? 0 : m_oArrayList.size();
    }
}
