/*
 * Verifies a roaming ticket against the authentication server whose address is carried inside the
 * ticket itself. getRoamServer decodes and checks the first 14 ticket characters to get the server
 * IP, port and number. calnonoCheckTicket sends a signed UDP request there, waits for the reply
 * carrying its packet id and gathers the user fields into a Hashtable. calnonoCheckTicketStr
 * flattens that table into a colon-separated string. calnonoInit must create the shared
 * SecureRandom before getRandVal can give nonzero ids, and calnonoCheckTicket calls it first.
 */
package calnono;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.torlaren.crypt.Base64;
import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.net.UDPClientSocket;
import org.torlaren.system.Logger;

/** 
 * 实现 THAUS 用于检查“漫游”动态密匙（ticket）的验证请求，并保存、返回验证结果，
 * 还包括一些验证密匙中所含服务器地址的内部函数。
 */
public class Roam
{
	/**
	 * Set once by calnonoInit, which also creates rand on first use; getRandVal returns 0 until
	 * then.
	 */
	private static boolean inited = false;
	private static Random rand = null;
	
	/** 
	 * 用于完成本对象内部初始化（创建随机数生成器）。
	 * @return 成功返回true，出错时返回false
	 */
	public static boolean calnonoInit()
	{
		// Repeated calls return true at once without replacing the generator.
		try {
			if (inited) return true;
			if (rand == null) {
				rand = new SecureRandom();
			}
			inited = true;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Gives the same 0..4294967295 range as LoginLog's packet ids. For example, a random long of
	 * -4294967297 leaves remainder -1, which is returned as 1. Before calnonoInit it returns 0.
	 */
	private static long getRandVal()
	{
		try {
			long v = 0;
			if (inited)	{
				v = rand.nextLong() % 4294967296L;
				if (v < 0) v = -v;
			}
			return v;
		} catch (Exception ex) {
			return 0;
		}
	}

	/** 
	 * 用于将有符号的 byte 值转换为无符号整型数字。
	 * @param b 一个 byte 类型值。
	 * @return 返回一个0~255之间的整型数字。
	 * @see Roam#getIpstrByAddress
	 */
	public static int getUnsignedByte(byte b)
	{
		// Adds 256 to negatives, so -1 becomes 255 and -128 becomes 128.
		if (b < 0) return (b + 256);
		return b;
	}

	/** 
	 * 用于将“漫游”动态密匙的中的IP地址的字节值转换为点分十进制字符串表示形式。
	 * @param address 一个存放IP地址内容的长度为4的 byte[] 数组对象。
	 * @return 返回点分十进制字符串表示形式的IP地址；出错时返回 null。
	 */
	public static String getIpstrByAddress(byte[] address)
	{
		try {
			// A null or shorter-than-4 array throws and yields null, and bytes past index 3 are
			// ignored. For example, bytes -1, 0, 0, 1 give 255.0.0.1.
			return Integer.toString(getUnsignedByte(address[0]))
				+ "." + Integer.toString(getUnsignedByte(address[1]))
				+ "." + Integer.toString(getUnsignedByte(address[2]))
				+ "." + Integer.toString(getUnsignedByte(address[3]));
		} catch (Exception ex) {
			return null;
		}
	}
	/** 
	 * 用于获取“漫游”验证请求的目标服务器信息，并返回解析后的“漫游”动态密匙内容。
	 * @param ticket 动态密匙字符串。
	 * @return 返回包含解析后的“漫游”动态密匙内容的向量（Vector）对象：
	 * <ul>
	 *	<li>Vector[0] - THAUS服务器的域名或IP地址。</li>
	 *	<li>Vector[1] - THAUS服务器的服务端口。</li>
	 *	<li>Vector[2] - THAUS服务器的编号。</li>
	 * </ul>
	 */
	public static Vector<?> getRoamServer(String ticket)
	{
		Vector<Object>  vec = null;
		byte[]  ipaddr = new byte[4];

		try {
			// A ticket needs at least 14 characters: 12 of Base64 header and 2 hex digits of
			// server number. A null ticket throws and returns null.
			if (ticket.length() < 14)  return null;
			// Each '@' is turned into '+' before Base64 decoding. The 12 characters decode to 9
			// bytes.
			byte[]  buffer = Base64.decode(ticket.substring(0, 12).replace('@', '+'));
			// The check works on a copy. Bytes 6 to 8 of the copy are replaced by fixed values and
			// the copy is hashed with MD5. Each byte from index 6 to the end of the decoded header
			// must equal the MD5 byte at the same index, or the ticket is rejected with null.
			byte[]  buf = buffer.clone();
			int i = 6;
			buf[i++] = 0x78;
			buf[i++] = (byte)0xE9;
			buf[i++] = (byte)0x6C;

			byte[]  m = Digest.MD5(buf, buf.length);
			for (i = 6; i < buf.length; i ++)
			{
				if (buffer[i] != m[i]) return null;
			}
			
			for (i = 0; i < 4; i++) ipaddr[i] = buffer[i];
			String  ip = getIpstrByAddress(ipaddr);
			// Bytes 4 and 5 form the port, high byte first: 13 and 5 give 13*256+5 = 3333.
			int  port = getUnsignedByte(buffer[4]) * 256 + getUnsignedByte(buffer[5]);

			int  id = 0;
			// Characters 12 and 13 are the server number in hex, e.g. "1F" gives 31. If they give
			// no bytes, the number stays 0.
			byte[] b = Digest.Hex2Byte(ticket.substring(12, 14));
			if (b != null && b.length > 0) id = getUnsignedByte(b[0]);

			vec = new Vector<Object>(4);

			vec.add(ip);
			vec.add(new Integer(port));
			vec.add(new Integer(id));
			return vec;
		} catch (Exception ex) {
			return null;
		}
	}
	/** 
	 * 用于验证“漫游”动态密匙的信息的正确性，并将验证结果保存在数据对象中。
	 * <p>主要参数如下所述：</p>
	 * <table border="1" cellspacing="0" cellpadding="0" width="100%" > 
	 *  	<tr><td align="center" valign="bottom" bgcolor="#B0B0B"><b>参数名称</b></td><td align="bottom" valign="bottom" bgcolor="#B0B0B"><b>功能描述</b></td></tr> 
	 * 	<tr><td align="center" valign="top">code </td><td bgcolor="white">验证返回代码，0表示成功，非0表示失败。 </td></tr> 
	 * 	<tr><td align="center" valign="top">zjh </td><td bgcolor="white">验证证成功后的用户证件号。 </td></tr> 
	 * 	<tr><td align="center" valign="top">yhm </td><td bgcolor="white">验证证成功后的用户用户名。 </td></tr> 
	 * 	<tr><td align="center" valign="top">xm </td><td bgcolor="white">验证证成功后的用户姓名。 </td></tr> 
	 * 	<tr><td align="center" valign="top">yhlb </td><td bgcolor="white">验证证成功后的用户类别。 </td></tr> 
	 * 	<tr><td align="center" valign="top">dw </td><td bgcolor="white">验证证成功后的用户所在单位名称。 </td></tr> 
	 * 	<tr><td align="center" valign="top">dwh </td><td bgcolor="white">验证证成功后的用户所在单位编号。 </td></tr> 
	 * 	<tr><td align="center" valign="top">email </td><td bgcolor="white">验证证成功后的用户电子邮件地址。 </td></tr> 
	 * 	<tr><td align="center" valign="top">skey </td><td bgcolor="white">验证证成功后的会话密匙字符串。 </td></tr> 
	 * 	<tr><td align="center" valign="top">md5mm </td><td bgcolor="white">包含登录密码信息的字符串。 </td></tr> 
	 * 	<tr><td align="center" valign="top">roles </td><td bgcolor="white">包含用户角色信息的字符串。 </td></tr> 
	 * </table>
	 * 
	 * @param ticket 待验证的动态密匙字符串。
	 * @param appId 客户应用程序的身份验证信息。
	 * @param userIp 最终用户的IP地址。
	 * @return 返回一个Hashtable对象。该对象实现了Map接口。出错时返回 null。
	 */
	public static Hashtable<String, ?> calnonoCheckTicket(String ticket, String appId, String userIp)
	{
		UDPClientSocket  s = null;
		BytesBuf  buf = new BytesBuf(512);
		try {
			long  packetId = 0;
			int serverId = 0;
			// Ensures the generator exists so the packet id is random rather than 0.
			calnonoInit();
			Hashtable<String, Object>  data = new Hashtable<String, Object>();

			Vector<?>  vec = getRoamServer(ticket);
			// A ticket that fails getRoamServer returns ROAMCODE_INVALID (1026) without any
			// network traffic.
			if (vec == null) {
				Logger.LogDebug("roam: bad ticket id: " + ticket);
				data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.ROAMCODE_INVALID));
				return data;
			}
			String serverName = (String)vec.get(0);
			int serverPort = ((Integer)vec.get(1)).intValue();
			serverId = ((Integer)vec.get(2)).intValue();
			
			// socket init
			s = new UDPClientSocket(serverName, serverPort);
			
			String token = null, appUser = null, appPasswd = null;
			// If appId has the form user:password with the colon not first, a token
			// user:MD5(ticket + userIp + password) is sent as UUTYPE_APPKEY. Otherwise the request
			// goes without a token field.
			int cLoc = appId.indexOf(':');
			if (cLoc > 0) {
				appUser = appId.substring(0, cLoc);
				appPasswd = appId.substring(cLoc + 1);
				token = appUser + ":" + Digest.MD5(ticket + userIp + appPasswd);
			}
			packetId = getRandVal();
			
			//  put values
			buf.putShort(0); 
			// The header matches LoginLog's request: length placeholder, type, the server number
			// from the ticket and the packet id. Then each field is written as tag, value length
			// plus 2, and value.
			buf.putByte(CalnonoConst.PACKETTYPE_ROAM);
			buf.putByte(serverId);
			buf.putLong(packetId);
			if (token != null) {
				buf.putByte(CalnonoConst.UUTYPE_APPKEY);
				buf.putByte(token.length() + 2);
				buf.putString(token);
			}
			buf.putByte(CalnonoConst.UUTYPE_TICKETID);
			buf.putByte(ticket.length() + 2);
			buf.putString(ticket);
			
			buf.putByte(CalnonoConst.UUTYPE_APPID);
			buf.putByte(appId.length() + 2);
			buf.putString(appId);
			
			buf.putByte(CalnonoConst.UUTYPE_USERIP);
			buf.putByte(userIp.length() + 2);
			buf.putString(userIp);
			//  re-set pkt size
			buf.setShort(0, buf.getSize());
			
			//  send
			if (s.sendPacket(buf.getData(), buf.getSize()) == false) {
				Logger.LogDebug("roam: socket send failed");
				data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.ROAMCODE_TIMEOUT));
				return data;
			}
			buf = null;
			data = null;
			
			Bytes2Types  b2t = null;
			//  receive pkt
			while (true)
			{
				byte[]  recvBuf = null;
				int rval = -1;
				long  recvId;
				
				// Each pass waits up to 5 seconds for a reply.
				s.setTimeout(5000);	//  设置 5 秒钟超时
				if (( recvBuf = s.recvPacket()) == null) {
					Logger.LogDebug("roam: receive timeout");
					data = new Hashtable<String, Object>();
					data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.ROAMCODE_TIMEOUT));
					return data;
				}
				b2t = new Bytes2Types(recvBuf, recvBuf.length);
				rval = b2t.getShort();	//  len
				b2t.getByte();	//  packet type, not checked
				// Unlike LoginLog, a length mismatch here ends the call with ROAMCODE_TIMEOUT
				// instead of waiting for another packet.
				if (recvBuf.length != rval) {
					Logger.LogDebug("roam: packet length mismatch: " + recvBuf.length + " <> " + rval);
					data = new Hashtable<String, Object>();
					data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.ROAMCODE_TIMEOUT));
					return data;
				}
				// Status byte: 0 goes on to parsing, and any other value n returns n + 1023. For
				// example, 4 gives 1027 (ROAMCODE_MISAPPID).
				rval = b2t.getByte();
				recvId = b2t.getLong();
				// Replies to other requests are skipped and the loop waits again.
				if (packetId != recvId) {
					Logger.LogDebug("roam: packet identifier mismatch: " + packetId + " <> " + recvId);
					//  not mine    
					continue;  //  loop
				} else {
					//  it's mine
					
					//  judge error code
					if (rval == 0) break;
					data = new Hashtable<String, Object>();
					Logger.LogDebug("roam: server return: " + rval);
					data.put(CalnonoConst.CALNONO_CODE, new Integer(rval + 1023));
					return data;    // --> done
				}
			}

			//  parse data
			data = new Hashtable<String, Object>();
			data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.ROAMCODE_SUCCESS));
			{
				int  type, len;
				StringBuffer  roles = new StringBuffer(100);
				while (true) {
					// Fields are read until a negative tag or length. Strings take len - 2 bytes,
					// and unknown tags are skipped by the same count.
					type = b2t.getByte();
					len = b2t.getByte();

					if (type < 0 || len < 0) break;
					else {
						switch (type) {
						case CalnonoConst.UUTYPE_ZJH:
							data.put(CalnonoConst.CALNONO_ZJH, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_YHM:
							data.put(CalnonoConst.CALNONO_YHM, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_XM:
							data.put(CalnonoConst.CALNONO_XM, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_YHLB:
							data.put(CalnonoConst.CALNONO_YHLB, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_DW:
							data.put(CalnonoConst.CALNONO_DW, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_DWH:
							data.put(CalnonoConst.CALNONO_DWH, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_YHZT:
							// The YHZT value is read as an int whatever its length byte says, and
							// stored as an Integer.
							int iVal = b2t.getInt();
							data.put(CalnonoConst.CALNONO_YHZT, new Integer(iVal));
							break;
						case CalnonoConst.UUTYPE_MD5MM:
							data.put(CalnonoConst.CALNONO_MD5MM, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_EMAIL:
							data.put(CalnonoConst.CALNONO_EMAIL, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_SKEY:
							data.put(CalnonoConst.CALNONO_SKEY, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_ROLES:
							// ROLES fields are joined in arrival order and stored only if any
							// arrived.
							roles.append(b2t.getString(len - 2));
							break;
						default:
							b2t.getBytes(len - 2);  //  skip
							break;
						}
					}
				}
				if (roles.length() > 0) data.put(CalnonoConst.CALNONO_ROLES, roles.toString());
			}
			return data;
		} catch (Exception ex) {
			Logger.LogError(ex);
			return null;
		} finally {
			if (s != null) s.close();
		}
	}
	/** 
	 * 用于验证“漫游”动态密匙的信息的正确性，仅返回验证结果和用户基本信息的验证结果数据字串。
	 * <p>支持的参数有如下：</p>
	 * <table border="1" cellspacing="0" cellpadding="0" width="100%" > 
	 *  	<tr><td align="center" valign="bottom" bgcolor="#B0B0B"><b>参数名称</b></td><td align="bottom" valign="bottom" bgcolor="#B0B0B"><b>功能描述</b></td></tr> 
	 * 	<tr><td align="center" valign="top">zjh</td><td bgcolor="white">验证证成功后的用户证件号。 </td></tr> 
	 * 	<tr><td align="center" valign="top">yhm</td><td bgcolor="white">验证证成功后的用户用户名。 </td></tr> 
	 * 	<tr><td align="center" valign="top">xm</td><td bgcolor="white">验证证成功后的用户姓名。 </td></tr> 
	 * 	<tr><td align="center" valign="top">dw</td><td bgcolor="white">验证证成功后的用户所在单位名称。 </td></tr> 
	 * 	<tr><td align="center" valign="top">yhlb</td><td bgcolor="white">验证证成功后的用户类别。 </td></tr> 
	 * 	<tr><td align="center" valign="top">email</td><td bgcolor="white">验证证成功后的用户电子邮件地址。 </td></tr> 
	 * </table>
	 * 
	 * @param ticket 待验证的动态密匙字符串。
	 * @param appId 客户应用程序的身份验证信息。
	 * @param userIp 最终用户的IP地址。
	 * @return 返回当验证失败时返回“code=错误代码”形式字符串；否则，返回“code=0:zjh=用户证件号:yhm=用户用户名:xm=用户姓名:yhlb=用户类别:dw=用户所在单位:email=用户电子信箱”形式字符串。
	 * @see Roam#calnonoCheckTicket
	 */
	public static String calnonoCheckTicketStr(String ticket, String appId, String userIp)
	{
		String  str = "";
		Hashtable<?, ?> data = calnonoCheckTicket(ticket, appId, userIp);
		// A null result, which calnonoCheckTicket returns after an exception, becomes "code=1026".
		if (data == null) return CalnonoConst.CALNONO_CODE + "=" + CalnonoConst.ROAMCODE_INVALID;

		// Only the code decides the format. For 0, six key=value pairs follow in the fixed order
		// zjh, yhm, xm, yhlb, dw, email, with a missing value left empty, as in
		// "code=0:zjh=:yhm=..."; for any other code the output is just "code=" and the number,
		// e.g. "code=1027".
		str = ((Integer)data.get(CalnonoConst.CALNONO_CODE)).toString();
		if (str == null) str = "";
		if ("0".equals(str)) {
			StringBuffer buf = new StringBuffer();
			buf.append(CalnonoConst.CALNONO_CODE).append("=").append(str).append(":");
			if (data.get(CalnonoConst.CALNONO_ZJH) == null) buf.append(CalnonoConst.CALNONO_ZJH).append("=").append(":");
			else buf.append(CalnonoConst.CALNONO_ZJH).append("=").append(data.get(CalnonoConst.CALNONO_ZJH)).append(":");
			if (data.get(CalnonoConst.CALNONO_YHM) == null) buf.append(CalnonoConst.CALNONO_YHM).append("=").append(":");
			else buf.append(CalnonoConst.CALNONO_YHM).append("=").append(data.get(CalnonoConst.CALNONO_YHM)).append(":");
			if (data.get(CalnonoConst.CALNONO_XM) == null) buf.append(CalnonoConst.CALNONO_XM).append("=").append(":");
			else buf.append(CalnonoConst.CALNONO_XM).append("=").append(data.get(CalnonoConst.CALNONO_XM)).append(":");
			if (data.get(CalnonoConst.CALNONO_YHLB) == null) buf.append(CalnonoConst.CALNONO_YHLB).append("=").append(":");
			else buf.append(CalnonoConst.CALNONO_YHLB).append("=").append(data.get(CalnonoConst.CALNONO_YHLB)).append(":");
			if (data.get(CalnonoConst.CALNONO_DW) == null) buf.append(CalnonoConst.CALNONO_DW).append("=").append(":");
			else buf.append(CalnonoConst.CALNONO_DW).append("=").append(data.get(CalnonoConst.CALNONO_DW)).append(":");
			if (data.get(CalnonoConst.CALNONO_EMAIL) == null) buf.append(CalnonoConst.CALNONO_EMAIL).append("=").append(":");
			else buf.append(CalnonoConst.CALNONO_EMAIL).append("=").append(data.get(CalnonoConst.CALNONO_EMAIL)).append(":");
			str = buf.toString();
			// Drops the trailing ':' left after the last pair.
			str = str.substring(0, str.length() - 1);
		} else {
			str = CalnonoConst.CALNONO_CODE + "=" + str;
		}
		return str;
	}

}
