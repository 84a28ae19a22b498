/*
 * Loads an INI-style file into a flat map keyed Section/Key and serves typed lookups from it.
 * Every lookup goes through the synchronized getValue, which rereads the whole file only when the
 * torlaren.sysconf property names a different path from the last load, so changing the property
 * switches configuration on the next call.
 */
package org.torlaren.sysconf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.torlaren.system.Logger;

/** 
 * 读取 INI 形式（[Section]、Key=Value）的系统配置文件。
 * 文件路径由系统属性 torlaren.sysconf 给出，缺省为当前目录下的 sysconf.ini。
 */
public class SysConfig
{
	/** 给出配置文件路径的系统属性 */
	public static final String SYSPROPS_SYSCONF = "torlaren.sysconf";
	private static String path = null;
	private static Map<String, String> values = new HashMap<String, String>();

	/** 
	 * 内部函数。配置文件路径改变时重新读取。
	 */
	private static synchronized String getValue(String section, String key)
	{
		String p = System.getProperty(SYSPROPS_SYSCONF, "sysconf.ini");
		// With the same path the cached values are used even if the file changed on disk.
		if (!p.equals(path)) {
			Map<String, String> v = new HashMap<String, String>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(p), StandardCharsets.UTF_8))) {
				String line, sect = "";
				while ((line = in.readLine()) != null) {
					line = line.trim();
					int i = line.indexOf('=');
					// A bracketed line starts a section; keys before any section are stored as
					// /Key. Lines starting with ; or #, and lines without an = after the first
					// character, are skipped.
					if (line.startsWith("[") && line.endsWith("]"))
						sect = line.substring(1, line.length() - 1).trim();
					else if (i > 0 && !line.startsWith(";") && !line.startsWith("#"))
						v.put(sect + "/" + line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			} catch (Exception ex) {
				// An unreadable file still records its path and keeps any lines read so far, so
				// lookups fall back to defaults without a retry until the property changes.
				Logger.LogError(ex);
			}
			values = v;
			path = p;
		}
		return values.get(section + "/" + key);
	}
	public static String getSysconfString(String section, String key, String defValue)
	{
		String v = getValue(section, key);
		return v == null ? defValue : v;
	}
	public static int getSysconfInt(String section, String key, int defValue)
	{
		try {
			// A missing key passes null, which parseInt rejects, so it returns the default just as
			// a non-numeric value does.
			return Integer.parseInt(getValue(section, key));
		} catch (Exception ex) {
			return defValue;
		}
	}
	public static boolean getSysconfBoolean(String section, String key, boolean defValue)
	{
		String v = getValue(section, key);
		return v == null ? defValue : Boolean.parseBoolean(v);
	}
}
