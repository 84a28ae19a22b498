/*
 * Runs RoamTag.doEndTag with mocked servlet objects against real tickets from the stub server. A
 * valid ticket must store the user in the session and set the app name attribute. A missing ticket
 * or an IP mismatch must raise JspException. With proxy on, the user IP comes from a request
 * header and menu permissions get cached.
 */
package calnono.taglib;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.torlaren.auth.AuthUser;
import org.torlaren.auth.LocalDatabaseTest;
import org.torlaren.auth.TestConf;
import org.torlaren.auth.UserInfo;
import org.torlaren.authority.AuthorityFuncs;

import calnono.Auth;
import calnono.StubServer;

/** 
 * RoamTag.doEndTag 经由认证服务器替身验证漫游密匙；Servlet 对象为模拟对象。
 */
class RoamTagTest
{
	static final String KEY = "demo:demo-secret";

	/**
	 * Logs alice in for app demo and requests a ticket bound to userIp.
	 */
	static String ticketFor(String userIp) throws Exception
	{
		int port = StubServer.port();
		String skey = (String)Auth.calnonoAuth("127.0.0.1", port, KEY, "alice", "alice-pw").get("skey");
		return (String)Auth.calnonoNewTicket("127.0.0.1", port, KEY, skey, "demo", "alice", userIp).get("ticket");
	}

	/**
	 * JUnit creates a new instance for each test, so every test gets fresh mocks and verify counts
	 * only its own calls.
	 */
	HttpServletRequest request = mock(HttpServletRequest.class);
	HttpServletResponse response = mock(HttpServletResponse.class);
	HttpSession session = mock(HttpSession.class);

	RoamTag tag(boolean proxy)
	{
		PageContext pc = mock(PageContext.class);
		when(pc.getRequest()).thenReturn(request);
		when(pc.getResponse()).thenReturn(response);
		when(request.getSession(true)).thenReturn(session);
		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
		RoamTag tag = new RoamTag();
		tag.setPageContext(pc);
		tag.setAppName("demo");
		tag.setRoamAppId(KEY);
		tag.setTicketName("ticket");
		tag.setProxy(proxy);
		return tag;
	}

	@Test
	void logsTheUserInFromATicket() throws Exception
	{
		// Writes a config with only an [Auth] section; TestConf writes a new file each time, so
		// SysConfig reloads.
		TestConf.write("[Auth]\n");
		RoamTag tag = tag(false);
		when(request.getParameter("ticket")).thenReturn(ticketFor("127.0.0.1"));
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		ArgumentCaptor<UserInfo> user = ArgumentCaptor.forClass(UserInfo.class);
		verify(session).setAttribute(eq(AuthUser.SESSION_USER), user.capture());
		assertEquals("2010011001", user.getValue().getUserId());
		assertEquals("Alice Wang", user.getValue().getRealName());
		verify(request).setAttribute("appName", "demo");

		when(request.getParameter("ticket")).thenReturn(null);
		assertThrows(JspException.class, tag::doEndTag);
	}

	@Test
	void takesTheUserIpFromTheProxyHeaderAndReloadsMenus() throws Exception
	{
		LocalDatabaseTest.setUpDatabase("[Auth]\nEnableAuthority=true\n");
		String ticket = ticketFor("10.2.3.4");
		when(request.getHeader("TORLAREN-FORWARDED-FOR")).thenReturn("10.2.3.4");
		when(request.getParameter("ticket")).thenReturn(ticket);
		assertThrows(JspException.class, tag(false)::doEndTag);
		assertEquals(Tag.EVAL_PAGE, tag(true).doEndTag());
		// Expects the tag, with EnableAuthority=true, to have loaded alice's menus into the cache.
		assertNotNull(AuthorityFuncs.getUserPermCache("2010011001"));
	}
}
