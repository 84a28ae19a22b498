/*
 * Authenticates users against the remote authentication server through Auth.calnonoAuth. When that
 * does not succeed, the same request goes to a locally configured AuthFuncs implementation. The
 * constructor reads the server address, port, app key and fallback class name once from the Auth
 * section of SysConfig, and authenticateUser uses them on every call. Password change and ticket
 * issue do nothing here.
 */
package org.torlaren.auth;

import java.util.Hashtable;

import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;

import calnono.Auth;
import calnono.CalnonoConst;

/** 
 * 基于 THAUS 用户认证服务进行用户认证的功能函数类。
 * @see org.torlaren.auth.AuthFuncs 
 * @see calnono.Auth 
 */
public class AuthFuncsUU implements AuthFuncs
{
	private boolean inited = false;
	/**
	 * Fallback authenticator, created by reflection from AuthLocalClassName. It is null if loading
	 * failed, and then remote failures return null.
	 */
	private AuthFuncs auth = null;
	private String authServer = null;
	private String appKey = null;
	private int authPort = 0;
	/** 
	 * 构造函数。采用由 SysConfig 读取的 Auth 配置项进行初始化。
	 */
	public AuthFuncsUU()
	{
		doInit();
	}
	/** 
	 * 内部函数。用于完成本对象的初始化：读取认证服务器地址、端口、授权密匙，并创建本地认证对象（AuthLocalClassName）。
	 */
	private boolean doInit()
	{
		if (inited != true) {
			try {
				authServer = SysConfig.getSysconfString("Auth", "AuthServer", "127.0.0.1");
				authPort = SysConfig.getSysconfInt("Auth", "AuthPort", 3335);
				appKey = SysConfig.getSysconfString("Auth", "AppKey", "no");
				auth = (AuthFuncs)Class.forName(SysConfig.getSysconfString("Auth", "AuthLocalClassName", "org.torlaren.auth.AuthFuncsDB")).newInstance();		
				inited = true;
				return true;
			} catch (Exception ex) {
				auth = null;
				Logger.LogError(ex);
				return false;
			}
		}
		return true;
	}
	/** 
	 * 用于验证用户身份，返回应用程序需要的用户信息列表。
	 * 认证服务器验证失败时，改由本地认证对象进行验证。
	 * @param appName 应用程序名称
	 * @param loginIP 用户登录的IP地址
	 * @param userName 用户名
	 * @param password 验证密码
	 * @return 返回 org.torlaren.auth.UserInfoDB 用户信息对象，该对象实现了 org.torlaren.auth.UserInfo 接口；如果验证未进行或出错，则返回 NULL。
	 * @see org.torlaren.auth.UserInfoDB
	 * @see org.torlaren.auth.UserInfo  
	 * @see org.torlaren.auth.AuthFuncs#authenticateUser
	 */
	@Override
	public UserInfo authenticateUser(String appName, String loginIP, String userName, String password)
	{
		// Any null argument returns null before the server is contacted.
		if (appName == null || loginIP == null || userName == null || password == null)
			return null;

		try {
			Hashtable  data = null;

			data = Auth.calnonoAuth(authServer, authPort, appKey, userName, password, loginIP);
			// Success needs a non-null result whose code is AUTHCODE_SUCCESS (0). The result's
			// skey, zjh, yhm, xm, yhlb and yhzt values fill the UserInfoDB, while department and
			// comment are set to null.
			if (data != null && (Integer)data.get(CalnonoConst.CALNONO_CODE) == CalnonoConst.AUTHCODE_SUCCESS) 
			{
				UserInfoDB u = new UserInfoDB();
				u.setSessionKey((String)data.get(CalnonoConst.CALNONO_SKEY));
				u.setAppName(appName);
				u.setLoginIP(loginIP);
				u.setUserId((String)data.get(CalnonoConst.CALNONO_ZJH));
				u.setUserName((String)data.get(CalnonoConst.CALNONO_YHM));
				u.setRealName((String)data.get(CalnonoConst.CALNONO_XM));
				u.setUserType((String)data.get(CalnonoConst.CALNONO_YHLB));
				u.setDeptId(null);
				u.setStatus((Integer)data.get(CalnonoConst.CALNONO_YHZT));
				u.setComment(null);
				u.setObjStatus(0);
				Logger.LogDebug(userName + " from " + loginIP + " authed by Auth-Server");
				return u;
			}
			else
			{
				// Any other result, including null from a network error, falls through to the
				// local authenticator with the same arguments.
				Logger.LogNotice(userName + " from " + loginIP + " failed authed by Auth-Server");
				if (auth == null) return null;
				return auth.authenticateUser(appName, loginIP, userName, password);
			}
		} catch (Exception ex) {
			Logger.LogError(ex);
			return null;
		}
	}
	/** 
	 * 用于变更用户密码。本实现不做任何变更。
	 * @return 总是返回0。
	 */
	public int changePassword(String appName, String username, String oldPasswd, boolean isEncoded)
	{
		return 0;
	}
	/** 
	 * 根据用户的信息，得到对应的动态密匙。本实现不提供动态密匙。
	 * @param ui 用户信息对象
	 * @return 总是返回 null
	 */
	@Override
	public String getTicket(UserInfo ui)
	{
		return null;
	}
}
