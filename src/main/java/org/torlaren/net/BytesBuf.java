/*
 * Builds an outgoing packet in a fixed-size big-endian ByteBuffer: callers write fields in
 * sequence, may patch a length afterwards with setShort, then send getData limited to getSize
 * bytes.
 */
package org.torlaren.net;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** 
 * 按网络字节序组装数据包的缓冲区。
 */
public class BytesBuf
{
	private ByteBuffer buf;

	/** 
	 * 构造函数。
	 * @param size 缓冲区大小
	 */
	public BytesBuf(int size)
	{
		buf = ByteBuffer.allocate(size);
	}
	public void putByte(int v)
	{
		buf.put((byte)v);
	}
	public void putShort(int v)
	{
		buf.putShort((short)v);
	}
	/** 
	 * 写入4字节的无符号整数（如数据包标识）。
	 */
	public void putLong(long v)
	{
		// Only the low 32 bits are written.
		buf.putInt((int)v);
	}
	/** 
	 * 写入 UTF-8 编码的字符串内容（不含长度）。
	 */
	public void putString(String s)
	{
		buf.put(s.getBytes(StandardCharsets.UTF_8));
	}
	/** 
	 * 在指定位置改写2字节整数。
	 */
	public void setShort(int offset, int v)
	{
		// An absolute write, so the position and getSize stay unchanged.
		buf.putShort(offset, (short)v);
	}
	/** 
	 * @return 已写入的字节数。
	 */
	public int getSize()
	{
		return buf.position();
	}
	public byte[] getData()
	{
		// This is the whole backing array, including the unwritten tail.
		return buf.array();
	}
	/** 
	 * 将有符号的 byte 值转换为0~255之间的整型数字。
	 */
	public static int getUnsignedByte(byte b)
	{
		return b & 0xff;
	}
}
