/*
 * Caches each user's granted menu ids from auth_user_menu in a process-wide map keyed by user id.
 * reloadUserPermCache fills an entry and skips the query when one already exists unless forced;
 * getUserPermCache only reads the map and never triggers a load.
 */
package org.torlaren.authority;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.torlaren.auth.AuthFuncsDB;
import org.torlaren.auth.UserInfo;
import org.torlaren.system.Logger;

/** 
 * 用户菜单权限的功能函数类。授予用户的菜单（表 auth_user_menu）按用户证件号缓存。
 */
public class AuthorityFuncs
{
	/**
	 * A concurrent map lets request threads read and reload entries without locking; the shown
	 * code never removes entries.
	 */
	private static Map<String, List<String>> permCache = new ConcurrentHashMap<String, List<String>>();

	/** 
	 * 从数据库读取用户的菜单权限到缓存中。
	 * @param user 用户信息对象
	 * @param force 为 true 时，即使已缓存也重新读取
	 * @return 成功返回 true，出错时返回 false。
	 */
	public static boolean reloadUserPermCache(UserInfo user, boolean force)
	{
		if (!force && permCache.containsKey(user.getUserId())) return true;
		try (Connection conn = AuthFuncsDB.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT menu_id FROM auth_user_menu WHERE user_id = ?")) {
			ps.setString(1, user.getUserId());
			// Built completely before the put, so readers never see a half-filled list; a user
			// with no rows gets an empty list, not null.
			List<String> menus = new ArrayList<String>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) menus.add(rs.getString(1));
			}
			permCache.put(user.getUserId(), menus);
			return true;
		} catch (Exception ex) {
			// On failure any previous entry for the user stays in place.
			Logger.LogError(ex);
			return false;
		}
	}
	/** 
	 * @return 缓存中用户的菜单列表；未缓存时返回 null。
	 */
	public static List<String> getUserPermCache(String userId)
	{
		return permCache.get(userId);
	}
}
