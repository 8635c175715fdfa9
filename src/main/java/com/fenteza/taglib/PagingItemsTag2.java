/*
 * Repeats its body once for each element of the enclosing PagingListTag2, indexing into the list
 * that tag copied rather than iterating over it. m_iCount is the index of the current row:
 * doStartTag sets it to 0, and doAfterBody raises it and stops when it reaches the list size. The
 * getters read the list at that index and its neighbours, and out-of-range positions give null.
 */
package com.fenteza.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PagingItemsTag2 extends BodyTagSupport {

    protected PagingListTag2 m_oListTag = null;

    protected Object m_oCurItem = null;

    protected Object m_oLastItem = null;

    protected Object m_oNextItem = null;

    protected int m_iCount = 0;

    public PagingItemsTag2() {
        
    }

    public int doStartTag() throws JspTagException {
        
        m_oListTag = (PagingListTag2) findAncestorWithClass(this, PagingListTag2.class);
        
        if (m_oListTag == null)
            throw new JspTagException("PagingItemsTag: items tag not inside PagingListTag");

        // A reused handler drops the body of its last use, so a skipped body prints nothing.
        setBodyContent(null);
        if (m_oListTag.getListSize() == 0)
            return SKIP_BODY;

        m_oLastItem = null;

        m_oCurItem = m_oListTag.getItem(0);

        // Null when the list has only one element, because getItem returns null past the end.
        m_oNextItem = m_oListTag.getItem(1);

        m_iCount = 0;
        
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() {
        // Counted before the test, so after the last row m_iCount equals the list size: with two
        // items it ends at 2, and getCurrentItem then returns null.
        m_iCount++;
        if (m_iCount < m_oListTag.getListSize()) {
            
            createLineEndOut();

            m_oLastItem = m_oCurItem;
            m_oCurItem = m_oListTag.getItem(m_iCount);
            m_oNextItem = m_oListTag.getItem(m_iCount + 1);

            return EVAL_BODY_BUFFERED;
        }
        return SKIP_BODY;
    }

    public void createLineEndOut() {
    }

    public int doEndTag() {
        try {
            BodyContent oBody = this.getBodyContent();
            if (oBody != null) {
                JspWriter out = oBody.getEnclosingWriter();
                out.print(oBody.getString());
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return (EVAL_PAGE);
    }

    /**
     * Reads the list at m_iCount rather than returning m_oCurItem, so the result follows the
     * counter.
     */
    public Object getCurrentItem() {
        return m_oListTag.getItem(m_iCount);
    }

    public Object getLastItem() {
        return m_oListTag.getItem(m_iCount - 1);
    }

    public Object getNextItem() {
        return m_oListTag.getItem(m_iCount + 1);
    }

    public int getCount() {
        return m_iCount;
    }
}
