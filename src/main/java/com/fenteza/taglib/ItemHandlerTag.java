/*
 * Base for tags placed inside a PagingItemsTag that print text for the current row. doStartTag
 * finds the nearest enclosing PagingItemsTag and copies its current and previous items into fields
 * for createText to read. It then prints createText's result unless that is null, and skips its
 * own body.
 */
package com.fenteza.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class ItemHandlerTag extends TagSupport {
    protected Object m_oCurItem = null;
    protected Object m_oLastItem = null;

    public int doStartTag() throws JspTagException {
        // Get the current item from the list
        PagingItemsTag oItemsTag=(PagingItemsTag)findAncestorWithClass(this,PagingItemsTag.class);
        if (oItemsTag==null)
            throw new JspTagException("ItemAttributeTag: itemsAttribute tag not inside PagingItemsTag");
        m_oCurItem = oItemsTag.getCurrentItem();
        m_oLastItem = oItemsTag.getLastItem();

        try {
            JspWriter out = pageContext.getOut();

            String text = createText();
            if (text!=null)
                out.print(text);
        } catch(IOException ioe) {
            // An IOException while printing only goes to the error stream; the tag still returns
            // normally.
            ioe.printStackTrace();
        }
        //SKIP_BODY means do not evaluate the body
        return SKIP_BODY;
    }

    protected abstract String createText();
}
