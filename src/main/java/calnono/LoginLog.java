/*
 * Requests a user's login log from the authentication server over UDP and turns the reply into
 * LoginRecord objects. calnonoLoadLoginLog builds one request signed with the app key and session
 * key, then sends it. It waits for the reply with the same random packet id and collects the ZJH
 * and LOGINLOG fields into a Hashtable. parseLoginLog then splits the LOGINLOG text into records,
 * so the two calls must run in that order. They share only the static SecureRandom.
 */
package calnono;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.torlaren.crypt.Base64;
import org.torlaren.crypt.Digest;
import org.torlaren.net.Bytes2Types;
import org.torlaren.net.BytesBuf;
import org.torlaren.net.UDPClientSocket;
import org.torlaren.system.Logger;

/** 
 * 实现 THAUS 登录日志的读取功能。
 */
public class LoginLog
{
	/**
	 * Used by getRandVal for packet ids and by calnonoLoadLoginLog for the random request string.
	 */
	private static Random rand = new SecureRandom();
	/**
	 * Returns a packet id in 0..4294967295. The remainder of a random long by 2^32 lies in (-2^32,
	 * 2^32), and negatives are flipped: -5000000000 gives -705032704, which is returned as
	 * 705032704.
	 */
	private static long getRandVal() {
		try {
			long v = rand.nextLong() % 4294967296L;
			if (v < 0) v = -v;
			return v;
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/** 
	 *  向认证服务器（thaus）发送读取 登录日志 请求，并将结果返回。
	 *  <P>返回数据如下所述：
	 *  <table border="1" cellspacing="0" cellpadding="0" width="100%" > 
	 *  	<tr><td align="center" valign="bottom" bgcolor="#B0B0B"><b>参数名称</b></td><td align="bottom" valign="bottom" bgcolor="#B0B0B"><b>功能描述</b></td></tr> 
	 *  	<tr><td align="center" valign="top">zjh</td><td bgcolor="white">证件号 </td></tr> 
	 *  	<tr><td align="center" valign="top">loginlog</td><td bgcolor="white">登录日志 </td></tr> 
	 *  	<tr><td align="center" valign="top">code</td><td bgcolor="white">返回代码 </td></tr> 
	 *  </table>
	 * 
	 *  @param host 认证服务器（thaus）的域名/IP地址。
	 *  @param port 认证服务器（thaus）的UDP服务端口号。
	 *  @param appKey 客户应用程序的授权密匙。
	 *  @param skey 会话密匙字符串。
	 *  @param serverId 目标服务器的编号（未使用，实际编号由会话密匙得出）。
	 *  @return 返回包含读取 登录日志 结果的数据对象；skey 为 null 或出错时返回 null。
	 */
	public static Hashtable<String, ?> calnonoLoadLoginLog(String host, int port, String appKey, String skey, int serverId)
	{
		if (skey == null) return null;
		UDPClientSocket  s = new UDPClientSocket(host, port);
		BytesBuf  buf = new BytesBuf(512);
		try {
			long  packetId = 0;
			Hashtable<String, Object>  data = new Hashtable<String, Object>();
			
			// The app key must have the form user:password. Without a colon the call returns code
			// AUTHCODE_BADAPPKEY (256) and sends nothing.
			int cLoc = appKey.indexOf(':');
			if (cLoc < 0) {
				Logger.LogDebug("LoadLoginLog: bad app key");
				data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.AUTHCODE_BADAPPKEY));
				return data;
			}
			String token = null, reqInfo = null, appUser = null, appPasswd = null;

			appUser = appKey.substring(0, cLoc);
			appPasswd = appKey.substring(cLoc + 1);
			packetId = getRandVal();
			// The random string is sent as UUTYPE_RANDSTR and is hashed into the token together
			// with the session key and the app password. The app password itself is only used
			// inside the MD5.
			reqInfo = Digest.MD5(Long.toString(rand.nextLong()));
			token = appUser + ":" + Digest.MD5(reqInfo + skey + appPasswd);
			// The serverId argument is overwritten here, so the server number always comes from
			// the session key.
			serverId = Auth.getServerIdBySession(skey);
			
			//  put values
			buf.putShort(0); 
			// The header is a length placeholder (filled in once all fields are written), the
			// packet type, the server number and the packet id. After that, each field is a tag
			// byte, a length byte equal to the value length plus 2, and the value. For example, a
			// 40-character token is written with length 42.
			buf.putByte(CalnonoConst.PACKETTYPE_LOADLOGINLOG);
			buf.putByte(serverId);
			buf.putLong(packetId);
			buf.putByte(CalnonoConst.UUTYPE_APPKEY);
			buf.putByte(token.length() + 2);
			buf.putString(token);
			buf.putByte(CalnonoConst.UUTYPE_RANDSTR);
			buf.putByte(reqInfo.length() + 2);
			buf.putString(reqInfo);
			buf.putByte(CalnonoConst.UUTYPE_SKEY);
			buf.putByte(skey.length() + 2);
			buf.putString(skey);
			//  re-set pkt size
			buf.setShort(0, buf.getSize());
			
			//  send
			if (s.sendPacket(buf.getData(), buf.getSize()) == false) {
				Logger.LogDebug("LoadLoginLog: socket send failed");
				data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.NEWTCODE_TIMEOUT));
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
				
				// Each pass waits up to 5 seconds, so every foreign or malformed packet restarts
				// the wait.
				s.setTimeout(5000);	//  设置 5 秒钟超时
				if (( recvBuf = s.recvPacket()) == null) {
					Logger.LogDebug("LoadLoginLog: receive timeout");
					data = new Hashtable<String, Object>();
					data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.NEWTCODE_TIMEOUT));
					return data;
				}
				b2t = new Bytes2Types(recvBuf, recvBuf.length);
				rval = b2t.getShort();	//  len
				// Packets of another type, or whose length word differs from the bytes received,
				// are ignored and the loop keeps waiting.
				if (b2t.getByte() != CalnonoConst.PACKETTYPE_LOADLOGINLOG || recvBuf.length != rval) {
					Logger.LogDebug("LoadLoginLog: packet length mismatch: " + recvBuf.length + " <> " + rval);
					continue;
				}
				// Status byte: 0 goes on to parsing, and any other value n returns code n + 255.
				rval = b2t.getByte();
				recvId = b2t.getLong();
				if (packetId != recvId) {
					Logger.LogDebug("LoadLoginLog: packet identifier mismatch: " + packetId + " <> " + recvId);
					//  not mine    
					continue;  //  loop
				} else {
					//  it's mine
					
					//  judge error code
					if (rval == 0) break;
					data = new Hashtable<String, Object>();
					Logger.LogDebug("LoadLoginLog: server return: " + rval);
					data.put(CalnonoConst.CALNONO_CODE, new Integer(rval + 255));
					return data;    // --> done
				}
			}

			//  parse data
			data = new Hashtable<String, Object>();
			data.put(CalnonoConst.CALNONO_CODE, new Integer(CalnonoConst.AUTHCODE_SUCCESS));
			{
				int  type, len;
				StringBuffer  loginlog = new StringBuffer(100);
				while (true) {
					// Fields are read until the reader yields a negative tag or length. Unknown
					// tags are skipped by their len - 2 value bytes, and several LOGINLOG fields
					// are joined in arrival order.
					type = b2t.getByte();
					len = b2t.getByte();

					if (type < 0 || len < 0) break;
					else {
						switch (type) {
						case CalnonoConst.UUTYPE_ZJH:
							data.put(CalnonoConst.CALNONO_ZJH, b2t.getString(len - 2));
							break;
						case CalnonoConst.UUTYPE_LOGINLOG:
							loginlog.append(b2t.getString(len - 2));
							break;
						default:
							b2t.getBytes(len - 2);  //  skip
							break;
						}
					}
				}
				// The loginlog key is set only when some log text arrived, so parseLoginLog
				// returns null for a reply without it.
				if (loginlog.length() > 0) data.put(CalnonoConst.CALNONO_LOGINLOG, loginlog.toString());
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
	 *  解析 calnonoLoadLoginLog 函数返回的“登录日志”数据。
	 *  
	 *  @param data calnonoLoadLoginLog 函数返回的包含登录日志数据的数据对象。
	 *  @return 返回包含解析后的 登录日志 信息列表的数据对象。
	 *  @see calnono.LoginRecord
	 *  @see LoginLog#calnonoLoadLoginLog
	 */
	public static List<LoginRecord> parseLoginLog(Hashtable<String, ?> data)
	{
		// Returns null when data is null or either key is missing. So a result holding only a
		// code, as every failure path of calnonoLoadLoginLog produces, yields null.
		if (data == null) return null;
		String zjh = (String)data.get(CalnonoConst.CALNONO_ZJH);
		String loginlog = (String)data.get(CalnonoConst.CALNONO_LOGINLOG);
		if (zjh == null || loginlog == null) return null;
		List<LoginRecord>  loginRecords = new ArrayList<LoginRecord>(10);
		String[]  records = loginlog.split(";");
		for (int i = 0; i < records.length; i++) {
			// Each ';'-separated record needs at least four ','-separated fields: IP address,
			// login time in seconds, Base64 application name and a failure flag. Fewer fields
			// throw ArrayIndexOutOfBoundsException, and a non-numeric time throws
			// NumberFormatException; neither is caught here.
			String[]  fields = records[i].split(",");
			LoginRecord  lrec = new LoginRecord();
			String appName = fields[2];
			try {
				// If the name is not valid Base64, the raw field text is kept.
				appName = new String(Base64.decode(appName));
			} catch (Exception ex) {}
			lrec.setZjh(zjh);
			lrec.setIpaddr(fields[0]);
			// Converts seconds to milliseconds, e.g. 1000 becomes 1000000.
			lrec.setLoginTime(Long.parseLong(fields[1]) * 1000);
			lrec.setAppName(appName);
			// Any flag other than exactly "0" marks the login as failed.
			lrec.setFailed(!"0".equals(fields[3]));
			loginRecords.add(lrec);
		}
		
		return loginRecords;
	}
}
