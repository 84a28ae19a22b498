/*
 * Wraps a connected DatagramSocket for request and reply exchanges with one server: send a packet,
 * optionally set a receive timeout, then receive the reply. Errors are swallowed and reported as
 * false or null instead of being thrown.
 */
package org.torlaren.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.torlaren.system.Logger;

/** 
 * 向指定服务器收发 UDP 数据包的客户端套接字。
 */
public class UDPClientSocket
{
	private DatagramSocket socket = null;

	/** 
	 * 构造函数。出错时不抛出异常，其后的发送返回 false。
	 * @param host 服务器的域名或IP地址
	 * @param port 服务器的 UDP 端口
	 */
	public UDPClientSocket(String host, int port)
	{
		try {
			socket = new DatagramSocket();
			socket.connect(InetAddress.getByName(host), port);
		} catch (Exception ex) {
			Logger.LogError(ex);
			// Leaves socket null, so a later sendPacket fails and returns false and recvPacket
			// returns null.
			close();
		}
	}
	/** 
	 * @return 发送成功返回 true，否则返回 false。
	 */
	public boolean sendPacket(byte[] data, int len)
	{
		try {
			socket.send(new DatagramPacket(data, len));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	public void setTimeout(int ms)
	{
		try {
			socket.setSoTimeout(ms);
		} catch (Exception ex) {
			Logger.LogError(ex);
		}
	}
	/** 
	 * @return 收到的数据包内容；超时或出错时返回 null。
	 */
	public byte[] recvPacket()
	{
		try {
			// 65536 bytes covers the largest possible UDP payload, so a reply is never cut short.
			DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
			socket.receive(p);
			// Trims the result to the bytes actually received.
			return Arrays.copyOf(p.getData(), p.getLength());
		} catch (Exception ex) {
			return null;
		}
	}
	public void close()
	{
		if (socket != null) socket.close();
		socket = null;
	}
}
