/*
 * Plain holder for one login-log entry: who logged in, from which address, when, through which
 * application and whether it failed; LoginLog.parseLoginLog returns lists of these.
 */
package calnono;

/** 
 * 一条 THAUS 登录日志记录。
 * @see LoginLog#parseLoginLog
 */
public class LoginRecord
{
	private String zjh;
	private String ipaddr;
	/**
	 * OfflineTest expects a log time of 1700000000 seconds to arrive here as 1700000000000.
	 */
	private long loginTime;
	private String appName;
	private boolean failed;

	/** @return 证件号 */
	public String getZjh()
	{
		return zjh;
	}
	public void setZjh(String zjh)
	{
		this.zjh = zjh;
	}
	/** @return 登录IP地址 */
	public String getIpaddr()
	{
		return ipaddr;
	}
	public void setIpaddr(String ipaddr)
	{
		this.ipaddr = ipaddr;
	}
	/** @return 登录时间（毫秒） */
	public long getLoginTime()
	{
		return loginTime;
	}
	public void setLoginTime(long loginTime)
	{
		this.loginTime = loginTime;
	}
	/** @return 应用程序名称 */
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	/** @return 登录失败时为 true */
	public boolean isFailed()
	{
		return failed;
	}
	public void setFailed(boolean failed)
	{
		this.failed = failed;
	}
}
