/*
 * Exercises the connection pool with three updates to the same article row. The middle update
 * binds a string where POSTTIME takes a timestamp, which the driver or database may reject.
 * Exceptions are printed, not rethrown, so they do not fail the test, and the final pool dump
 * shows the pool's state after the three calls.
 */
package com.fenteza.dbpool.testcase;

import com.fenteza.component.dbpool.PoolManager;
import com.fenteza.component.util.FentezaComponentManager;
import com.fenteza.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import junit.framework.TestCase;

public class ExceptionTest extends TestCase
{
	private static final String SQL_SAVE_ARTICLE = "UPDATE WAPHOME_ARTICLE SET TITLE = ?, AUTHORID = ?, POSTTIME = ?, CONTENT = ?, PARENTID = ?, "
		+ "FORUMID = ?, OTHERINFO = ?, FLAG = ?, HOTNESS = ?, TOUCHTIME = ? WHERE AUTOID = ?";

	protected PoolManager m_oPoolManager = null;

	public ExceptionTest(String name)
	{
		super(name);
	}

	/**
	 * Builds the component manager from the test config and looks up the pool manager before each
	 * test method.
	 */
	public void setUp() throws Exception
	{
		FentezaComponentManager manager = new FentezaComponentManager("conf/test.xconf");
		manager.initialize();
		m_oPoolManager = (PoolManager) manager
			.lookup(PoolManager.ROLE);
		System.out.println("PoolManager acquired !");
	}

	protected Connection getConnection() throws SQLException
	{
		return m_oPoolManager.getPool().getConnection();
	}

	public void testException()
	{
		String[] strTitle = {"数据库连接池测试专用文章1", "数据库连接池测试专用文章2", "数据库连接池测试专用文章3"};
		String strContent = "你好";

		System.out.println("Test No. 1:");
		save(strTitle[0], strContent, false);
		try
		{
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
		}

		System.out.println("Test No. 2:");
		save(strTitle[1], strContent, true);
		try
		{
			Thread.sleep(500);
		}
		catch (Exception e)
		{
		}

		System.out.println("Test No. 3:");
		save(strTitle[2], strContent, false);
		try
		{
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
		}

		// Printed after all three calls, so the dump includes any effect of the second call on the
		// pool.
		System.out.println(m_oPoolManager.dumpInfo());
	}

	protected void save(String strTitle, String strContent, boolean bMakeTrouble)
	{
		// Every call updates the row with this AUTOID, bound to the last placeholder, 11.
		final int iAutoID = 4482680;

		Connection con = null;
		PreparedStatement pstmt = null;
		try
		{
			con = getConnection();

			pstmt = con
				.prepareStatement(SQL_SAVE_ARTICLE);

			pstmt.setString(1, StringUtils.filterBeforeDB(strTitle));
			pstmt.setInt(2, -1);
			// The trouble case binds text through setString in the POSTTIME slot; the other cases
			// bind a Timestamp.
			if (bMakeTrouble)
				pstmt.setString(3, "2003-12-12 00:00:00");
			else
				pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(4, StringUtils.filterBeforeDB(strContent));
			pstmt.setInt(5, -1);
			pstmt.setInt(6, -1);
			pstmt.setString(7, StringUtils.filterBeforeDB(""));
			pstmt.setInt(8, -1);
			pstmt.setInt(9, -1);
			pstmt.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			pstmt.setInt(11, iAutoID);

			pstmt.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{

			// Closing in finally closes the statement and returns the connection even when prepare
			// or execute threw.
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (Exception e)
				{
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
