/*
 * Static front for the java.util.logging logger org.torlaren: debug maps to FINE, notice to INFO,
 * and errors to SEVERE with the stack trace.
 */
package org.torlaren.system;

import java.util.logging.Level;

/** 
 * 日志记录的功能函数类，经由 java.util.logging 的 "org.torlaren" 日志器输出。
 */
public class Logger
{
	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("org.torlaren");

	public static void LogDebug(String msg)
	{
		log.fine(msg);
	}
	public static void LogNotice(String msg)
	{
		log.info(msg);
	}
	public static void LogError(Exception ex)
	{
		log.log(Level.SEVERE, String.valueOf(ex), ex);
	}
}
