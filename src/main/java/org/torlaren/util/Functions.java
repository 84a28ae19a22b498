package org.torlaren.util;

/** 
 * 通用功能函数类。
 */
public class Functions
{
	/** 
	 * @return 字符串为 null 或空白时返回 true。
	 */
	public static boolean isNull(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
