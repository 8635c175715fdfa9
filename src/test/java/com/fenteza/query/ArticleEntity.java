/*
 * Entity for ARTICLE rows used by the query cache tests. Every setter marks the entity dirty so a
 * later save writes it. CONTENT is read into a string through the blob handler callbacks, and
 * since isBlobDirty is always false and saveBlob does nothing, it is never written back.
 */
package com.fenteza.query;

import java.sql.Blob;
import java.util.Date;

/**
 * The tests' entity: one row of ARTICLE.
 */
public class ArticleEntity extends Entity implements BlobHandler {

	protected int m_iId;
	protected String m_strTitle;
	protected int m_iKind;
	protected Date m_oPosttime;
	protected String m_strContent;

	public int getId() { return m_iId; }
	public void setId(int id) { m_iId = id; m_bDirty = true; }
	public String getTitle() { return m_strTitle; }
	public void setTitle(String title) { m_strTitle = title; m_bDirty = true; }
	public int getKind() { return m_iKind; }
	public void setKind(int kind) { m_iKind = kind; m_bDirty = true; }
	public Date getPosttime() { return m_oPosttime; }
	public void setPosttime(Date posttime) { m_oPosttime = posttime; m_bDirty = true; }
	public String getContent() { return m_strContent; }

	public void loadBlob(String strColName, Blob oBlob) throws Exception {
		// Blob offsets start at 1, so this reads the whole blob as UTF-8 text. A null blob leaves
		// the content null.
		m_strContent = (oBlob == null) ? null : new String(oBlob.getBytes(1, (int)oBlob.length()), "UTF-8");
	}

	public boolean isBlobDirty() { return false; }

	public void saveBlob(String strColName, Blob oBlob) throws Exception { }

	/**
	 * Printing lists of articles shows only titles, which is why the tests compare against strings
	 * like "[a, b]".
	 */
	public String toString() { return m_strTitle; }
}
