/*
 * Holds one ARTICLE row's id, title, kind and hits for the query example, with a getter and setter
 * for each. Every setter also sets the inherited m_bDirty flag.
 */
package com.fenteza.query.example;

import com.fenteza.query.Entity;

/**
 * The example's entity: one row of ARTICLE. Each setter marks the entity dirty.
 */
public class Article extends Entity {

	protected int m_iId;
	protected String m_strTitle;
	protected int m_iKind;
	protected int m_iHits;

	public int getId() { return m_iId; }
	public void setId(int id) { m_iId = id; m_bDirty = true; }
	public String getTitle() { return m_strTitle; }
	public void setTitle(String title) { m_strTitle = title; m_bDirty = true; }
	public int getKind() { return m_iKind; }
	public void setKind(int kind) { m_iKind = kind; m_bDirty = true; }
	public int getHits() { return m_iHits; }
	public void setHits(int hits) { m_iHits = hits; m_bDirty = true; }

	/**
	 * Prints title, kind and hits but not the id, for example alpha(kind 1, hits 10).
	 */
	public String toString() { return m_strTitle + "(kind " + m_iKind + ", hits " + m_iHits + ")"; }
}
