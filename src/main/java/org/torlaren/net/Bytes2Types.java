package org.torlaren.net;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** 
 * 按网络字节序解析数据包的读取器。
 */
public class Bytes2Types
{
	private ByteBuffer buf;

	/** 
	 * 构造函数。
	 * @param data 数据包内容
	 * @param len 数据包长度
	 */
	public Bytes2Types(byte[] data, int len)
	{
		buf = ByteBuffer.wrap(data, 0, len);
	}
	/** 
	 * @return 0~255之间的字节值；数据已读完时返回-1。
	 */
	public int getByte()
	{
		if (!buf.hasRemaining()) return -1;
		return buf.get() & 0xff;
	}
	/** 
	 * @return 2字节的无符号整数。
	 */
	public int getShort()
	{
		return buf.getShort() & 0xffff;
	}
	/** 
	 * @return 4字节的有符号整数。
	 */
	public int getInt()
	{
		return buf.getInt();
	}
	/** 
	 * @return 4字节的无符号整数（如数据包标识）。
	 */
	public long getLong()
	{
		return buf.getInt() & 0xffffffffL;
	}
	/** 
	 * @return 以 UTF-8 解码的 n 个字节。
	 */
	public String getString(int n)
	{
		return new String(getBytes(n), StandardCharsets.UTF_8);
	}
	public byte[] getBytes(int n)
	{
		byte[] b = new byte[n];
		buf.get(b);
		return b;
	}
}
