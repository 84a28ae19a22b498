/*
 * Authenticates users against the local auth_user table over JDBC and builds a UserInfoDB from the
 * matching row; getConnection is also the connection source for AuthorityFuncs. Each call opens
 * and closes its own connection, and authenticateUser turns every failure into null instead of
 * throwing.
 */
package org.torlaren.auth;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.torlaren.crypt.Digest;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;

/** 
 * 基于本地数据库（表 auth_user，见 torlaren-schema.sql）进行用户认证的功能函数类。
 * 数据库连接由 SysConfig 的 Database 配置项（Url、User、Password）给出。
 * @see org.torlaren.auth.AuthFuncs 
 */
public class AuthFuncsDB implements AuthFuncs
{
	/** 
	 * 按 Database 配置项打开数据库连接。
	 */
	public static Connection getConnection() throws SQLException
	{
		// Url defaults to null, so a config without a [Database] Url makes DriverManager throw;
		// User and Password default to empty strings.
		return DriverManager.getConnection(SysConfig.getSysconfString("Database", "Url", null),
			SysConfig.getSysconfString("Database", "User", ""), SysConfig.getSysconfString("Database", "Password", ""));
	}
	/** 
	 * 用于验证用户身份：用户名存在且口令的 MD5 值与库中一致时，返回库中的用户信息。
	 * @return 返回 org.torlaren.auth.UserInfoDB 用户信息对象；验证失败或出错时返回 null。
	 */
	@Override
	public UserInfo authenticateUser(String appName, String loginIP, String userName, String password)
	{
		try (Connection conn = getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT user_id, user_name, real_name, user_type, dept_id, status, remark"
				+ " FROM auth_user WHERE user_name = ? AND password = ?")) {
			ps.setString(1, userName);
			// Stored passwords are compared as the lowercase hex MD5 of the UTF-8 password, as
			// Digest.MD5("local-pw") produces in LocalDatabaseTest.
			ps.setString(2, Digest.MD5(password));
			try (ResultSet rs = ps.executeQuery()) {
				// No row covers both an unknown name and a wrong password; if several rows match,
				// only the first is used.
				if (!rs.next()) {
					Logger.LogNotice(userName + " from " + loginIP + " failed authed by local database");
					return null;
				}
				UserInfoDB u = new UserInfoDB();
				u.setAppName(appName);
				u.setLoginIP(loginIP);
				u.setUserId(rs.getString(1));
				u.setUserName(rs.getString(2));
				u.setRealName(rs.getString(3));
				u.setUserType(rs.getString(4));
				u.setDeptId(rs.getString(5));
				u.setStatus(rs.getInt(6));
				u.setComment(rs.getString(7));
				u.setObjStatus(0);
				return u;
			}
		} catch (Exception ex) {
			Logger.LogError(ex);
			return null;
		}
	}
	/** 
	 * 本实现不提供动态密匙。
	 * @return 总是返回 null
	 */
	@Override
	public String getTicket(UserInfo ui)
	{
		return null;
	}
}
