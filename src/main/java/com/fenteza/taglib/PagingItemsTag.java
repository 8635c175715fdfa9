/*
 * Repeats its body once for each item of the enclosing PagingListTag, taking items from that tag's
 * iterator. doStartTag takes the first item, and doAfterBody moves to the next one while any
 * remain, calling the createLineEndOut hook between rows. The buffered body is written out once in
 * doEndTag, and nested ItemHandlerTag instances read the current and previous items through the
 * getters.
 */
package com.fenteza.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PagingItemsTag extends BodyTagSupport {
    protected PagingListTag m_oListTag=null;
    protected Object m_oCurItem=null;
    protected Object m_oLastItem=null;
    /**
     * Zero-based index of the current row: with items a, b and c it is 0, 1, then 2, and it stays
     * 2 once the loop ends.
     */
    protected int m_iCount=0;

    public PagingItemsTag() {
    }

    public int doStartTag() throws JspTagException {
        m_oListTag=(PagingListTag)findAncestorWithClass(this,PagingListTag.class);
        if (m_oListTag==null)
            throw new JspTagException("PagingItemsTag: items tag not inside PagingListTag");

        // A reused handler drops the body of its last use, so a skipped body prints nothing.
        setBodyContent(null);
        if (!m_oListTag.hasMoreItems())
            return SKIP_BODY;

        m_oLastItem=null;
        m_oCurItem=m_oListTag.nextItem();
        m_iCount=0;

        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() {
        if (m_oListTag.hasMoreItems()) {
            createLineEndOut();

            // The previous item is kept so subclasses can compare neighbouring rows; doStartTag
            // resets it, so the first row has none.
            m_oLastItem=m_oCurItem;
            m_oCurItem=m_oListTag.nextItem();
            m_iCount++;
            return EVAL_BODY_BUFFERED;
        }
        return SKIP_BODY;
    }

    /**
     * Empty hook for subclasses that runs before each row after the first, so with three items it
     * runs twice.
     */
    public void createLineEndOut() {
    }

    public int doEndTag() {
        try {
            BodyContent oBody=this.getBodyContent();
            if (oBody != null) {
                // The body gathered across all rows goes to the enclosing writer in one piece.
                JspWriter out = oBody.getEnclosingWriter();
                out.print(oBody.getString());
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }

        return(EVAL_PAGE);

    }

    public Object getCurrentItem() {
        return m_oCurItem;
    }

    public Object getLastItem() {
        return m_oLastItem;
    }

    public int getCount() {
        return m_iCount;
    }
}
