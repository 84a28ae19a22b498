package org.torlaren.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 
 * 摘要计算及十六进制转换的功能函数类。
 */
public class Digest
{
	/** 
	 * 计算字节数组前 len 个字节的 MD5 摘要。
	 * @param data 字节数组
	 * @param len 参与计算的字节数
	 * @return 16 字节的 MD5 摘要。
	 */
	public static byte[] MD5(byte[] data, int len)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, 0, len);
			return md.digest();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
	/** 
	 * 计算字符串（UTF-8 编码）的 MD5 摘要。
	 * @param str 字符串
	 * @return 小写十六进制形式的 MD5 摘要字符串。
	 */
	public static String MD5(String str)
	{
		byte[] data = str.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(32);
		for (byte b : MD5(data, data.length))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
	/** 
	 * 将十六进制字符串转换为字节数组。
	 * @param hex 十六进制字符串
	 * @return 转换后的字节数组；字符串不是十六进制形式时返回 null。
	 */
	public static byte[] Hex2Byte(String hex)
	{
		if (hex == null || hex.length() % 2 != 0) return null;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) return null;
			b[i] = (byte)(hi * 16 + lo);
		}
		return b;
	}
}
