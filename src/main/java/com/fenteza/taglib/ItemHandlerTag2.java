/*
 * Base for tags inside a PagingItemsTag2 that print text for a row. Instead of copying items at
 * start, each getter looks up the nearest PagingItemsTag2 on every call and throws JspTagException
 * if there is none, so createText in a subclass can ask for the previous, current or next item as
 * it needs. doStartTag only prints createText's non-null result and skips the body.
 */
package com.fenteza.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class ItemHandlerTag2 extends TagSupport {
    
    public Object getCurrentItem() throws JspTagException{
        // Get the current item from the list
        PagingItemsTag2 oItemsTag=(PagingItemsTag2)findAncestorWithClass(this,PagingItemsTag2.class);
        if (oItemsTag==null)
            throw new JspTagException("ItemAttributeTag: itemsAttribute tag not inside PagingItemsTag");
        return oItemsTag.getCurrentItem();
    }
    
    /**
     * Null on the first row, because the row counter minus one is outside the list's range.
     */
    public Object getLastItem() throws JspTagException{
        // Get the last item from the list
        PagingItemsTag2 oItemsTag=(PagingItemsTag2)findAncestorWithClass(this,PagingItemsTag2.class);
        if (oItemsTag==null)
            throw new JspTagException("ItemAttributeTag: itemsAttribute tag not inside PagingItemsTag");
        return oItemsTag.getLastItem();
    }
    
    /**
     * Null on the last row, because the index after it is past the end of the list.
     */
    public Object getNextItem() throws JspTagException{
        // Get the next item from the list
        PagingItemsTag2 oItemsTag=(PagingItemsTag2)findAncestorWithClass(this,PagingItemsTag2.class);
        if (oItemsTag==null)
            throw new JspTagException("ItemAttributeTag: itemsAttribute tag not inside PagingItemsTag");
        return oItemsTag.getNextItem();
    }
    
    public int doStartTag() throws JspTagException {
        try {
            JspWriter out = pageContext.getOut();

            String text = createText();
            if (text!=null)
                out.print(text);
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        //SKIP_BODY means do not evaluate the body
        return SKIP_BODY;
    }

    protected abstract String createText();
}
