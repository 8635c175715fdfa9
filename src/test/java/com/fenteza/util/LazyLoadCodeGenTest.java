/*
 * Builds MESSAGE, whose two-column key comes last, in a named in-memory H2 database that
 * DB_CLOSE_DELAY=-1 keeps alive. That lets the generator's own connection see the table after the
 * test closes its connection. It then generates Java source for the table and checks the fields,
 * accessors, constructor and SQL text it contains. Finally it writes the source out and compiles
 * it with the system Java compiler.
 */
package com.fenteza.util;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.tools.ToolProvider;

import junit.framework.TestCase;

public class LazyLoadCodeGenTest extends TestCase {

	public void testGeneratesACompilingClassForKeyColumnsThatComeLast() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:codegen;DB_CLOSE_DELAY=-1", "sa", "");
		con.createStatement().execute("CREATE TABLE MESSAGE (TITLE VARCHAR(200), HITS INT, POSTTIME TIMESTAMP,"
				+ " FOLDER VARCHAR(20), MSGID INT, PRIMARY KEY (FOLDER, MSGID))");
		con.close();

		// Arguments are driver class, URL, user and password.
		LazyLoadCodeGen gen = LazyLoadCodeGen.getInstance("org.h2.Driver", "jdbc:h2:mem:codegen", "sa", "");
		gen.setPackageName("gen");
		gen.setImportPackages(new String[] { "java.sql.Connection", "java.sql.PreparedStatement", "java.sql.ResultSet" });
		gen.setTableName("MESSAGE");
		gen.setClassName("Message");
		// Keys are listed MSGID first, the reverse of the table's column order. The constructor,
		// where clauses and parameter indexes follow this order.
		gen.setPrimaryKeys(new String[] { "MSGID", "FOLDER" });
		String source = gen.gen().toString();

		String[] columns = { "title", "hits", "posttime", "folder", "msgid" };
		for (int i = 0; i < columns.length; i++) {
			assertTrue(columns[i], source.indexOf(" m_" + columns[i] + ";") > 0);
			String accessor = Character.toUpperCase(columns[i].charAt(0)) + columns[i].substring(1) + "(";
			assertTrue(columns[i], source.indexOf(" get" + accessor) > 0);
			// Only the three non-key columns get setters. The key columns get getters alone.
			assertEquals(columns[i], i < 3, source.indexOf(" set" + accessor) > 0);
		}
		assertTrue(source.indexOf("public Message(int msgid,java.lang.String folder)") > 0);
		assertTrue(source.indexOf("\"select title,hits,posttime \"\n\t\t\t+\"from MESSAGE where msgid=? and folder=? \"") > 0);
		// An int key is bound with setInt, while a string key is passed through
		// StringUtils.filterBeforeDB first.
		assertTrue(source.indexOf("\t\t\tpstmt.setInt(1,m_msgid);\n\t\t\tpstmt.setString(2,com.fenteza.util.StringUtils.filterBeforeDB(m_folder));") > 0);
		assertTrue(source.indexOf("\"update MESSAGE set title=?,hits=?,posttime=? where msgid=? and folder=?\"") > 0);
		// The update binds the three data columns as parameters 1 to 3 and the keys as 4 and 5.
		assertTrue(source.indexOf("pstmt.setObject(3,m_posttime);\n\t\t\t\tpstmt.setInt(4,m_msgid);\n\t\t\t\tpstmt.setString(5,") > 0);
		assertTrue(source.indexOf("\"delete from MESSAGE where msgid=? and folder=?\"") > 0);
		assertTrue(source.indexOf("\"Load Message[\"+m_msgid+\",\"+m_folder+\"] error:\"") > 0);
		// a failed save keeps the change and tells the caller
		assertTrue(source.indexOf("\t\t\tdirty = true;\n\t\t\tthrow e;\n") > 0);

		File dir = new File("target/codegen-test/gen");
		dir.mkdirs();
		FileWriter writer = new FileWriter(new File(dir, "Message.java"));
		writer.write(source);
		writer.close();
		// Compiles against target/classes, where the generated code's dependencies such as
		// StringUtils live. Status 0 means success.
		int status = ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", "target/classes", "-d", "target/codegen-test", new File(dir, "Message.java").getPath());
		assertEquals(0, status);

		// with no class name the class and its constructor take the table's name
		gen.setClassName(null);
		assertTrue(gen.gen().toString().indexOf("public MESSAGE(int msgid,java.lang.String folder)") > 0);
	}
}
