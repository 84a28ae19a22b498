/*
 * Chains two calls against one server address and application key: the "skey" entry from the login
 * result is passed into the ticket request, and that request's "ticket" entry is printed.
 */
import java.util.Hashtable;

import calnono.Auth;

/** 
 * README 示例：向认证服务器（替身）登录，打印结果，再为应用 demo 与用户IP 127.0.0.1 申请一个漫游密匙。
 */
public class SignIn
{
	public static void main(String[] args)
	{
		Hashtable<String, ?> user = Auth.calnonoAuth("127.0.0.1", 3335, "demo:demo-secret", "alice", "alice-pw");
		System.out.println(user);
		Hashtable<String, ?> t = Auth.calnonoNewTicket("127.0.0.1", 3335, "demo:demo-secret",
			(String)user.get("skey"), "demo", "alice", "127.0.0.1");
		System.out.println("ticket=" + t.get("ticket"));
	}
}
