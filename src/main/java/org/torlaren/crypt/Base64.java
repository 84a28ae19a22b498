package org.torlaren.crypt;

/** 
 * Base64 解码的功能函数类。
 */
public class Base64
{
	/** 
	 * 解码 Base64 字符串。
	 * @param str Base64 字符串
	 * @return 解码后的字节数组。
	 */
	public static byte[] decode(String str)
	{
		return java.util.Base64.getDecoder().decode(str);
	}
}
