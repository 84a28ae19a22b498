package org.torlaren.system;

import javax.servlet.http.HttpServletRequest;

/** 
 * 应用程序出错时抛出的异常，其消息包含应用程序名称和错误代码。
 */
public class CICException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** 
	 * 构造函数。
	 * @param appName 应用程序名称
	 * @param code 错误代码
	 * @param request 出错时的请求对象
	 */
	public CICException(String appName, int code, HttpServletRequest request)
	{
		super(appName + ": error " + code + (request == null ? "" : " at " + request.getRequestURI()));
	}
}
