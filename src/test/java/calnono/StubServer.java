/*
 * Starts one AuthServerStub on first use, bound to port 0 and run in a daemon thread, shares it
 * with all tests, and returns its port.
 */
package calnono;

import java.nio.file.Paths;

import stubs.AuthServerStub;

/** 
 * 测试用：在空闲端口上启动一个认证服务器替身（stubs/AuthServerStub.java，数据 stubs/authdata.txt）。
 */
public class StubServer
{
	private static AuthServerStub server = null;

	public static synchronized int port() throws Exception
	{
		if (server == null) {
			server = new AuthServerStub("127.0.0.1", 0, Paths.get("stubs/authdata.txt"));
			Thread t = new Thread(server);
			t.setDaemon(true);
			t.start();
		}
		return server.getPort();
	}
}
