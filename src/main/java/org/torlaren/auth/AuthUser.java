package org.torlaren.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Web 应用中用户登录的功能函数类。
 */
public class AuthUser
{
	/** 保存已登录用户信息的 HTTP 会话属性名 */
	public static final String SESSION_USER = "org.torlaren.auth.UserInfo";

	/** 
	 * 将已认证的用户信息保存到 HTTP 会话中。
	 * @return 登录成功返回 true。
	 */
	public static boolean doLogin(UserInfo user, HttpServletRequest request, HttpServletResponse response)
	{
		request.getSession(true).setAttribute(SESSION_USER, user);
		return true;
	}
}
