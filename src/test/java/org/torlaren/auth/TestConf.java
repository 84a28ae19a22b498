/*
 * Writes the given INI text to a new temporary file and points torlaren.sysconf at it; the path
 * differs on every call, so SysConfig reloads.
 */
package org.torlaren.auth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.torlaren.sysconf.SysConfig;

/** 
 * 测试用：写出一个配置文件，并由系统属性指向它。
 */
public class TestConf
{
	public static void write(String ini) throws Exception
	{
		File f = File.createTempFile("sysconf", ".ini");
		f.deleteOnExit();
		Files.write(f.toPath(), ini.getBytes(StandardCharsets.UTF_8));
		System.setProperty(SysConfig.SYSPROPS_SYSCONF, f.getPath());
	}
}
