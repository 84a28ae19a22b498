/*
 * Drives the Auth, Roam and LoginLog client calls against the shared stub server and asserts the
 * result codes and fields they return. Every method uses one stub instance whose data some methods
 * change, such as bob's password and PIN. Several steps depend on earlier steps in the same
 * method, such as a session key from a fresh login. Results come back as Hashtables whose code
 * entry is 0 on success.
 */
package calnono;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torlaren.auth.AuthFuncsUU;
import org.torlaren.auth.LocalDatabaseTest;
import org.torlaren.auth.UserInfo;
import org.torlaren.crypt.Digest;

/** 
 * 经由认证服务器替身的各个客户端调用。
 */
class ServerCallsTest
{
	static final String H = "127.0.0.1";
	static final String KEY = "demo:demo-secret";
	/**
	 * Set once in start; the stub keeps running for the whole JVM.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception
	{
		port = StubServer.port();
	}

	static int code(Hashtable<String, ?> data)
	{
		return (Integer)data.get("code");
	}

	static String skey(String user, String password)
	{
		return (String)Auth.calnonoAuth(H, port, KEY, user, password).get("skey");
	}

	@Test
	void signsInWithAPassword()
	{
		Hashtable<String, ?> u = Auth.calnonoAuth(H, port, KEY, "alice", "alice-pw");
		assertEquals(0, code(u));
		assertEquals("2010011001", u.get("zjh"));
		assertEquals("Alice Wang", u.get("xm"));
		assertEquals("student", u.get("yhlb"));
		assertEquals("0301", u.get("dwh"));
		assertEquals(0, u.get("yhzt"));
		// The stub reports server 1, and the leading hex digits of the session key give the same
		// id.
		assertEquals(1, u.get("serverid"));
		assertEquals("reader,writer", u.get("roles"));
		assertEquals(Digest.MD5("alice-pw"), u.get("md5mm"));
		assertEquals(1, Auth.getServerIdBySession((String)u.get("skey")));
		// With the trailing true flag the caller passes the MD5 hex of the password instead of the
		// password itself.
		assertEquals(0, code(Auth.calnonoAuth(H, port, KEY, "alice", Digest.MD5("alice-pw"), true)));
		assertEquals(0, code(Auth.calnonoAuth(H, port, KEY, "alice", "alice-pw", "10.0.0.9")));
		// A wrong password gives 258 and an unknown user gives 261.
		assertEquals(258, code(Auth.calnonoAuth(H, port, KEY, "alice", "wrong")));
		assertEquals(261, code(Auth.calnonoAuth(H, port, KEY, "nobody", "x")));
		// A wrong secret and an app key with no secret part both give 256.
		assertEquals(256, code(Auth.calnonoAuth(H, port, "demo:wrong", "alice", "alice-pw")));
		assertEquals(256, code(Auth.calnonoAuth(H, port, "demo", "alice", "alice-pw")));
	}

	@Test
	void signsInWithAPin()
	{
		assertEquals(0, code(Auth.calnonoAuthByPIN(H, port, KEY, "alice", "1234")));
		assertEquals(258, code(Auth.calnonoAuthByPIN(H, port, KEY, "alice", "alice-pw")));
	}

	@Test
	void renewsASessionKey()
	{
		String skey = skey("alice", "alice-pw");
		assertEquals(0, Auth.calnonoRenewSessionKey(H, port, KEY, skey, "r1"));
		// An unknown session key gives 513 and a wrong app key gives 512.
		assertEquals(513, Auth.calnonoRenewSessionKey(H, port, KEY, "01deadbeef", "r1"));
		assertEquals(512, Auth.calnonoRenewSessionKey(H, port, "demo:wrong", skey, "r1"));
	}

	@Test
	void getsAndChecksARoamingTicket()
	{
		String skey = skey("alice", "alice-pw");
		Hashtable<String, ?> t = Auth.calnonoNewTicket(H, port, KEY, skey, "demo", "alice", "127.0.0.1");
		assertEquals(0, code(t));
		String ticket = (String)t.get("ticket");
		// The ticket carries the stub's own port, which is read back without contacting the
		// server.
		assertEquals(port, Roam.getRoamServer(ticket).get(1));
		// Asking for a ticket for bob with alice's session key gives 770.
		assertEquals(770, code(Auth.calnonoNewTicket(H, port, KEY, skey, "demo", "bob", "127.0.0.1")));
		assertEquals(768, code(Auth.calnonoNewTicket(H, port, "demo:wrong", skey, "demo", "alice", "127.0.0.1")));

		Hashtable<String, ?> r = Roam.calnonoCheckTicket(ticket, KEY, "127.0.0.1");
		assertEquals(0, code(r));
		assertEquals("2010011001", r.get("zjh"));
		assertEquals(skey, r.get("skey"));
		// The string form takes only the app name and returns colon-separated key=value pairs.
		assertEquals("code=0:zjh=2010011001:yhm=alice:xm=Alice Wang:yhlb=student:dw=Computer Science:email=alice@example.org",
			Roam.calnonoCheckTicketStr(ticket, "demo", "127.0.0.1"));
		// A ticket issued for demo is refused to the app mail with 1027, and to a different user
		// IP with 1028.
		assertEquals(1027, code(Roam.calnonoCheckTicket(ticket, "mail:mail-secret", "127.0.0.1")));
		assertEquals(1028, code(Roam.calnonoCheckTicket(ticket, KEY, "10.0.0.1")));
		assertEquals("code=1028", Roam.calnonoCheckTicketStr(ticket, "demo", "10.0.0.1"));
		// A null IP, an altered ticket and a string that is not a ticket all give 1026.
		assertEquals("code=1026", Roam.calnonoCheckTicketStr(ticket, "demo", null));
		assertEquals(1024, code(Roam.calnonoCheckTicket(ticket, "demo:wrong", "127.0.0.1")));
		// Replaces the two characters that follow the 12-character head and the two-digit server
		// id.
		String other = ticket.substring(0, 14) + "00" + ticket.substring(16);
		assertEquals(1026, code(Roam.calnonoCheckTicket(other, KEY, "127.0.0.1")));
		assertEquals(1026, code(Roam.calnonoCheckTicket("not-a-ticket", KEY, "127.0.0.1")));
	}

	@Test
	void changesAndResetsPasswordsAndPins()
	{
		// Resets, then changes, then checks that only the newest password works; the later lines
		// depend on this order.
		assertEquals(0, code(Auth.resetPassword(H, port, KEY, "bob", "bob-reset")));
		assertEquals(0, code(Auth.calnonoAuth(H, port, KEY, "bob", "bob-reset")));
		assertEquals(0, code(Auth.calnonoChangePassword(H, port, KEY, "bob", "bob-reset", "bob-new")));
		assertEquals(0, code(Auth.calnonoAuth(H, port, KEY, "bob", "bob-new")));
		assertEquals(258, code(Auth.calnonoAuth(H, port, KEY, "bob", "bob-reset")));
		// Changing with an old password that is no longer valid gives 1281; a wrong app key gives
		// 1280.
		assertEquals(1281, code(Auth.calnonoChangePassword(H, port, KEY, "bob", "bob-reset", "x")));
		assertEquals(1280, code(Auth.calnonoChangePassword(H, port, "demo:wrong", "bob", "bob-new", "x")));

		// Repeats the sequence for PINs, which are set and checked separately from passwords.
		assertEquals(0, code(Auth.resetMD5Pin(H, port, KEY, "bob", "4321")));
		assertEquals(0, code(Auth.calnonoAuthByPIN(H, port, KEY, "bob", "4321")));
		assertEquals(0, code(Auth.calnonoChangePIN(H, port, KEY, "bob", "4321", "8765")));
		assertEquals(0, code(Auth.calnonoAuthByPIN(H, port, KEY, "bob", "8765")));
		assertEquals(258, code(Auth.calnonoAuthByPIN(H, port, KEY, "bob", "4321")));
		assertEquals(1281, code(Auth.calnonoChangePIN(H, port, KEY, "bob", "4321", "x")));

		assertEquals(1281, code(Auth.resetPassword(H, port, KEY, "nobody", "x")));
		assertEquals(1281, code(Auth.resetMD5Pin(H, port, KEY, "nobody", "x")));
		assertEquals(1280, code(Auth.resetMD5Pin(H, port, "demo:wrong", "bob", "x")));
	}

	@Test
	void opensASessionAndReadsUserInfo()
	{
		// Opens a session without a password; its skey can then be renewed like one from a login.
		Hashtable<String, ?> s = Auth.calnonoCreateSession(H, port, KEY, "alice");
		assertEquals(0, code(s));
		assertEquals(0, Auth.calnonoRenewSessionKey(H, port, KEY, (String)s.get("skey"), "r2"));
		assertEquals(261, code(Auth.calnonoCreateSession(H, port, KEY, "nobody")));

		Hashtable<String, ?> u = Auth.calnonoLoadUserInfo(H, port, KEY, "alice");
		assertEquals(0, code(u));
		assertEquals("alice@example.org", u.get("email"));
		assertEquals("Computer Science", u.get("dw"));
		// Loading user info returns the profile fields but no session key.
		assertNull(u.get("skey"));
		assertEquals(261, code(Auth.calnonoLoadUserInfo(H, port, KEY, "nobody")));
	}

	@Test
	void readsTheLoginLog()
	{
		// A failed demo login and a successful mail login happen first, so they are expected to be
		// the last two log entries.
		Auth.calnonoAuth(H, port, KEY, "alice", "wrong", "10.9.9.9");
		String skey = (String)Auth.calnonoAuth(H, port, "mail:mail-secret", "alice", "alice-pw", "10.8.8.8").get("skey");
		Hashtable<String, ?> log = LoginLog.calnonoLoadLoginLog(H, port, KEY, skey, 0);
		assertEquals(0, code(log));
		List<LoginRecord> records = LoginLog.parseLoginLog(log);
		LoginRecord failed = records.get(records.size() - 2), ok = records.get(records.size() - 1);
		assertEquals("10.9.9.9", failed.getIpaddr());
		assertTrue(failed.isFailed());
		assertEquals("demo", failed.getAppName());
		assertEquals("10.8.8.8", ok.getIpaddr());
		assertFalse(ok.isFailed());
		assertEquals("mail", ok.getAppName());
		assertEquals("2010011001", ok.getZjh());
		// The login time is in milliseconds and must be within five seconds of now.
		assertTrue(Math.abs(ok.getLoginTime() - System.currentTimeMillis()) < 5000);
		assertEquals(258, code(LoginLog.calnonoLoadLoginLog(H, port, KEY, "01deadbeef", 0)));
		assertEquals(256, code(LoginLog.calnonoLoadLoginLog(H, port, "demo:wrong", skey, 0)));
	}

	@Test
	void authenticatesThroughTheServerThenLocally() throws Exception
	{
		// Points SysConfig at the stub and at the H2 database, which also holds the local-only
		// user lin.
		LocalDatabaseTest.setUpDatabase("[Auth]\nAuthServer=127.0.0.1\nAuthPort=" + port + "\nAppKey=" + KEY + "\n");
		AuthFuncsUU auth = new AuthFuncsUU();
		UserInfo u = auth.authenticateUser("demo", "127.0.0.1", "alice", "alice-pw");
		assertEquals("2010011001", u.getUserId());
		assertEquals("Alice Wang", u.getRealName());
		// lin exists only in the local table, so this expects AuthFuncsUU to fall back to the
		// local database.
		assertEquals("L001", auth.authenticateUser("demo", "127.0.0.1", "lin", "local-pw").getUserId());
		assertNull(auth.authenticateUser("demo", "127.0.0.1", "alice", "wrong"));
	}

	@Test
	void reportsTheServerDown() throws Exception
	{
		// Binds an ephemeral socket and closes it to get a port with nothing listening.
		int free;
		try (DatagramSocket s = new DatagramSocket()) {
			free = s.getLocalPort();
		}
		// When no reply comes back, the call returns the same code 258 as for a wrong password.
		assertEquals(258, code(Auth.calnonoAuth(H, free, KEY, "alice", "alice-pw")));
	}
}
