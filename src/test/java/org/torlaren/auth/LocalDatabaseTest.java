/*
 * Sets up an in-memory H2 database from torlaren-schema.sql with one local user, then tests
 * AuthFuncsDB login and the AuthorityFuncs menu cache against it. Other test classes also call
 * setUpDatabase to add their own config sections.
 */
package org.torlaren.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.crypt.Digest;

/** 
 * 本地数据库（H2，由 torlaren-schema.sql 建表）上的认证与菜单权限缓存。
 */
public class LocalDatabaseTest
{
	/** 写出指向 H2 内存库的配置文件，并建立一个用户 */
	public static void setUpDatabase(String more) throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and INIT runs
		// the schema script on every connection.
		TestConf.write("[Database]\nUrl=jdbc:h2:mem:local;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:torlaren-schema.sql'\n" + more);
		try (Connection c = AuthFuncsDB.getConnection()) {
			// MERGE keeps repeated setup calls from failing on the existing row.
			c.createStatement().execute("MERGE INTO auth_user (user_id, user_name, password, real_name, user_type, status)"
				+ " VALUES ('L001', 'lin', '" + Digest.MD5("local-pw") + "', 'Lin Local', 'staff', 0)");
		}
	}

	@BeforeAll
	static void setUp() throws Exception
	{
		setUpDatabase("");
	}

	@Test
	void authenticatesAgainstTheLocalDatabase()
	{
		UserInfo u = new AuthFuncsDB().authenticateUser("demo", "127.0.0.1", "lin", "local-pw");
		assertEquals("L001", u.getUserId());
		assertEquals("Lin Local", u.getRealName());
		assertEquals("staff", u.getUserType());
		assertNull(new AuthFuncsDB().authenticateUser("demo", "127.0.0.1", "lin", "wrong"));
	}

	@Test
	void reloadsTheMenuCacheOnlyWhenForced() throws Exception
	{
		UserInfoDB u = new UserInfoDB();
		u.setUserId("L001");
		try (Connection c = AuthFuncsDB.getConnection()) {
			c.createStatement().execute("MERGE INTO auth_user_menu VALUES ('L001', 'home')");
			assertTrue(AuthorityFuncs.reloadUserPermCache(u, true));
			c.createStatement().execute("MERGE INTO auth_user_menu VALUES ('L001', 'admin')");
		}
		// The entry is not forced and is already cached, so the newly added admin row is not seen.
		assertTrue(AuthorityFuncs.reloadUserPermCache(u, false));
		assertEquals(List.of("home"), AuthorityFuncs.getUserPermCache("L001"));
		// Forcing rereads the table and picks up admin.
		assertTrue(AuthorityFuncs.reloadUserPermCache(u, true));
		assertTrue(AuthorityFuncs.getUserPermCache("L001").contains("admin"));
	}
}
