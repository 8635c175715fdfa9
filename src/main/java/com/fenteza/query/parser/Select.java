/*
 * Holds the SELECT part of a parsed query: an optional row limit, a distinct flag, and select
 * items that pair a field path with an optional function name, each mapped to an alias or null.
 * Parsers fill it through setLimit, setDistinct and the addField overloads. toString renders it as
 * upper-case text with the items sorted, and visit walks a QuerySelectVisitor through the same
 * data in a fixed order. SelectItem is an inner class, so every item reads its owning Select's
 * distinct flag when printed. A second map holds alias-to-path entries that neither toString nor
 * visit reads.
 */
package com.fenteza.query.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class Select {

    /**
     * Limit bounds, where -1 marks no limit; toString prints a limit only when first is 0 or more
     * and last is not below first.
     */
    protected int first = -1;

    protected int last = -1;

    protected boolean distinct = false;

    protected boolean m_bSetOP = false;

    protected boolean m_bNonSetOP = false;

    /**
     * Keys are SelectItem objects and values are their alias or null. SelectItem does not override
     * equals or hashCode, so every addField call adds a new entry, even for a field already
     * present, and iteration follows HashMap order.
     */
    protected HashMap fields = new HashMap();

    /**
     * Maps alias to FieldPath and is filled only by addField(String, FieldPath); a repeated alias
     * replaces the earlier path.
     */
    protected HashMap aFields = new HashMap();

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    public boolean hasDistinct() {
        return distinct;
    }

    public HashMap getFields() {
        return fields;
    }

    /**
     * No check is made here; toString and visit each apply their own test to these values.
     */
    public void setLimit(int first, int last) {
        this.first = first;
        this.last = last;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void addField(FieldPath field) {
        this.addField(field, null);
    }

    public void addField(FieldPath field, String alias) {
        this.addField(field, null, alias);
    }

    /**
     * Each call makes a fresh SelectItem key, so the alias is bound to that item alone;
     * strFunction is null for a plain field.
     */
    public void addField(FieldPath field, String strFunction, String alias) {
        SelectItem si = new SelectItem(field, strFunction);
        fields.put(si, alias);
    }

    /**
     * The argument order is reversed: a String first selects this overload, which stores into
     * aFields and leaves the rendered and visited items untouched.
     */
    public void addField(String alias, FieldPath field) {
        aFields.put(alias, field);
    }

    public HashMap getAliasFields() {
        return aFields;
    }

    public void setSetOP(boolean b) {
        m_bSetOP = b;
    }

    public void setNonSetOP(boolean b) {
        m_bNonSetOP = b;
    }

    public boolean getNonSetOP() {
        return m_bNonSetOP;
    }

    public boolean getSetOP() {
        return m_bSetOP;
    }

    /**
     * Copies each SelectItem into the clone, so the clone's items read the clone's distinct flag;
     * aFields and the set-operation flags are not copied and stay at their defaults.
     */
    public Object clone() {
        Select oRet = new Select();
        oRet.first = first;
        oRet.last = last;
        oRet.distinct = distinct;
        for (Iterator i = fields.keySet().iterator(); i.hasNext();) {
            SelectItem si = (SelectItem) i.next();
            // The FieldPath and function references are passed as they are, so the clone and the
            // original share them.
            oRet.addField(si.m_oFieldPath, si.m_strFuction, (String) fields.get(si));
        }

        return oRet;
    }

    public String toString() {
        StringBuffer result = new StringBuffer("SELECT");

        // With first 0 and last 9 this appends " LIMIT 0 9"; with the default -1, or with last
        // below first, nothing is appended.
        if (getFirst() >= 0 && getLast() >= getFirst())
            result.append(new StringBuffer(" LIMIT ").append(getFirst()).append(" ").append(getLast()).toString());

        ArrayList oNames = new ArrayList();
        Iterator i = fields.keySet().iterator();
        while (i.hasNext()) {
            Object name = i.next();
            Object alias = fields.get(name);

            if (alias != null) {
                // Each entry starts with a space and then the item's own text, which also starts
                // with a space, so a plain path p with alias x gives "  p AS x".
                oNames.add(new StringBuffer().append(" ").append(name).append(" AS ").append(alias).toString());
            } else {
                oNames.add(new StringBuffer().append(" ").append(name).toString());
            }
        }
        String[] strNames = (String[]) oNames.toArray(new String[0]);
        // Sorting fixes the output order, which HashMap iteration does not.
        Arrays.sort(strNames);
        if (strNames != null) {
            for (int index = 0; index < strNames.length; index++) {
                result.append(new StringBuffer().append(strNames[index]).append(",").toString());
            }
        }

        String strRet = result.toString();
        // Every entry got a trailing comma above, so cutting at the last comma drops the one after
        // the final entry. With no fields there is no comma, and the result is just SELECT.
        int iPos = strRet.lastIndexOf(",");
        if (iPos != -1)
            strRet = strRet.substring(0, strRet.lastIndexOf(","));

        // The whole text is upper-cased, paths and aliases included: limit 0 9 with one item p
        // aliased x yields "SELECT LIMIT 0 9  P AS X".
        return strRet.toUpperCase();

    }

    /**
     * Callbacks run in this order: visitSelect; then visitSelectLimit when first is 0 or more,
     * with last passed unchecked; then one aggregate callback for each item whose function is
     * Count, Min, Max, Sum or Avg; then visitSelectDistinct if set; and last, visitSelectField for
     * every item. The aggregate callbacks receive only this Select, not the item.
     */
    public void visit(QuerySelectVisitor visitor) {
        visitor.visitSelect(this);

        if (getFirst() >= 0)
            visitor.visitSelectLimit(this, getFirst(), getLast());

        Iterator it = fields.keySet().iterator();
        while (it.hasNext()) {
            SelectItem si = (SelectItem) it.next();
            // Other functions such as Sin or Upper, and items with no function, get no callback in
            // this loop.
            if (si.isCount())
                visitor.visitSelectCount(this);
            else if (si.isMin())
                visitor.visitSelectMin(this);
            else if (si.isMax())
                visitor.visitSelectMax(this);
            else if (si.isSum())
                visitor.visitSelectSum(this);
            else if (si.isAvg())
                visitor.visitSelectAvg(this);
        }

        if (hasDistinct())
            visitor.visitSelectDistinct(this);

        Iterator i = fields.keySet().iterator();
        while (i.hasNext()) {
            Object name = i.next();
            Object alias = fields.get(name);

            // The function name is not passed here; a visitor that needs it must read it from the
            // SelectItem keys in getFields.
            visitor.visitSelectField(this, ((SelectItem) name).getFieldPath(), (String) alias);
        }

    }

    /**
     * An item's text depends on the enclosing Select's distinct flag. The is-tests match function
     * names ignoring case.
     */
    public class SelectItem {
        FieldPath m_oFieldPath;

        String m_strFuction;

        public SelectItem(FieldPath oFP, String strFunction) {
            m_oFieldPath = oFP;
            m_strFuction = strFunction;
        }

        public String getFunction() {
            return m_strFuction;
        }

        public FieldPath getFieldPath() {
            return m_oFieldPath;
        }

        /**
         * A function can be set only once; an item built with a non-null function, or already
         * given one, throws IllegalStateException.
         */
        public void setFunction(String function) {
            if (m_strFuction != null)
                throw new IllegalStateException("m_strFuction is allready set");
            m_strFuction = function;
        }

        public boolean isCount() {
            return "Count".equalsIgnoreCase(m_strFuction);
        }

        public boolean isMin() {
            return "Min".equalsIgnoreCase(m_strFuction);
        }

        public boolean isMax() {
            return "Max".equalsIgnoreCase(m_strFuction);
        }

        public boolean isSum() {
            return "Sum".equalsIgnoreCase(m_strFuction);
        }

        public boolean isAvg() {
            return "Avg".equalsIgnoreCase(m_strFuction);
        }

        public boolean isCOS() {
            return "Cos".equalsIgnoreCase(m_strFuction);
        }

        public boolean isSin() {
            return "Sin".equalsIgnoreCase(m_strFuction);
        }

        public boolean isExp() {
            return "Exp".equalsIgnoreCase(m_strFuction);
        }

        public boolean isLog() {
            return "Log".equalsIgnoreCase(m_strFuction);
        }

        public boolean isPower() {
            return "Power".equalsIgnoreCase(m_strFuction);
        }

        public boolean isMod() {
            return "Mod".equalsIgnoreCase(m_strFuction);
        }

        public boolean isSqrt() {
            return "Sqrt".equalsIgnoreCase(m_strFuction);
        }

        public boolean isLower() {
            return "Lower".equalsIgnoreCase(m_strFuction);
        }

        public boolean isUpper() {
            return "Upper".equalsIgnoreCase(m_strFuction);
        }

        public boolean isLength() {
            return "length".equalsIgnoreCase(m_strFuction);
        }



        /**
         * Renders " FUNC( p )" with the function upper-cased, or " p" without one. When the owning
         * Select is distinct, " DISTINCT" goes before the path, so Count on p gives " COUNT(
         * DISTINCT p )".
         */
        public String toString() {
            StringBuffer strRet = new StringBuffer();

            if (m_strFuction != null)
                strRet.append(new StringBuffer().append(" ").append(m_strFuction.toUpperCase()).toString());

            if (m_strFuction != null)
                strRet.append("(");

            if (hasDistinct())
                strRet.append(" DISTINCT");

            strRet.append(new StringBuffer().append(" ").append(m_oFieldPath).toString());

            if (m_strFuction != null)
                strRet.append(" )");

            return strRet.toString();
        }
    }
}
