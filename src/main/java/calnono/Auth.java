/*
 * Client side of a UDP request/reply protocol with an authentication server. Each public method
 * builds one datagram, sends it, waits for the matching reply and turns that reply into a
 * Hashtable of fields or an int status. Every request uses the same layout: a two-byte total
 * length filled in last, a method byte, a routing byte, an eight-byte random packet id, then
 * type-length-value fields. Every reply is read with the same twelve-byte header before its
 * fields. The static generator and the routing byte are shared state set by calnonoInit, which
 * each request method calls itself while inited is still false. The app secret after the colon in
 * appKey only ever goes onto the wire inside an MD5 digest, and on an exception most methods log
 * it and return null, while the renew call returns 512.
 */
package calnono;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.net.UDPClientSocket;
import org.torlaren.system.Logger;

/**
 * Authentication functions
 */
public class Auth
{
	/**
	 * Set once calnonoInit succeeds; getRandVal returns 0 until then, and every request method
	 * checks it to decide whether to initialise first.
	 */
	private static boolean	inited = false;
	/**
	 * Created by calnonoInit and reused for all packet ids and tickets; if initialisation never
	 * succeeded it stays null, the ticket digest in a request then throws, and the catch block
	 * turns that into a failure result.
	 */
	private static Random	rand = null;
	/** 负载均衡器标志 */
	private static int	CODE_LOADBALANCE = 0xff;
	
	/**
	 * 初始化认证调用
	 */
	public static boolean	calnonoInit()
	{
		// An existing generator is kept across repeated calls, but the system property is read
		// again on each call, so CODE_LOADBALANCE follows its latest value. Boolean.getBoolean is
		// true only when the named property exists and equals "true" ignoring case; otherwise the
		// routing byte becomes 0. Any exception leaves inited false and returns false.
		try {
			if (rand == null)
				rand = new SecureRandom();
			CODE_LOADBALANCE = Boolean.getBoolean(CalnonoConst.SYSPROPS_ENABLEBALANCER) ? 0xff : 0;
			inited = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 生成随机数
	 */
	private static long	getRandVal()
	{
		// Produces the packet id that ties a reply to its request. The remainder by 2^32 lies
		// strictly between -2^32 and 2^32, and negating a negative remainder gives a value from 0
		// to 4294967295. For example, nextLong -5000000000 gives remainder -705032704, which is
		// returned as 705032704. Before initialisation, or on any exception, the id is 0.
		try {
			long	r = 0;
			
			if (inited) {
				r = rand.nextLong() % 0x100000000L;
				if (r < 0) r = -r;
			}
			
			return r;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * 根据Session(Skey/UAKey)取得服务器编号
	 */
	public static int	getServerIdBySession(String session)
	{
		// Reads the first two characters of the session key as one hex byte and returns it
		// unsigned, from 0 to 255; a key beginning "1f" gives 31. A null key or one shorter than
		// two characters throws inside the try and yields 0, as does a null from Hex2Byte. Renew
		// and new-ticket requests put this value in the routing byte.
		try {
			byte[]	b = Digest.Hex2Byte(session.substring(0, 2));
			
			if (b == null) return 0;
			
			return BytesBuf.getUnsignedByte(b[0]);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * UDP方式认证(低级版本)
	 *
	 * @param passwordType	密码类型: 1-登录密码; 2-PIN
	 * @param host	认证服务器地址
	 * @param port	认证服务器端口
	 * @param appKey	应用程序密钥
	 * @param user	用户名
	 * @param password	密码(参见: @see passwordIsHashed 参数)
	 * @param passwordIsHashed	已经经过Hash过的密码才置为ture
	 * @param extra	附加数据
	 *
	 * @return Hashtable
	 *
	 * Hashtable字段
	 *
	 * 错误时code域返回值:
	 *	0		用户名或口令正确
	 *	256		认证失败: 应用程序密钥有误
	 *	258		认证失败: 认证服务器无法连接或宕机
	 * 	261		认证失败: 服务器返回码6
	 *
	 * 成功时域定义
	 *	code	Integer - 状态码(同上)
	 *	zjh	String - 证件号码
	 *	yhm	String - 用户名
	 *	xm	String - 姓名
	 *	yhlb	String - 用户类别
	 *	dw	String - 单位
	 *	yhzt	Integer - 用户状态
	 *	email	String - EMail
	 *	skey	String - Session Key
	 *	dwh	String - 单位号码
	 *	serverid Integer - 服务器编号
	 *	md5mm	String - 密码的MD5值
	 *	roles	String - 角色
	 *
	 */
	public static Hashtable<String, ?>	calnonoAuth(int passwordType, String host, int port,
		String appKey, String user, String password, boolean passwordIsHashed, String extra)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		// The socket is created before the try, so the finally block closes it on every exit from
		// the try, including the early returns for bad input.
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			// Callers need not call calnonoInit first; the first request does it.
			if (!inited) calnonoInit();
			
			Hashtable<String, Object>	info = new Hashtable<String, Object>();
			
			// Only the two known password types are accepted; anything else returns the literal
			// code 256 without contacting the server.
			if (passwordType != CalnonoConst.AUTHWITH_PASSWORD && passwordType != CalnonoConst.AUTHWITH_PIN) {
				Logger.LogDebug("auth: bad password type");
				info.put("code", new Integer(256));
				return info;
			}
			
			// appKey must have the form "name:secret" and is split at the first colon, so the
			// secret may itself contain colons. An empty name or secret still passes this check.
			// Without any colon the method returns the bad-app-key code.
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("auth: bad app key");
				info.put("code", new Integer(CalnonoConst.AUTHCODE_BADAPPKEY));
				return info;
			}
			
			String	szUAKey, szToken, szTag = null;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			// Drawn before the packet is built and compared against every reply's id below.
			lpacketId = getRandVal();
			
			// The ticket is the MD5 of a random long's decimal text. It is sent in clear in the
			// RANDSTR field and salts both the token and the tag.
			String	szTicket = Digest.MD5(Long.toString(rand.nextLong()));
			// With passwordIsHashed the caller must pass text in the form Digest.MD5 produces,
			// because the other branch applies exactly that digest; either way the token is
			// MD5(ticket + MD5 text of the password).
			if (passwordIsHashed) {
				szToken = Digest.MD5(szTicket + password);
			} else {
				szToken = Digest.MD5(szTicket + Digest.MD5(password));
			}
			// The tag covers user name, ticket and app secret in that order; only szAppKey is sent
			// in clear, followed by a colon and this digest.
			szTag = Digest.MD5(user + szTicket + szAppPass);
			szUAKey = szAppKey + ":" + szTag;
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_AUS);
			/* Load Balance */
			b.putByte(CODE_LOADBALANCE);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			// The 12-byte header above is two length bytes, the method, the routing byte and the
			// eight-byte id; the length stays zero until the whole packet is built and is then
			// overwritten with the total size. Each field is a type byte, a length byte and the
			// string. The length counts its own two header bytes, matching the iLen - 2 used when
			// parsing replies, so a 5-character user name is sent with length 7.
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: User name */
			b.putByte(CalnonoConst.UUTYPE_USER);
			b.putByte(user.length() + 2);
			b.putString(user);
			
			/* Field: User password */
			if (passwordType == CalnonoConst.AUTHWITH_PASSWORD)
				b.putByte(CalnonoConst.UUTYPE_MM);
			else
				b.putByte(CalnonoConst.UUTYPE_PIN);
			
			b.putByte(szToken.length() + 2);
			b.putString(szToken);
			
			/* Field: Ticket */
			b.putByte(CalnonoConst.UUTYPE_RANDSTR);
			b.putByte(szTicket.length() + 2);
			b.putString(szTicket);
			
			/* Field: Extra Data */
			if (extra != null) {
				// Sent only when extra is non-null, under the USERIP field type; the overloads
				// without extra send one field fewer.
				b.putByte(CalnonoConst.UUTYPE_USERIP);
				b.putByte(extra.length() + 2);
				b.putString(extra);
			}
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				// A send failure gets the same AUTHCODE_FAILED as a receive timeout.
				Logger.LogDebug("auth: socket send failed");
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				return info;
			}
			
			for (;;) {
				// The timeout is set again before every receive, so each discarded packet starts a
				// fresh wait. A null from recvPacket ends the call with the failure code.
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("auth: receive timeout");
					info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
					return info;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_AUS || r.length != iDataLength) {
					// Replies with a different method byte, or whose length header disagrees with
					// the datagram size, are skipped rather than treated as errors, and the loop
					// waits for another.
					Logger.LogDebug("auth: packet length mismatch: " + r.length + " <> " + iDataLength);
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				// Only a reply echoing this request's packet id is accepted. The byte read just
				// before the id is the server status, sitting where the request had the routing
				// byte.
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("auth: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			// Status 0 is success; the rest of the reply holds fields in the same
			// type-length-value layout as the request.
			if (ret_code == 0) {
				info.put("code", new Integer(CalnonoConst.AUTHCODE_SUCCESS));
				
				int		iField;
				int		iLen;
				int		value;
				StringBuffer	buf = new StringBuffer(100);
				
				/* Loop throw fields */
				for (;;) {
					// Parsing has no field count and stops only when getByte yields a negative
					// type or length.
					iField = bb.getByte();
					iLen = bb.getByte();
					if (iField < 0 || iLen < 0) break;
					
					switch (iField) {
					// Text fields take iLen - 2 bytes; a repeated field type overwrites the
					// earlier value in the table.
					case CalnonoConst.UUTYPE_YHM:	/* 用户名 */
						info.put("yhm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_XM:	/* 姓名 */
						info.put("xm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_ZJH:	/* 证件号码 */
						info.put("zjh", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_YHZT:	/* 用户状态 */
						// User status and server id are read as four-byte ints whatever the
						// declared length byte says.
						value = bb.getInt();
						info.put("yhzt", new Integer(value));
						break;
					case CalnonoConst.UUTYPE_EMAIL:	/* EMail地址 */
						info.put("email", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_DWH:	/* 单位编码 */
						info.put("dwh", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_DW:	/* 单位名称 */
						info.put("dw", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_YHLB:	/* 用户类别 */
						info.put("yhlb", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_SERVID:	/* 服务器编号 */
						value = bb.getInt();
						info.put("serverid", new Integer(value));
						break;
					case CalnonoConst.UUTYPE_SKEY:	/* Session Key */
						info.put("skey", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_MD5MM:	/* 服务器端MD5后的密码值 */
						info.put("md5mm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_ROLES:	/* 角色 */
						// Role fields may repeat; their texts are appended with no separator and
						// stored once as "roles" after the loop. The key is absent when no role
						// text arrived.
						buf.append(bb.getString(iLen - 2));
						break;
					default:
						/* Unknow field, ignore it */
						Logger.LogNotice("Unknow data field: " + iField);
						// Unknown types are logged, and their value bytes are consumed so the next
						// type byte is read from the right position.
						bb.getBytes(iLen - 2);
						break;
					}
				}
				
				if (buf.length() > 0)
					info.put("roles", buf.toString());
				
				return info;
			}
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("auth: server return: " + ret_code);
			
			// Timeout, buffer, exception, plain failure and any unlisted server status all become
			// AUTHCODE_FAILED; only a bad app key and an unknown user keep distinct codes.
			switch (ret_code) {
			case CalnonoConst.RESCODE_TIMEOUT:
			case CalnonoConst.RESCODE_BUFOVER:
			case CalnonoConst.RESCODE_EXCEPTION:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			/* Access key error */
			case CalnonoConst.RESCODE_BADAPPKEY:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_BADAPPKEY));
				break;
			case CalnonoConst.RESCODE_FAILED:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			case CalnonoConst.RESCODE_NOUSER:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_NO_USER));
				break;
			default:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			}
			
			return info;
		} catch (Exception e) {
			// Any exception, such as a NullPointerException from a null appKey or user, is logged
			// and returns null instead of a table, so callers must check for null as well as the
			// code.
			Logger.LogError(e);
			return null;
		} finally {
			// Runs on every return path, so each call uses and releases its own socket.
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * UDP方式认证(低级版本)
	 *
	 * @param passwordType	密码类型: 1-登录密码; 2-PIN
	 * @param host	认证服务器地址
	 * @param port	认证服务器端口
	 * @param appKey	应用程序密钥
	 * @param user	用户名
	 * @param password	密码(参见: @see passwordIsHashed 参数)
	 * @param passwordIsHashed	已经经过Hash过的密码才置为ture
	 *
	 * @return Hashtable
	 *
	 * Hashtable字段
	 *
	 * 错误时code域返回值:
	 *	0		用户名或口令正确
	 *	256		认证失败: 应用程序密钥有误
	 *	258		认证失败: 认证服务器无法连接或宕机
	 * 	261		认证失败: 服务器返回码6
	 *
	 * 成功时域定义
	 *	code	Integer - 状态码(同上)
	 *	zjh	String - 证件号码
	 *	yhm	String - 用户名
	 *	xm	String - 姓名
	 *	yhlb	String - 用户类别
	 *	dw	String - 单位
	 *	yhzt	Integer - 用户状态
	 *	email	String - EMail
	 *	skey	String - Session Key
	 *	dwh	String - 单位号码
	 *	serverid Integer - 服务器编号
	 *	md5mm	String - 密码的MD5值
	 *	roles	String - 角色
	 *
	 */
	public static Hashtable<String, ?>	calnonoAuth(int passwordType, String host, int port,
		String appKey, String user, String password, boolean passwordIsHashed)
	{
		/* extra = null */
		return calnonoAuth(passwordType, host, port, appKey, user, password, passwordIsHashed, null);
	}
	
	/**
	 * UDP方式认证(低级版本) - 可指定口令是否已Hash
	 */
	public static Hashtable<String, ?>	calnonoAuth(String host, int port,
		String appKey, String user, String password, boolean passwordIsHashed)
	{
		/* 普通认证 */
		return calnonoAuth(CalnonoConst.AUTHWITH_PASSWORD, host, port, appKey, user, password, passwordIsHashed);
	}
	/**
	 * UDP方式认证(低级版本)
	 */
	public static Hashtable<String, ?>	calnonoAuth(String host, int port,
		String appKey, String user, String password)
	{
		// Plain login password, not pre-hashed, and no extra field.
		return calnonoAuth(CalnonoConst.AUTHWITH_PASSWORD, host, port, appKey, user, password, false);
	}
	/**
	 * UDP方式认证(低级版本) - 传递附加数据
	 */
	public static Hashtable<String, ?>	calnonoAuth(String host, int port,
		String appKey, String user, String password, String extra)
	{
		// Same as the previous overload, but appends extra as a USERIP field.
		return calnonoAuth(CalnonoConst.AUTHWITH_PASSWORD, host, port, appKey, user, password, false, extra);
	}
	
	/**
	 * 根据用户PIN进行认证
	 */
	public static Hashtable<String, ?>	calnonoAuthByPIN(String host, int port,
		String appKey, String user, String password)
	{
		// The PIN is hashed and salted exactly like a password; only the field type sent differs.
		return calnonoAuth(CalnonoConst.AUTHWITH_PIN, host, port, appKey, user, password, false);
	}
	
	/**
	 * Renew session key
	 *
	 * @return int: Renew status
	 *
	 * 错误码定义:
	 *
	 *	0	Success, 更新成功
	 *	512		失败(应用程序密钥有误、认证服务器无法连接或内部错误)
	 *	513		服务器拒绝更新(返回码4或5)
	 */
	public static int			calnonoRenewSessionKey(String host, int port,
		String appKey, String sessionKey, String ticket)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			if (!inited) calnonoInit();
			
			// Returns an int rather than a table: 0 on success, RENEWCODE_BADAPPKEY when appKey
			// has no colon, and 512 for send failure, timeout, exceptions and most server
			// statuses.
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("Renew: bad app key");
				return CalnonoConst.RENEWCODE_BADAPPKEY;
			}
			
			String	szUAKey;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			lpacketId = getRandVal();
			
			// The tag covers session key, caller-supplied ticket and app secret. No new ticket is
			// generated here; the caller's ticket is sent in its own field.
			szUAKey = szAppKey + ":" + Digest.MD5(sessionKey + ticket + szAppPass);
			
			/* Get servier identifier from last session key */
			int	server_id = getServerIdBySession(sessionKey);
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_RENEW);
			/* Load Balance */
			b.putByte(server_id);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			// The routing byte written above is the server id taken from the session key's first
			// hex byte, not CODE_LOADBALANCE.
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: SessionKey */
			b.putByte(CalnonoConst.UUTYPE_SKEY);
			// The session key goes out in clear here as well as being hashed into the tag.
			b.putByte(sessionKey.length() + 2);
			b.putString(sessionKey);
			
			/* Field: Ticket */
			b.putByte(1);
			b.putByte(ticket.length() + 2);
			b.putString(ticket);
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				Logger.LogDebug("Renew: socket send failed");
				// A send failure returns the same 512 as a timeout.
				return 512;
			}
			
			for (;;) {
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("Renew: receive timeout");
					return 512;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_RENEW || r.length != iDataLength) {
					Logger.LogDebug("Renew: packet length mismatch: " + r.length + " <> " + iDataLength);
					// Uses the same filtering as authentication: a wrong method, a wrong length
					// or, below, a wrong packet id means the reply is skipped and the loop waits
					// again.
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("Renew: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			if (ret_code == 0) return 0;
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("Renew: server return: " + ret_code);
			
			// The server's FAILED and BADAPPKEY statuses both become RENEWCODE_INVALID; timeout,
			// buffer, exception and unlisted statuses become 512.
			switch (ret_code) {
			case CalnonoConst.RESCODE_TIMEOUT:
			case CalnonoConst.RESCODE_BUFOVER:
			case CalnonoConst.RESCODE_EXCEPTION:
				ret_code = 512;
				break;
			case CalnonoConst.RESCODE_FAILED:
			case CalnonoConst.RESCODE_BADAPPKEY:
				ret_code = CalnonoConst.RENEWCODE_INVALID;
				break;
			default:
				ret_code = 512;
				break;
			}
			
			return ret_code;
		} catch (Exception e) {
			// Exceptions are not logged here; a null appKey, session key or ticket simply yields
			// 512.
			return 512;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * Apply a new ticket
	 */
	public static Hashtable<String, ?>	calnonoNewTicket(String host, int port, String appKey,
		String sessionKey, String appId, String userName, String userIp)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			if (!inited) calnonoInit();
			
			Hashtable<String, Object>	info = new Hashtable<String, Object>();
			
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("ticket: bad app key");
				// Without a colon in appKey the table carries NEWTCODE_BADAPPKEY.
				info.put("code", new Integer(CalnonoConst.NEWTCODE_BADAPPKEY));
				return info;
			}
			
			String	szUAKey;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			lpacketId = getRandVal();
			
			// The tag covers session key, user name, app id, user IP and app secret in that order;
			// the same values in a different order give a different digest.
			szUAKey = szAppKey + ":" + Digest.MD5(sessionKey + userName +
				appId + userIp + szAppPass);
			
			/* Get servier identifier from last session key */
			int	server_id = getServerIdBySession(sessionKey);
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_NEWTICKET);
			/* Load Balance */
			b.putByte(server_id);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			// As in renewal, the routing byte written above comes from the session key rather than
			// CODE_LOADBALANCE.
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: SessionKey */
			b.putByte(CalnonoConst.UUTYPE_SKEY);
			b.putByte(sessionKey.length() + 2);
			b.putString(sessionKey);
			
			/* Field: Application ID */
			b.putByte(CalnonoConst.UUTYPE_APPID);
			b.putByte(appId.length() + 2);
			b.putString(appId);
			
			/* Field: USER */
			b.putByte(1);
			b.putByte(userName.length() + 2);
			b.putString(userName);
			
			/* Field: User IP */
			b.putByte(CalnonoConst.UUTYPE_USERIP);
			b.putByte(userIp.length() + 2);
			b.putString(userIp);
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				Logger.LogDebug("ticket: socket send failed");
				// A send failure and a receive timeout share NEWTCODE_TIMEOUT.
				info.put("code", new Integer(CalnonoConst.NEWTCODE_TIMEOUT));
				return info;
			}
			
			for (;;) {
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("ticket: receive timeout");
					info.put("code", new Integer(CalnonoConst.NEWTCODE_TIMEOUT));
					return info;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_NEWTICKET || r.length != iDataLength) {
					Logger.LogDebug("ticket: packet length mismatch: " + r.length + " <> " + iDataLength);
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("ticket: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			if (ret_code == 0) {
				info.put("code", new Integer(CalnonoConst.NEWTCODE_SUCCESS));
				
				int	iField;
				int	iLen;
				
				/* Loop throw fields */
				for (;;) {
					iField = bb.getByte();
					iLen = bb.getByte();
					// Only the TICKETID field is kept, under "ticket"; others are skipped
					// silently. The code stays success even if no ticket field arrived.
					if (iField < 0 || iLen < 0) break;
					
					switch (iField) {
					case CalnonoConst.UUTYPE_TICKETID:	/* Ticket */
						info.put("ticket", bb.getString(iLen - 2));
						break;
					default:
						/* Unknow field, ignore it */
						bb.getBytes(iLen - 2);
						break;
					}
				}
				
				return info;
			}
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("ticket: server return: " + ret_code);
			// Non-zero statuses are offset rather than mapped, so server status 6 becomes 773 in
			// the result.
			ret_code += 767;
			info.put("code", new Integer(ret_code));
			return info;
		} catch (Exception e) {
			Logger.LogError(e);
			// Logged; null is returned, for example when any string argument is null.
			return null;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * UDP方式认证(低级版本) - <strong> 密码/PIN </strong>修改
	 *
	 * @return Hashtable - 返回
	 *
	 * Hashtable定义
	 *
	 *	code	Integer 错误码
	 *
	 * 错误码定义
	 *
	 *	0	Success, 密码修改成功
	 *	256	Bad password type
	 *	1280	Bad application key
	 *	1281	Bad username or password
	 *	1282	Request failed
	 */
	public static Hashtable<String, ?>	calnonoChangePassword(int passwordType, String host, int port,
		String appKey, String user, String oldPassword, String newPassword)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			if (!inited) calnonoInit();
			
			Hashtable<String, Object>	info = new Hashtable<String, Object>();
			
			// Uses the same password-type check as authentication, returning 256.
			if (passwordType != CalnonoConst.AUTHWITH_PASSWORD && passwordType != CalnonoConst.AUTHWITH_PIN) {
				Logger.LogDebug("auth: bad password type");
				info.put("code", new Integer(256));
				return info;
			}
			
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("chgpwd: bad app key");
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_BADAPPKEY));
				return info;
			}
			
			String	szUAKey, szTag = null;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			lpacketId = getRandVal();
			
			// The old secret is sent as MD5(ticket + MD5(old)), like an authentication token. The
			// new one is sent as a plain, unsalted MD5 and is tied to this request only through
			// the tag.
			String	szTicket = Digest.MD5(Long.toString(rand.nextLong()));
			String	szPass = Digest.MD5(szTicket + Digest.MD5(oldPassword));
			
			/* Use User Name + Ticket + App Password + New Password hash */
			String	szNewPass = Digest.MD5(newPassword);
			
			// The tag order is user, ticket, app secret, then the new hash.
			szTag = Digest.MD5(user + szTicket + szAppPass + szNewPass);
			szUAKey = szAppKey + ":" + szTag;
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_CHGPWD);
			/* Load Balance */
			b.putByte(0);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			// Here the routing byte written above is fixed at 0, whatever CODE_LOADBALANCE holds.
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: User name */
			b.putByte(1);
			b.putByte(user.length() + 2);
			b.putString(user);
			
			// The PIN branch sends the same two digests under the PIN and NEWPIN field types.
			if (passwordType == CalnonoConst.AUTHWITH_PASSWORD) {
				/* Field: User password */
				b.putByte(CalnonoConst.UUTYPE_MM);
				b.putByte(szPass.length() + 2);
				b.putString(szPass);
				
				/* Field: new User password */
				b.putByte(CalnonoConst.UUTYPE_NEWMM);
				b.putByte(szNewPass.length() + 2);
				b.putString(szNewPass);
			} else {
				/* Field: user's pin */
				b.putByte(CalnonoConst.UUTYPE_PIN);
				b.putByte(szPass.length() + 2);
				b.putString(szPass);
				
				/* Field: new pin */
				b.putByte(CalnonoConst.UUTYPE_NEWPIN);
				b.putByte(szNewPass.length() + 2);
				b.putString(szNewPass);
			}
			
			/* Field: Ticket */
			b.putByte(CalnonoConst.UUTYPE_RANDSTR);
			b.putByte(szTicket.length() + 2);
			b.putString(szTicket);
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				Logger.LogDebug("chgpwd: socket send failed");
				// A send failure and a timeout both give CHPWDCODE_EXCEPTION.
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				return info;
			}
			
			for (;;) {
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("chgpwd: receive timeout");
					info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
					return info;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_CHGPWD || r.length != iDataLength) {
					Logger.LogDebug("chgpwd: packet length mismatch: " + r.length + " <> " + iDataLength);
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("chgpwd: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			if (ret_code == 0) {
				// A success reply carries no fields worth reading, so only the code is returned.
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_SUCCESS));
				
				return info;
			}
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("chgpwd: server return: " + ret_code);
			
			// Only a bad app key and a plain failure keep distinct codes; timeout, buffer and
			// unlisted statuses fall to CHPWDCODE_EXCEPTION together with the exception status.
			switch (ret_code) {
			case CalnonoConst.RESCODE_BADAPPKEY:	/* Access key error */
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_BADAPPKEY));
				break;
			case CalnonoConst.RESCODE_FAILED:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_FAILED));
				break;
			case CalnonoConst.RESCODE_EXCEPTION:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				break;
			default:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				break;
			}
			
			return info;
		} catch (Exception e) {
			Logger.LogError(e);
			return null;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * 重载 - 修改登录密码
	 */
	public static Hashtable<String, ?>	calnonoChangePassword(String host, int port,
		String appKey, String user, String oldPassword, String newPassword)
	{
		// Login-password form of calnonoChangePassword.
		return calnonoChangePassword(CalnonoConst.AUTHWITH_PASSWORD, host, port, appKey, user, oldPassword, newPassword);
	}
	/**
	 * 重载 - 修改PIN
	 */
	public static Hashtable<String, ?>	calnonoChangePIN(String host, int port,
		String appKey, String user, String oldPassword, String newPassword)
	{
		// PIN form; the old and new values are hashed exactly like passwords.
		return calnonoChangePassword(CalnonoConst.AUTHWITH_PIN, host, port, appKey, user, oldPassword, newPassword);
	}
	
	/**
	 * Create session identifer (快速简化版本)
	 *
	 * @param host	认证服务器地址
	 * @param port	认证服务器端口
	 * @param appKey	应用程序密钥
	 * @param user	用户名
	 *
	 * @return Hashtable
	 *
	 * Hashtable字段
	 *
	 * 错误时code域返回值:
	 *	0		成功
	 *	256		认证失败: 应用程序密钥有误
	 *	258		认证失败: 认证服务器无法连接或宕机
	 * 	261		认证失败: 服务器返回码6
	 *
	 * 成功时域定义
	 *	code	Integer - 状态码(同上)
	 *	skey	String - Session Identifer
	 *	其它用户信息字段同thauthAuth
	 *
	 */
	public static Hashtable<String, ?>	calnonoCreateSession(String host, int port, String appKey, String user)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			if (!inited) calnonoInit();
			
			Hashtable<String, Object>	info = new Hashtable<String, Object>();
			
			// No password is involved; the request is built only from user name, ticket and the
			// app key.
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("cresid: bad app key");
				info.put("code", new Integer(CalnonoConst.AUTHCODE_BADAPPKEY));
				return info;
			}
			
			String	szUAKey;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			lpacketId = getRandVal();
			
			String	szTicket = Digest.MD5(Long.toString(rand.nextLong()));
			
			// The tag has the same formula as in authentication, but no password token field is
			// sent.
			szUAKey = szAppKey + ":" + Digest.MD5(user + szTicket + szAppPass);
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_CREATESESSION);
			/* Load Balance */
			b.putByte(CODE_LOADBALANCE);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: User name */
			b.putByte(CalnonoConst.UUTYPE_USER);
			b.putByte(user.length() + 2);
			b.putString(user);
			
			/* Field: Ticket */
			b.putByte(CalnonoConst.UUTYPE_RANDSTR);
			b.putByte(szTicket.length() + 2);
			b.putString(szTicket);
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				Logger.LogDebug("cresid: socket send failed");
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				return info;
			}
			
			for (;;) {
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("cresid: receive timeout");
					info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
					return info;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_CREATESESSION || r.length != iDataLength) {
					Logger.LogDebug("cresid: packet length mismatch: " + r.length + " <> " + iDataLength);
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("cresid: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			if (ret_code == 0) {
				// Fields are parsed as in authentication, except there is no server id case: a
				// SERVID field goes to the default branch and is skipped, and unknown fields are
				// not logged here.
				info.put("code", new Integer(CalnonoConst.AUTHCODE_SUCCESS));
				
				int		iField;
				int		iLen;
				int		value;
				StringBuffer	buf = new StringBuffer(100);
				
				/* Loop throw fields */
				for (;;) {
					iField = bb.getByte();
					iLen = bb.getByte();
					if (iField < 0 || iLen < 0) break;
					
					switch (iField) {
					case CalnonoConst.UUTYPE_YHM:	/* 用户名 */
						info.put("yhm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_XM:	/* 姓名 */
						info.put("xm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_ZJH:	/* 证件号码 */
						info.put("zjh", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_YHZT:	/* 用户状态 */
						value = bb.getInt();
						info.put("yhzt", new Integer(value));
						break;
					case CalnonoConst.UUTYPE_EMAIL:	/* EMail地址 */
						info.put("email", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_DWH:	/* 单位编码 */
						info.put("dwh", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_DW:	/* 单位名称 */
						info.put("dw", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_YHLB:	/* 用户类别 */
						info.put("yhlb", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_SKEY:	/* Session Key */
						info.put("skey", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_MD5MM:	/* 服务器端MD5后的密码值 */
						info.put("md5mm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_ROLES:	/* 角色 */
						buf.append(bb.getString(iLen - 2));
						break;
					default:
						/* Unknow field, ignore it */
						bb.getBytes(iLen - 2);
						break;
					}
				}
				
				if (buf.length() > 0)
					info.put("roles", buf.toString());
				
				return info;
			}
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("cresid: server return: " + ret_code);
			
			// Uses the same status mapping as authentication: only a bad app key and an unknown
			// user get distinct codes.
			switch (ret_code) {
			case CalnonoConst.RESCODE_TIMEOUT:
			case CalnonoConst.RESCODE_BUFOVER:
			case CalnonoConst.RESCODE_EXCEPTION:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			/* Access key error */
			case CalnonoConst.RESCODE_BADAPPKEY:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_BADAPPKEY));
				break;
			case CalnonoConst.RESCODE_FAILED:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			case CalnonoConst.RESCODE_NOUSER:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_NO_USER));
				break;
			default:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			}
			
			return info;
		} catch (Exception e) {
			Logger.LogError(e);
			return null;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * 获取用户信息
	 */
	public static Hashtable<String, ?>	calnonoLoadUserInfo(String host, int port, String appKey, String user)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			if (!inited) calnonoInit();
			
			Hashtable<String, Object>	info = new Hashtable<String, Object>();
			
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("loaduser: bad app key");
				info.put("code", new Integer(CalnonoConst.AUTHCODE_BADAPPKEY));
				return info;
			}
			
			String	szUAKey;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			lpacketId = getRandVal();
			
			String	szTicket = Digest.MD5(Long.toString(rand.nextLong()));
			
			// The request body matches calnonoCreateSession; only the method byte differs, and a
			// reply must carry this method to be accepted.
			szUAKey = szAppKey + ":" + Digest.MD5(user + szTicket + szAppPass);
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_LOADUSERINFO);
			/* Load Balance */
			b.putByte(CODE_LOADBALANCE);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: User name */
			b.putByte(CalnonoConst.UUTYPE_USER);
			b.putByte(user.length() + 2);
			b.putString(user);
			
			/* Field: Ticket */
			b.putByte(CalnonoConst.UUTYPE_RANDSTR);
			b.putByte(szTicket.length() + 2);
			b.putString(szTicket);
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				Logger.LogDebug("loaduser: socket send failed");
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				return info;
			}
			
			for (;;) {
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("loaduser: receive timeout");
					info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
					return info;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_LOADUSERINFO || r.length != iDataLength) {
					Logger.LogDebug("loaduser: packet length mismatch: " + r.length + " <> " + iDataLength);
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("loaduser: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			if (ret_code == 0) {
				// Field parsing and roles handling match calnonoCreateSession.
				info.put("code", new Integer(CalnonoConst.AUTHCODE_SUCCESS));
				
				int		iField;
				int		iLen;
				int		value;
				StringBuffer	buf = new StringBuffer(100);
				
				/* Loop throw fields */
				for (;;) {
					iField = bb.getByte();
					iLen = bb.getByte();
					if (iField < 0 || iLen < 0) break;
					
					switch (iField) {
					case CalnonoConst.UUTYPE_YHM:	/* 用户名 */
						info.put("yhm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_XM:	/* 姓名 */
						info.put("xm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_ZJH:	/* 证件号码 */
						info.put("zjh", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_YHZT:	/* 用户状态 */
						value = bb.getInt();
						info.put("yhzt", new Integer(value));
						break;
					case CalnonoConst.UUTYPE_EMAIL:	/* EMail地址 */
						info.put("email", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_DWH:	/* 单位编码 */
						info.put("dwh", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_DW:	/* 单位名称 */
						info.put("dw", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_YHLB:	/* 用户类别 */
						info.put("yhlb", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_SKEY:	/* Session Key */
						info.put("skey", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_MD5MM:	/* 服务器端MD5后的密码值 */
						info.put("md5mm", bb.getString(iLen - 2));
						break;
					case CalnonoConst.UUTYPE_ROLES:	/* 角色 */
						buf.append(bb.getString(iLen - 2));
						break;
					default:
						/* Unknow field, ignore it */
						bb.getBytes(iLen - 2);
						break;
					}
				}
				
				if (buf.length() > 0)
					info.put("roles", buf.toString());
				
				return info;
			}
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("loaduser: server return: " + ret_code);
			
			// Uses the same status mapping as authentication.
			switch (ret_code) {
			case CalnonoConst.RESCODE_TIMEOUT:
			case CalnonoConst.RESCODE_BUFOVER:
			case CalnonoConst.RESCODE_EXCEPTION:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			/* Access key error */
			case CalnonoConst.RESCODE_BADAPPKEY:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_BADAPPKEY));
				break;
			case CalnonoConst.RESCODE_FAILED:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			case CalnonoConst.RESCODE_NOUSER:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_NO_USER));
				break;
			default:
				info.put("code", new Integer(CalnonoConst.AUTHCODE_FAILED));
				break;
			}
			
			return info;
		} catch (Exception e) {
			Logger.LogError(e);
			return null;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * 重置PIN, 新PIN以MD5形式发送
	 */
	public static Hashtable<String, ?>	resetMD5Pin(String host, int port, String appKey, String user, String newPin)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			if (!inited) calnonoInit();
			
			Hashtable<String, Object>	info = new Hashtable<String, Object>();
			
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("resetmd5pin: bad app key");
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_BADAPPKEY));
				return info;
			}
			
			String	szUAKey, szTag = null;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			lpacketId = getRandVal();
			
			String	szTicket = Digest.MD5(Long.toString(rand.nextLong()));
			
			// No old PIN is sent; besides the ticket, the request carries only the tag over user,
			// ticket, app secret and the MD5 of the new PIN.
			String	szNewPass = Digest.MD5(newPin);
			
			szTag = Digest.MD5(user + szTicket + szAppPass + szNewPass);
			szUAKey = szAppKey + ":" + szTag;
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_RESETMD5PIN);
			/* Load Balance */
			b.putByte(0);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			// The routing byte written above is fixed at 0, as in password changes.
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: User name */
			b.putByte(1);
			b.putByte(user.length() + 2);
			b.putString(user);
			
			/* Field: new PIN (MD5) */
			b.putByte(CalnonoConst.UUTYPE_NEWPIN);
			b.putByte(szNewPass.length() + 2);
			b.putString(szNewPass);
			
			/* Field: Ticket */
			b.putByte(CalnonoConst.UUTYPE_RANDSTR);
			b.putByte(szTicket.length() + 2);
			b.putString(szTicket);
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				Logger.LogDebug("resetmd5pin: socket send failed");
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				return info;
			}
			
			for (;;) {
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("resetmd5pin: receive timeout");
					info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
					return info;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_RESETMD5PIN || r.length != iDataLength) {
					Logger.LogDebug("resetmd5pin: packet length mismatch: " + r.length + " <> " + iDataLength);
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("resetmd5pin: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			if (ret_code == 0) {
				// Success returns just the code.
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_SUCCESS));
				return info;
			}
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("resetmd5pin: server return: " + ret_code);
			
			// Uses the same mapping as calnonoChangePassword: every status but bad app key and
			// failure becomes CHPWDCODE_EXCEPTION.
			switch (ret_code) {
			case CalnonoConst.RESCODE_BADAPPKEY:	/* Access key error */
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_BADAPPKEY));
				break;
			case CalnonoConst.RESCODE_FAILED:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_FAILED));
				break;
			case CalnonoConst.RESCODE_EXCEPTION:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				break;
			default:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				break;
			}
			
			return info;
		} catch (Exception e) {
			Logger.LogError(e);
			return null;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * Resets the login password in the same way resetMD5Pin resets a PIN. The new value is sent as
	 * an unsalted MD5 in the NEWMM field, the tag covers user, ticket, app secret and that hash,
	 * and the routing byte is 0.
	 */
	public static Hashtable<String, ?>	resetPassword(String host, int port, String appKey, String user, String newPassword)
	{
		long			lpacketId = 0L;
		byte[]			r = null;
		Bytes2Types		bb;
		BytesBuf		b = null;
		UDPClientSocket		socket = new UDPClientSocket(host, port);
		
		try {
			if (!inited) calnonoInit();
			
			Hashtable<String, Object>	info = new Hashtable<String, Object>();
			
			int	ret_code, i = appKey.indexOf(':');
			
			if (i < 0) {
				Logger.LogDebug("resetpassword: bad app key");
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_BADAPPKEY));
				return info;
			}
			
			String	szUAKey, szTag = null;
			String	szAppKey = appKey.substring(0, i),
				szAppPass = appKey.substring(i + 1);
			
			lpacketId = getRandVal();
			
			String	szTicket = Digest.MD5(Long.toString(rand.nextLong()));
			
			// Hashed once here and used both in the tag and as the field value, so the two always
			// match.
			String	szNewPass = Digest.MD5(newPassword);
			
			szTag = Digest.MD5(user + szTicket + szAppPass + szNewPass);
			szUAKey = szAppKey + ":" + szTag;
			
			/* Generate request data package */
			b = new BytesBuf(512);
			/* Packet Length */
			b.putShort(0);
			/* Method */
			b.putByte(CalnonoConst.PACKETTYPE_RESETPASSWORD);
			/* Load Balance */
			b.putByte(0);
			/* Datagram identifier */
			b.putLong(lpacketId);
			
			/* Field: UAKey */
			b.putByte(CalnonoConst.UUTYPE_APPKEY);
			b.putByte(szUAKey.length() + 2);
			b.putString(szUAKey);
			
			/* Field: User name */
			b.putByte(1);
			b.putByte(user.length() + 2);
			b.putString(user);
			
			/* Field: new password (MD5) */
			b.putByte(CalnonoConst.UUTYPE_NEWMM);
			b.putByte(szNewPass.length() + 2);
			b.putString(szNewPass);
			
			/* Field: Ticket */
			b.putByte(CalnonoConst.UUTYPE_RANDSTR);
			b.putByte(szTicket.length() + 2);
			b.putString(szTicket);
			
			/* Pay back length */
			b.setShort(0, b.getSize());
			
			/* Send data */
			if (!socket.sendPacket(b.getData(), b.getSize())) {
				Logger.LogDebug("resetpassword: socket send failed");
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				return info;
			}
			
			for (;;) {
				socket.setTimeout(5000);
				
				r = socket.recvPacket();
				if (r == null) {
					Logger.LogDebug("resetpassword: receive timeout");
					info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
					return info;
				}
				
				/* Parse response data */
				bb = new Bytes2Types(r, r.length);
				
				/* Data length */
				int	iDataLength = bb.getShort();
				
				/* Check method */
				if (bb.getByte() != CalnonoConst.PACKETTYPE_RESETPASSWORD || r.length != iDataLength) {
					Logger.LogDebug("resetpassword: packet length mismatch: " + r.length + " <> " + iDataLength);
					continue;
				}
				
				/* Return code */
				ret_code = bb.getByte();
				
				/* Packet identifer */
				long	lpacketId2 = bb.getLong();
				
				if (lpacketId == lpacketId2) break;
				
				Logger.LogDebug("resetpassword: packet identifier mismatch: " + lpacketId + " <> " + lpacketId2);
			}
			
			if (ret_code == 0) {
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_SUCCESS));
				return info;
			}
			
			/* 服务器返回错误 */
			
			Logger.LogDebug("resetpassword: server return: " + ret_code);
			
			// Uses the same mapping as resetMD5Pin; server statuses other than bad app key and
			// failure become CHPWDCODE_EXCEPTION.
			switch (ret_code) {
			case CalnonoConst.RESCODE_BADAPPKEY:	/* Access key error */
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_BADAPPKEY));
				break;
			case CalnonoConst.RESCODE_FAILED:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_FAILED));
				break;
			case CalnonoConst.RESCODE_EXCEPTION:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				break;
			default:
				info.put("code", new Integer(CalnonoConst.CHPWDCODE_EXCEPTION));
				break;
			}
			
			return info;
		} catch (Exception e) {
			Logger.LogError(e);
			return null;
		} finally {
			if (socket != null) socket.close();
		}
	}
}

/* EOF */
