package org.torlaren;

/** 
 * 本类用于获取其所在 JAR 包的版本信息。
 * @version 2.0.6.4, build 1310 on 2012-06-22 14:35:45
 */
public class BaseClassVersion
{
	/** 本版本号的字符串描述 */
	static final String version = "TORLAREN Base Class for Java, version 2.0.6.4, build 1310 on 2012-06-22 14:35:45";
	/** 
	 * 空的构造函数。尽量不使用此对象实例。
	 */
	public BaseClassVersion() {
	}
	/** 
	 * 打印本版本号。
	 */
	public static void print()
	{
		System.out.println(version);
		return;
	}
	/** 
	 * 获取本版本号的字符串描述。
	 * @return 版本号字符串描述。
	 */
	public static String getVersion()
	{
		return version;
	}
}
