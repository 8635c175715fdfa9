/*
 * Tests the SQL-like query parser. parse builds a new QueryParser for each string and returns a
 * Query, whose toString renders SQL. The tests run the rendered SQL on in-memory H2 in Oracle mode
 * to confirm it keeps its meaning. They also check that malformed text raises QueryParserException
 * with a message, that select-list functions leave the from clause intact, the visitor's call
 * order, and that QueryHelper parses its query.
 */
package com.fenteza.query.parser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

public class QueryParserTest extends TestCase {

	private static Query parse(String s) throws Exception {
		QueryParser parser = new QueryParser();
		parser.setQueryString(s);
		return parser.parse();
	}

	public void testFullQueryRendersSqlThatRunsWithTheSameMeaning() throws Exception {
		Query query = parse("select a.name nm, count(*) as n from article a"
				+ " where (a.kind = 1 or a.kind = 2) and not a.title like \"x%\""
				+ " and a.status in (\"on\", \"new\") and a.posttime >= to_date(\"2020-01-01\",\"YYYY-MM-DD\")"
				+ " and a.title != \"it's\" and a.id > ? order by a.name, a.id desc");
		String sql = query.toString();
		// Rendering uses single-quoted strings and upper-case operators, and it puts parentheses
		// around the operands of NOT and OR.
		assertTrue(sql, sql.indexOf("NOT (a.title LIKE 'x%')") > 0);
		assertTrue(sql, sql.indexOf("(a.kind = 1 OR a.kind = 2)") > 0);

		Connection con = DriverManager.getConnection("jdbc:h2:mem:parser;MODE=Oracle");
		try {
			Statement st = con.createStatement();
			// Each excluded row fails exactly one clause. Row 2's title starts with x, row 4 has
			// kind 3, row 5's title equals it's (which tests quote escaping), row 6 has the older
			// posttime, and row 7's status is off. Rows 1, 3, 8 and 9 remain.
			st.execute("create table article (id int, name varchar(20), kind int, title varchar(20), status varchar(10), posttime timestamp)");
			st.execute("insert into article values (1, 'b', 1, 'hello', 'on', timestamp '2021-01-01 00:00:00')");
			st.execute("insert into article values (2, 'a', 2, 'xray', 'on', timestamp '2021-01-01 00:00:00')");
			st.execute("insert into article values (3, 'a', 2, 'hi', 'new', timestamp '2021-01-01 00:00:00')");
			st.execute("insert into article values (4, 'a', 3, 'hi', 'on', timestamp '2021-01-01 00:00:00')");
			st.execute("insert into article values (5, 'c', 1, 'it''s', 'on', timestamp '2021-01-01 00:00:00')");
			st.execute("insert into article values (6, 'a', 1, 'old', 'on', timestamp '2019-01-01 00:00:00')");
			st.execute("insert into article values (7, 'a', 1, 'hey', 'off', timestamp '2021-01-01 00:00:00')");
			st.execute("insert into article values (8, 'a', 1, 'yo', 'on', timestamp '2021-01-01 00:00:00')");
			st.execute("insert into article values (9, 'a', 1, 'low', 'on', timestamp '2021-01-01 00:00:00')");
			// the count(*) beside a plain field needs a GROUP BY, so run the same text without it
			String rows = sql.replaceFirst("COUNT\\( \\* \\) AS N,", "");
			// Drops the aggregate and adds A.ID after the alias, so column 2 is the id.
			PreparedStatement ps = con.prepareStatement(rows.replaceFirst("A.NAME AS NM", "A.NAME AS NM, A.ID"));
			// Binding 0 to the id > ? placeholder lets every id through.
			ps.setInt(1, 0);
			ResultSet rs = ps.executeQuery();
			List ids = new ArrayList();
			while(rs.next()) {
				// Name plus id, e.g. a9. The order is by name and then id descending: a9, a8, a3,
				// b1.
				ids.add(rs.getString(1) + rs.getInt(2));
			}
			assertEquals("[a9, a8, a3, b1]", ids.toString());
		} finally {
			con.close();
		}
	}

	public void testErrorsComeAsQueryParserExceptionsWithAMessage() throws Exception {
		String[] bad = {
			"select a from t where (a = 1",
			"select a from t order a",
			"select count(x) c, lower(y) l from t",
			"select a from t where select = 1",
			"select mod(a) from t",
			"select a where a = 1",
			"select a from t where d = to_date(\"2020-01-01\"",
		};
		for(int i = 0; i < bad.length; i++) {
			try {
				// Each string is malformed in a different way (unclosed parenthesis, missing BY, a
				// keyword used as a value, a missing FROM, and so on), and each must end in
				// QueryParserException.
				parse(bad[i]);
				fail(bad[i]);
			} catch(QueryParserException e) {
				assertNotNull(e.getMessage());
			}
		}
		try {
			parse("select a from t where select = 1");
		} catch(QueryParserException e) {
			// The message names the offending token and the line number.
			assertEquals("Wait for value find Token[keyword select], line 1", e.getMessage());
		}
	}

	public void testFunctionsWithOrWithoutAliasLeaveFromToTheTable() throws Exception {
		String[] select = { "count(*)", "count(*) n", "count(*) as n", "lower(title)", "lower(title) t", "abs(kind)" };
		for(int i = 0; i < select.length; i++) {
			Query query = parse("select " + select[i] + " from article where kind = 1");
			// Whether the alias is absent, bare or given with AS, the parser must still find FROM,
			// so the sources stay [article] and the where clause is parsed.
			assertEquals(select[i], "[article]", query.getFrom().getSources().toString());
			assertNotNull(select[i], query.getWhere());
		}
		Set paths = new HashSet();
		paths.add(new FieldPath("a.title"));
		// A newly built FieldPath with the same text is found in the set, so equality and hashing
		// follow the path text.
		assertTrue(paths.contains(new FieldPath("a.title")));
	}

	public void testVisitCallsFromSelectWhereOrderByInOrder() throws Exception {
		final List calls = new ArrayList();
		parse("select a from t x where a = 1 order by a desc").visit(new DefaultQueryVisitor() {
			public void visitFrom(From from) { calls.add("from"); }
			public void visitSelect(Select select) { calls.add("select"); }
			public boolean visitWhere(Where where) { calls.add("where"); return false; }
			public boolean visitWhereEqual(Constraint c, Object op1, Object op2) { calls.add(op1 + "=" + op2); return true; }
			public void visitOrderByField(OrderBy orderBy, FieldPath field, boolean asc) { calls.add(field + " " + asc); }
		});
		// Expected order: from before select, then where, then its constraint, then each order
		// field. desc shows up as asc false.
		assertEquals("[from, select, where, a=1, a false]", calls.toString());
	}

	public void testHelperParsesItsQueryString() throws Exception {
		QueryHelper helper = new QueryHelper() {
			public Collection Helper() {
				// Exposes the arguments gathered by addArg through the protected getArgs.
				return getArgs();
			}
		};
		helper.setQuery("select a from t where a = ?");
		helper.addArg(5);
		// After trimming the rendered from clause, its first five characters are dropped, leaving
		// the table name.
		assertEquals("t", helper.getQuery().getFrom().toString().trim().substring(5).toLowerCase());
		assertEquals("a = ?", helper.getQuery().getWhere().getConstraint().toString());
		assertEquals("[5]", helper.Helper().toString());
	}
}
