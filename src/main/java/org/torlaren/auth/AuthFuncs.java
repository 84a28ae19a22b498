package org.torlaren.auth;

/** 
 * 用户认证的功能函数接口。
 * @see org.torlaren.auth.AuthFuncsUU
 * @see org.torlaren.auth.AuthFuncsDB
 */
public interface AuthFuncs
{
	/** 
	 * 验证用户身份。
	 * @return 验证成功时返回用户信息对象，否则返回 null。
	 */
	public UserInfo authenticateUser(String appName, String loginIP, String userName, String password);
	/** 
	 * 根据用户的信息，得到对应的动态密匙。
	 * @return 动态密匙；不提供时返回 null。
	 */
	public String getTicket(UserInfo ui);
}
