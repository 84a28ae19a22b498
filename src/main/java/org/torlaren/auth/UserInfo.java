package org.torlaren.auth;

/** 
 * 已认证用户的信息接口。
 * @see org.torlaren.auth.UserInfoDB
 */
public interface UserInfo
{
	/** @return 用户证件号（zjh） */
	public String getUserId();
	/** @return 用户名（yhm） */
	public String getUserName();
	/** @return 用户姓名（xm） */
	public String getRealName();
	/** @return 用户类别（yhlb） */
	public String getUserType();
}
