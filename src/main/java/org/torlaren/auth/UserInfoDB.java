/*
 * Mutable user record filled field by field, as AuthFuncsDB does from one auth_user row; it has
 * getters only for the four UserInfo properties.
 */
package org.torlaren.auth;

/** 
 * 用户信息对象，实现了 org.torlaren.auth.UserInfo 接口。
 */
public class UserInfoDB implements UserInfo
{
	private String sessionKey;
	private String appName;
	private String loginIP;
	private String userId;
	private String userName;
	private String realName;
	private String userType;
	private String deptId;
	/**
	 * Read with ResultSet.getInt, so a NULL status column arrives as 0.
	 */
	private int status;
	private String comment;
	/**
	 * AuthFuncsDB sets this to 0 for each user it loads.
	 */
	private int objStatus;

	public String getUserId()
	{
		return userId;
	}
	public String getUserName()
	{
		return userName;
	}
	public String getRealName()
	{
		return realName;
	}
	public String getUserType()
	{
		return userType;
	}
	public void setSessionKey(String sessionKey)
	{
		this.sessionKey = sessionKey;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public void setLoginIP(String loginIP)
	{
		this.loginIP = loginIP;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public void setRealName(String realName)
	{
		this.realName = realName;
	}
	public void setUserType(String userType)
	{
		this.userType = userType;
	}
	public void setDeptId(String deptId)
	{
		this.deptId = deptId;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}
	public void setComment(String comment)
	{
		this.comment = comment;
	}
	public void setObjStatus(int objStatus)
	{
		this.objStatus = objStatus;
	}
}
