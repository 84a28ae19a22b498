/*
 * A JSP tag that logs a user in when its end tag runs. It takes the ticket from the ticket
 * attribute or from the request parameter named by ticketName, and checks it through
 * Roam.calnonoCheckTicket with the roam app id (or appName) and the client IP. From the result it
 * builds a UserInfoDB and passes it to AuthUser.doLogin. On success it sets the appName request
 * attribute and, when configuration enables authority and its cache, reloads the user's permission
 * cache. Failures are logged and rethrown as JspException, and the ticket attribute is restored
 * afterwards.
 */
package calnono.taglib;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.auth.AuthUser;
import org.torlaren.auth.UserInfoDB;
import org.torlaren.authority.AuthorityFuncs;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.CICException;
import org.torlaren.system.Logger;
import org.torlaren.util.Functions;

import calnono.Roam;

//THCIC用户认证系统（calnono） - 漫游认证整合接口
public class RoamTag extends TagSupport
{
	private static final long	serialVersionUID	= 5249001766432362942L;
	
	private String appName;			//TH-AUTH应用（已注册）
	private String roamAppId;		//漫游应用ID（为空则取appName字段值）
	private String ticketName;		//ticket参数名（与ticket参数之一必填）
	private String ticket;			//TH-AUTH证书（与ticketName参数之一必填，且优先）
	private boolean proxy;			//是否需要通过 calnono-proxy 代理访问TH-AUTH接口
		
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public String getRoamAppId()
	{
		return roamAppId;
	}
	public void setRoamAppId(String roamAppId)
	{
		this.roamAppId = roamAppId;
	}
	public String getTicketName()
	{
		return ticketName;
	}
	public void setTicketName(String ticketName)
	{
		this.ticketName = ticketName;
	}
	public String getTicket()
	{
		return ticket;
	}
	public void setTicket(String ticket)
	{
		this.ticket = ticket;
	}
	public boolean isProxy()
	{
		return proxy;
	}
	public void setProxy(boolean proxy)
	{
		this.proxy = proxy;
	}
	
	/**
	 * Returns true when a ticket is available, and a set ticket attribute wins over the parameter.
	 * Reading the parameter overwrites the ticket field, which doEndTag puts back in its finally
	 * block. Any exception is logged and counts as no ticket.
	 */
	private boolean loadTicket(HttpServletRequest request)
	{
		try
		{
			//优先直接使用TH-AUTH证书
			if (!Functions.isNull(ticket))
				return true;
			//不存在时，取参数ticket值
			if (Functions.isNull(ticketName))
				return false;
			String v = request.getParameter(ticketName);
			if (Functions.isNull(v))
				return false;
			ticket = v;
			return true;
		}
		catch (Exception ex)
		{
			Logger.LogError(ex);
			return false;
		}
	}
	
	//取用户IP
	private String getUserIP(HttpServletRequest request, boolean proxy)
	{
		String userIP = null;
		// With proxy set, the forwarded-for header is tried first. If it is missing or counted as
		// null by Functions.isNull, getRemoteAddr is used, so a request without the header still
		// gets an address.
		if (proxy)
		{
			//尝试取THCIC-FORWARDED-FOR的值（通过thauth-proxy转发的实际IP）
			userIP = request.getHeader("TORLAREN-FORWARDED-FOR");
		}
		//不存在时，取已转发IP（代理IP）
		if (Functions.isNull( userIP))
		{
			userIP = request.getRemoteAddr();
		}
		return userIP;
	}
	
	//实现用户登录
	@Override
	public int doEndTag() throws JspException
	{
		// Saved before loadTicket can replace the field, so the finally block can restore the
		// attribute value.
		String tagTicket = ticket;
		try
		{
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
			//检查参数合法性
			if (!loadTicket(request))
				throw new CICException(appName, 8100, request);
			String xm = null;
			//调用THCIC-AUTH（漫游）接口，实现登录，返回
			String roamApp = roamAppId;
			if (Functions.isNull(roamApp))
				roamApp = appName;
			String userIP = getUserIP(request, proxy);
			Hashtable result = Roam.calnonoCheckTicket(ticket, roamApp, userIP);
			// A missing code entry makes the unboxing throw, which the outer catch wraps like any
			// other failure.
			if ( ((Integer)result.get("code")).intValue() != 0)
				throw new CICException(appName, 8100, request);
			//登录成功，取用户信息
			UserInfoDB user = new UserInfoDB();
			user.setUserId((String)result.get("zjh"));
			user.setUserName((String)result.get("yhm"));
			user.setUserType((String)result.get("yhlb"));
			try{
				xm = (String)result.get("xm");
				Class[] paramType = new Class[1];
				paramType[0] = String.class;
				Object[] param = new Object[1];
				param[0] = xm;
				// If UserInfoDB has no public setRealName(String), or the call throws, the
				// exception is ignored and login goes on without the name.
				Method method = user.getClass().getMethod("setRealName", paramType);
				method.invoke(user, param);
			}catch(Exception ex){}
			user.setAppName(appName);
			user.setLoginIP(userIP);
			//执行登录
			if (!AuthUser.doLogin(user, request, response))
			{
				throw new CICException(appName, 8100, request);
			}
			//登录成功，向当前页面输出一些供显示的属性值
			request.setAttribute("appName", appName);
			//启用角色权限功能时，更新当前用户的菜单权限缓存
			if (SysConfig.getSysconfBoolean("Auth", "EnableAuthority", false) && 
				SysConfig.getSysconfBoolean("Auth", "EnableAuthorityCache", true))
			{
				AuthorityFuncs.reloadUserPermCache(user, true);
			}
			return super.doEndTag();
		}
		catch(Exception ex)
		{
			Logger.LogError(ex);
			// A JspException passes through unchanged, a CICException is wrapped with its own
			// message, and anything else is wrapped as the cause.
			if (ex instanceof JspException)
				throw (JspException)ex;
			else if (ex instanceof CICException)
				throw new JspException(((CICException)ex).getMessage(), ex);
			else
				throw new JspException(ex);
		}
		finally
		{
			//恢复标签属性值，以免容器复用本标签对象时沿用上次请求的证书
			ticket = tagTicket;
		}
	}
}
