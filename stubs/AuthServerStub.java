/*
 * 认证服务器的替身（stand-in）：不是真正的认证服务器，只是一个在本机回答 calnono 客户端
 * UDP 请求的小程序，供测试与 README 示例使用。它不使用本项目的任何类。
 *
 * 启动：java stubs/AuthServerStub.java PORT DATAFILE
 * 监听地址由系统属性 authstub.address 给出（缺省 127.0.0.1，须为 IPv4 地址），
 * 该地址与端口写入它发出的漫游密匙（ticket）。
 * 数据文件（见 stubs/authdata.txt）给出应用程序与用户；口令与 PIN 只以 MD5 值保存，
 * 修改、会话、密匙与登录日志都只保存在内存中。
 */
package stubs;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthServerStub implements Runnable
{
	/** 本服务器的编号，写在会话密匙与漫游密匙中 */
	static final int SERVER_ID = 1;

	static class User
	{
		String yhm, md5mm, md5pin, zjh, xm, yhlb, dw, dwh, email, roles;
		int yhzt;
		List<String> log = new ArrayList<String>();
	}

	static class Ticket
	{
		User user;
		String skey, app, ip;
	}

	private final DatagramSocket socket;
	private final byte[] address;
	private final Map<String, String> apps = new HashMap<String, String>();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private final SecureRandom rand = new SecureRandom();

	/** 
	 * 读入数据文件，并在 address:port 上打开 UDP 套接字（port 为0时由系统选择空闲端口）。
	 */
	public AuthServerStub(String address, int port, Path data) throws Exception
	{
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.startsWith("app ")) {
				String[] a = line.substring(4).trim().split(":", 2);
				apps.put(a[0], a[1]);
			} else if (line.startsWith("user ")) {
				String[] a = line.substring(5).trim().split("\\|", -1);
				User u = new User();
				u.yhm = a[0];
				u.md5mm = md5(a[1]);
				u.md5pin = md5(a[2]);
				u.zjh = a[3];
				u.xm = a[4];
				u.yhlb = a[5];
				u.dw = a[6];
				u.dwh = a[7];
				u.yhzt = Integer.parseInt(a[8]);
				u.email = a[9];
				u.roles = a[10];
				users.put(u.yhm, u);
			}
		}
		InetAddress ia = InetAddress.getByName(address);
		this.address = ia.getAddress();
		socket = new DatagramSocket(new InetSocketAddress(ia, port));
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public void close()
	{
		socket.close();
	}

	public static void main(String[] args) throws Exception
	{
		AuthServerStub s = new AuthServerStub(System.getProperty("authstub.address", "127.0.0.1"),
			Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("auth server stand-in on udp port " + s.getPort());
		s.run();
	}

	/** 
	 * 逐个回答收到的请求，直到套接字关闭。
	 */
	@Override
	public void run()
	{
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] answer = answer(Arrays.copyOf(buf, p.getLength()), p.getAddress().getHostAddress());
				socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			} catch (Exception ex) {
				if (!socket.isClosed()) ex.printStackTrace();
			}
		}
	}

	/** 
	 * 请求：长度(2)、类型(1)、服务器编号(1)、标识(4)，其后为字段：类型(1)、长度+2(1)、内容。
	 * 回答：长度(2)、请求的类型(1)、返回码(1)、请求的标识(4)，其后为同样形式的字段。
	 */
	byte[] answer(byte[] req, String senderIp) throws Exception
	{
		ByteBuffer in = ByteBuffer.wrap(req);
		in.getShort();
		int type = in.get() & 0xff;
		in.get();
		int id = in.getInt();
		Map<Integer, String> f = new HashMap<Integer, String>();
		while (in.remaining() >= 2) {
			int t = in.get() & 0xff;
			byte[] d = new byte[(in.get() & 0xff) - 2];
			in.get(d);
			f.put(t, new String(d, StandardCharsets.UTF_8));
		}
		ByteBuffer out = ByteBuffer.allocate(65000);
		out.putShort((short)0).put((byte)type).put((byte)0).putInt(id);
		int code = handle(type, f, senderIp, out);
		out.put(3, (byte)code);
		out.putShort(0, (short)out.position());
		return Arrays.copyOf(out.array(), out.position());
	}

	private static String get(Map<Integer, String> f, int type)
	{
		return f.getOrDefault(type, "");
	}

	/** 
	 * 授权密匙为“应用名:MD5”，MD5 按各请求的客户端函数的算法计算；
	 * 漫游验证的客户端在 appId 不含 ':' 时不发送授权密匙。
	 */
	private boolean keyOk(int type, Map<Integer, String> f) throws Exception
	{
		String key = f.get(14);
		if (key == null) return type == 3;
		int i = key.indexOf(':');
		String pass = i < 0 ? null : apps.get(key.substring(0, i));
		if (pass == null) return false;
		String signed;
		switch (type) {
		case 3:
			signed = get(f, 10) + get(f, 12) + pass;
			break;
		case 4:
			signed = get(f, 15) + get(f, 1) + get(f, 11) + get(f, 12) + pass;
			break;
		case 5:
			signed = get(f, 15) + get(f, 1) + pass;
			break;
		case 6:
		case 9:
		case 10:
			signed = get(f, 1) + get(f, 8) + pass + get(f, 16) + get(f, 18);
			break;
		case 11:
			signed = get(f, 8) + get(f, 15) + pass;
			break;
		default:
			signed = get(f, 9) + get(f, 8) + pass;
			break;
		}
		return md5(signed).equals(key.substring(i + 1));
	}

	/** 
	 * 处理一个请求，成功时写出回答的字段。
	 * @return 返回码：0 成功；授权密匙有误时，类型 3、4、5、11 为1，其余为5。
	 */
	private int handle(int type, Map<Integer, String> f, String senderIp, ByteBuffer out) throws Exception
	{
		if (!keyOk(type, f)) return (type == 3 || type == 4 || type == 5 || type == 11) ? 1 : 5;
		User u;
		switch (type) {
		case 2:	// 登录
		case 7:	// 直接登记会话
		case 8:	// 读取用户信息
			u = users.get(f.get(9));
			if (u == null) return 6;
			if (type == 2) {
				boolean ok = f.containsKey(3) ? md5(get(f, 8) + u.md5mm).equals(f.get(3))
					: md5(get(f, 8) + u.md5pin).equals(f.get(17));
				String app = get(f, 14).substring(0, get(f, 14).indexOf(':'));
				u.log.add(f.getOrDefault(12, senderIp) + "," + System.currentTimeMillis() / 1000 + ","
					+ Base64.getEncoder().encodeToString(app.getBytes(StandardCharsets.UTF_8)) + "," + (ok ? "0" : "1") + ";");
				if (!ok) return 4;
			}
			String skey = null;
			if (type != 8) {
				skey = String.format("%02x%030x", SERVER_ID, new BigInteger(120, rand));
				sessions.put(skey, u);
			}
			putUser(out, u, skey);
			return 0;
		case 3:	// 漫游验证
			Ticket t = tickets.get(f.get(10));
			if (t == null) return 3;
			if (!get(f, 11).split(":")[0].equals(t.app)) return 4;
			if (!get(f, 12).equals(t.ip)) return 5;
			putUser(out, t.user, t.skey);
			return 0;
		case 4:	// 生成新的漫游密匙，供字段11的应用程序与字段12的用户IP使用
			u = sessions.get(f.get(15));
			if (u == null || !u.yhm.equals(f.get(1))) return 3;
			t = new Ticket();
			t.user = u;
			t.skey = f.get(15);
			t.app = get(f, 11).split(":")[0];
			t.ip = get(f, 12);
			String ticket = newTicket();
			tickets.put(ticket, t);
			put(out, 10, ticket);
			return 0;
		case 5:	// 更新会话密匙
			return sessions.containsKey(f.get(15)) ? 0 : 4;
		case 6:	// 修改口令或 PIN
			u = users.get(f.get(1));
			if (u == null) return 4;
			if (f.containsKey(3)) {
				if (!md5(get(f, 8) + u.md5mm).equals(f.get(3))) return 4;
				u.md5mm = f.get(16);
			} else {
				if (!md5(get(f, 8) + u.md5pin).equals(f.get(17))) return 4;
				u.md5pin = f.get(18);
			}
			return 0;
		case 9:	// 重置 PIN
		case 10:	// 重置口令
			u = users.get(f.get(1));
			if (u == null) return 4;
			if (type == 9) u.md5pin = f.get(18);
			else u.md5mm = f.get(16);
			return 0;
		case 11:	// 读取登录日志
			u = sessions.get(f.get(15));
			if (u == null) return 3;
			put(out, 1, u.zjh);
			put(out, 24, String.join("", u.log));
			return 0;
		default:
			return 3;
		}
	}

	/** 
	 * 漫游密匙：Base64（'+' 写作 '@'）的 IPv4 地址(4)、端口(2)及这6个字节加 0x78 0xE9 0x6C 的 MD5 的第6~8字节，
	 * 其后为两位十六进制的服务器编号和随机的十六进制串。
	 */
	private String newTicket() throws Exception
	{
		byte[] b = ByteBuffer.allocate(9).put(address).putShort((short)getPort())
			.put((byte)0x78).put((byte)0xE9).put((byte)0x6C).array();
		System.arraycopy(MessageDigest.getInstance("MD5").digest(b), 6, b, 6, 3);
		return Base64.getEncoder().encodeToString(b).replace('+', '@')
			+ String.format("%02x%016x", SERVER_ID, new BigInteger(64, rand));
	}

	private void putUser(ByteBuffer out, User u, String skey)
	{
		put(out, 1, u.zjh);
		put(out, 2, u.yhm);
		put(out, 4, u.xm);
		put(out, 5, u.yhlb);
		put(out, 6, u.dw);
		out.put((byte)7).put((byte)6).putInt(u.yhzt);
		put(out, 13, u.email);
		if (skey != null) put(out, 15, skey);
		put(out, 19, u.dwh);
		out.put((byte)20).put((byte)6).putInt(SERVER_ID);
		put(out, 21, u.md5mm);
		put(out, 23, u.roles);
	}

	/** 
	 * 写出一个字段；内容超过253字节时分为多个同类型字段（客户端把角色与登录日志字段连接起来）。
	 */
	private static void put(ByteBuffer out, int type, String s)
	{
		byte[] d = s.getBytes(StandardCharsets.UTF_8);
		int i = 0;
		do {
			int n = Math.min(253, d.length - i);
			out.put((byte)type).put((byte)(n + 2)).put(d, i, n);
			i += n;
		} while (i < d.length);
	}

	static String md5(String s) throws Exception
	{
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}
}
