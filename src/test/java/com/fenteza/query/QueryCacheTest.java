/*
 * Runs the "article" query cache against the database set up by querycache.xconf. Entities are
 * written through ArticleEntity.save so the cache sees them, while insertBehindTheCache writes
 * rows with plain JDBC that the cache is never told of. A result containing such a row therefore
 * proves a fresh database read. tearDown empties ARTICLE before disposing the manager so one
 * test's rows never appear in another's results. The tests cover how saves and deletes change
 * cached results, ordering with windows, paged SQL text, where-clause evaluation on one entity,
 * missing keys and blob loading.
 */
package com.fenteza.query;

import com.fenteza.component.util.FentezaComponentManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

public class QueryCacheTest extends TestCase {

	private FentezaComponentManager m_oManager;
	private QueryCacheManager m_oQueryCacheManager;
	private QueryCache m_oCache;

	protected void setUp() throws Exception {
		m_oManager = new FentezaComponentManager(getClass().getResource("/querycache.xconf").getPath());
		m_oManager.initialize();
		m_oQueryCacheManager = (QueryCacheManager) m_oManager.lookup(QueryCacheManager.ROLE);
		m_oCache = m_oQueryCacheManager.getQueryCache("article");
	}

	protected void tearDown() throws Exception {
		// Deletes every row so the next test starts from an empty table.
		Connection con = m_oQueryCacheManager.getConnection(null);
		con.createStatement().execute("DELETE FROM ARTICLE");
		con.close();
		m_oManager.dispose();
	}

	private ArticleEntity create(String title, int kind) {
		ArticleEntity oArticle = new ArticleEntity();
		oArticle.setTitle(title);
		oArticle.setKind(kind);
		oArticle.setPosttime(new Date());
		// save reports the number of rows written, so a successful insert gives 1.
		assertEquals(1, oArticle.save());
		return oArticle;
	}

	/**
	 * Inserts through JDBC alone, so no cached result or entity learns of the row. CONTENT gets
	 * the title's UTF-8 bytes, which ArticleEntity.loadBlob decodes back. Closing the statement's
	 * connection gives it back.
	 */
	private void insertBehindTheCache(int id, String title, int kind) throws Exception {
		PreparedStatement ps = m_oQueryCacheManager.getConnection(null).prepareStatement(
				"INSERT INTO ARTICLE (ID, TITLE, KIND, POSTTIME, CONTENT) VALUES (?, ?, ?, SYSDATE, ?)");
		ps.setInt(1, id);
		ps.setString(2, title);
		ps.setInt(3, kind);
		ps.setBytes(4, title.getBytes("UTF-8"));
		ps.executeUpdate();
		ps.getConnection().close();
	}

	public void testUpdatedEntityLeavesTheCachedResultWithoutAnotherRead() throws Exception {
		create("a", 1);
		ArticleEntity oB = create("b", 1);
		create("c", 2);
		String strSQL = "select * from article where kind = 1 order by title";
		// This first query reads from the database and stores the result.
		assertEquals("[a, b]", m_oCache.query(strSQL, 0, 10).toString());

		// a row the cache is not told of shows whether the query goes to the database again
		insertBehindTheCache(1000, "hidden", 1);
		oB.setKind(2);
		assertEquals(1, oB.save());
		// Only a remains. The hidden row of kind 1 is absent, so the cached result was updated in
		// memory rather than read again.
		assertEquals("[a]", m_oCache.query(strSQL, 0, 10).toString());
		// Once b has left the result, no notify entry is kept under its ARTICLE(id) key.
		assertNull(m_oCache.m_htNotifyRegistry.get("ARTICLE(" + oB.getId() + ")"));

		ArticleEntity oD = create("d", 1);
		// The newly saved d joins the cached result in title order. The lookup by class and key
		// returns the very object that was saved.
		assertEquals("[a, d]", m_oCache.query(strSQL, 0, 10).toString());
		assertSame(oD, m_oCache.query(ArticleEntity.class, oD.getId()));
	}

	public void testDeletedEntityLeavesResultsAndCache() throws Exception {
		ArticleEntity oA = create("a", 1);
		create("b", 1);
		assertEquals("[a, b]", m_oCache.query("select * from article where kind = 1 order by title", 0, 10).toString());
		// delete returns 1 for the removed row. Repeating it returns 0 because no row is left.
		assertEquals(1, oA.delete());
		assertEquals("[b]", m_oCache.query("select * from article where kind = 1 order by title", 0, 10).toString());
		assertNull(m_oCache.query(ArticleEntity.class, oA.getId()));
		assertEquals(0, oA.delete());
	}

	public void testOrdersOnTwoFieldsWithAWindow() throws Exception {
		create("x", 1);
		create("y", 2);
		create("z", 1);
		create("w", 2);
		create("v", 3);
		String strSQL = "select a.title, a.kind, a.id, a.posttime from article a order by a.kind desc, a.title";
		// Order is kind descending, then title: v (3), w and y (2), x and z (1).
		assertEquals("[v, w, y, x, z]", m_oCache.query(strSQL, 0, 10).toString());
		// The two-argument window counts from 0: start 2 and size 2 take positions 2 and 3 of the
		// full list, giving y and x.
		assertEquals("[y, x]", m_oCache.query(strSQL, 2, 2).toString());
		// The total counts all five rows whatever window was read, and the one-argument query
		// returns the whole list.
		assertEquals(5, m_oCache.queryTotalSize(strSQL));
		assertEquals("[v, w, y, x, z]", m_oCache.query(strSQL).toString());
		// posttime is not in the entity-info view, so only the title orders
		assertEquals("[v, w, x, y, z]", m_oCache.query("select * from article order by posttime, title", 0, 10).toString());
	}

	public void testPagedSqlKeepsColumnNamesAndClauses() throws Exception {
		QueryString oQueryString = new QueryString("select a.preselected from article a where a.kind = 1 order by a.id");
		oQueryString.setStartPos(0);
		oQueryString.setEndPos(10);
		// split with limit -1 keeps trailing empty pieces, so 4 pieces means the upper-cased
		// column name occurs exactly 3 times. The where text is kept as written and the order-by
		// gets an explicit ASC.
		String strSQL = oQueryString.toSQLString(true, true);
		assertEquals(strSQL, 4, strSQL.split("A.PRESELECTED", -1).length);
		assertTrue(strSQL, strSQL.indexOf("a.kind = 1 Order by a.id ASC") > 0);
	}

	public void testResultTheCacheDroppedIsLoadedOnceMore() throws Exception {
		create("a", 1);
		String strSQL = "select * from article where kind = 1 order by title";
		m_oCache.query(strSQL, 0, 10);
		// Drops the stored result but not its key. dumpInfo must still render a complete document.
		m_oCache.m_oQueryResultCache.clear();
		assertTrue(m_oCache.dumpInfo().endsWith("</query-cache>"));
		create("b", 1);
		assertEquals("[a, b]", m_oCache.query(strSQL, 0, 10).toString());
		// Reloading after b was created gives [a, b] and still only one key, so the reload reuses
		// the existing key instead of adding a duplicate.
		assertEquals(1, m_oCache.m_oCacheKeyList.size());
	}

	public void testFailedInsertLeavesTheEntityToInsertAgain() throws Exception {
		ArticleEntity oArticle = new ArticleEntity();
		// A 300-character title makes this insert fail, which save reports as -1. The entity stays
		// unsaved, so after the title is shortened a second save inserts it, and the cache returns
		// that same object.
		oArticle.setTitle(new String(new char[300]).replace('\0', 'x'));
		oArticle.setKind(1);
		assertEquals(-1, oArticle.save());
		oArticle.setTitle("short");
		assertEquals(1, oArticle.save());
		assertSame(oArticle, m_oCache.query(ArticleEntity.class, oArticle.getId()));
	}

	public void testWhereIsEvaluatedOnOneEntity() throws Exception {
		ArticleEntity oA = create("apple", 3);
		String[] where = {
			"kind = 3", "kind != 3", "kind < 4", "kind >= 4", "title like \"ap%\"", "title not like \"ap%\"",
			"title in (\"apple\", \"pear\")", "title in (\"pear\")", "not kind = 3", "not kind = 4",
			"kind = 3 and title = \"apple\"", "kind = 3 and title = \"pear\"", "kind = 4 or title = \"apple\"",
			"kind = 4 or title = \"pear\"", "title in (\"applesauce\", \"pie\")", "title not in (\"applesauce\")",
			"title like \"a.ple\"",
		};
		String result = "";
		for (int i = 0; i < where.length; i++) {
			QueryString oQueryString = new QueryString("select * from article where " + where[i]);
			// Appends one letter per clause, evaluated against the apple entity of kind 3. For
			// example, "title like a.ple" gives F, so a dot is not a wildcard, and "in
			// (applesauce, pie)" gives F, so in compares whole values.
			result += MetaQueryBean.applyTo(oQueryString, oA) ? "T" : "F";
		}
		assertEquals("TFTFTFTFFTTFTFFTF", result);
	}

	public void testMissingPrimaryKeyIsNullAndCached() throws Exception {
		assertNull(m_oCache.query(ArticleEntity.class, 2000));
		insertBehindTheCache(2000, "late", 1);
		// The first miss is cached: a row inserted later with key 2000 still reads as null.
		assertNull(m_oCache.query(ArticleEntity.class, 2000));
	}

	public void testBlobIsLoadedThroughItsHandler() throws Exception {
		insertBehindTheCache(3000, "blob text", 1);
		// The cache never saw this row, so the lookup loads it from the database, and the blob
		// handler fills the content from CONTENT.
		ArticleEntity oArticle = (ArticleEntity) m_oCache.query(ArticleEntity.class, 3000);
		assertEquals("blob text", oArticle.getTitle());
		assertEquals("blob text", oArticle.getContent());
	}
}
