/*
 * Tests client functions that need no server: the version text, the server id in a session key,
 * login-log parsing, and reading the server address from a hand-built roaming ticket whose check
 * bytes come from Digest.MD5.
 */
package calnono;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.torlaren.BaseClassVersion;
import org.torlaren.crypt.Digest;

/** 
 * 无需认证服务器的功能：版本号、会话密匙中的服务器编号、漫游密匙中的服务器地址、登录日志的解析。
 */
class OfflineTest
{
	@Test
	void reportsVersion()
	{
		assertTrue(BaseClassVersion.getVersion().contains("2.0.6.4"));
	}

	@Test
	void serverIdComesFromTheFirstTwoHexDigitsOfTheSession()
	{
		// The first two characters are read as hex: a5 gives 165, and non-hex zz gives 0.
		assertEquals(0xa5, Auth.getServerIdBySession("a5f00d1234"));
		assertEquals(0, Auth.getServerIdBySession("zz1234"));
	}

	@Test
	void parsesLoginLogRecords()
	{
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("zjh", "2010011001");
		// Entries have the form ip,seconds,Base64 app name,flag and each ends with a semicolon;
		// flag 1 marks a failure.
		data.put("loginlog", "10.1.2.3,1700000000," + Base64.getEncoder().encodeToString("demo".getBytes())
			+ ",0;127.0.0.1,1700000060," + Base64.getEncoder().encodeToString("mail".getBytes()) + ",1;");
		List<LoginRecord> list = LoginLog.parseLoginLog(data);
		assertEquals(2, list.size());
		assertEquals("2010011001", list.get(0).getZjh());
		assertEquals("10.1.2.3", list.get(0).getIpaddr());
		assertEquals(1700000000000L, list.get(0).getLoginTime());
		assertEquals("demo", list.get(0).getAppName());
		assertFalse(list.get(0).isFailed());
		assertEquals("mail", list.get(1).getAppName());
		assertTrue(list.get(1).isFailed());
		data.remove("loginlog");
		// Without a loginlog entry the parser returns null, not an empty list.
		assertNull(LoginLog.parseLoginLog(data));
	}

	/** 按 Roam.getRoamServer 的读法构造漫游密匙的前12个字符，取含有 '+' 的一个端口 */
	private static String ticketHead(byte[] b)
	{
		// Tries ports from 1000 upwards until the 12-character Base64 form contains a plus sign,
		// then replaces it with @ so the ticket uses the form getRoamServer reads.
		for (int port = 1000; ; port++) {
			b[4] = (byte)(port >> 8);
			b[5] = (byte)port;
			b[6] = 0x78;
			b[7] = (byte)0xE9;
			b[8] = 0x6C;
			byte[] m = Digest.MD5(b, 9);
			// Digest bytes 6 to 8 of the first nine bytes replace bytes 6 to 8, forming the check
			// value that getRoamServer verifies.
			System.arraycopy(m, 6, b, 6, 3);
			String s = Base64.getEncoder().encodeToString(b);
			if (s.indexOf('+') >= 0) return s.replace('+', '@');
		}
	}

	@Test
	void readsTheServerOutOfARoamingTicket()
	{
		byte[] b = { (byte)192, (byte)168, 7, (byte)200, 0, 0, 0, 0, 0 };
		String head = ticketHead(b);
		// The two characters after the head are the server id in hex, so 0b gives 11.
		Vector<?> v = Roam.getRoamServer(head + "0b" + "c0ffee");
		assertEquals("192.168.7.200", v.get(0));
		assertEquals((b[4] & 0xff) * 256 + (b[5] & 0xff), v.get(1));
		assertEquals(11, v.get(2));
		// Changing one check character must make getRoamServer reject the ticket.
		char c = head.charAt(10) == 'A' ? 'B' : 'A';
		assertNull(Roam.getRoamServer(head.substring(0, 10) + c + head.substring(11) + "0b"));
		assertNull(Roam.getRoamServer(head));
	}
}
