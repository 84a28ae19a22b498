/*
 * Holds the numeric and string constants shared by the THAUS UDP client code. A request or reply
 * starts with a length word, one of the PACKETTYPE values, a server number and a packet id,
 * followed by fields tagged with UUTYPE values. Replies are turned into Hashtables keyed by the
 * CALNONO strings. Each request kind has its own result code family: AUTHCODE near 256, RENEWCODE
 * near 512, NEWTCODE near 768, ROAMCODE near 1024 and CHPWDCODE near 1280, with 0 as success in
 * every family.
 */
package calnono;

/** 
 * THAUS 相关的一些常量定义。
 */
public class CalnonoConst
{
	public static final String  SYSPROPS_ENABLEBALANCER = "THAUS.EnableBalancer";

	//  UDP-Packet type of thaus communication   
	public static final int PACKETTYPE_DBS =	1;	//   用于直接查询数据库的未公开包类型
	public static final int PACKETTYPE_AUS =	2;	//   用于发送给用户认证服务（aus）的包类型
	public static final int PACKETTYPE_ROAM  =	3;	//   用于发送给用户认证服务（aus）漫游验证请求（ROAM）包
	public static final int PACKETTYPE_NEWTICKET =	4;	//   用于发送生成新ticket的请求（NEWTICKET）包
	public static final int PACKETTYPE_RENEW	 =	5;	//   用于发送更新动态密匙有效期的请求（RENEW）包
	public static final int PACKETTYPE_CHGPWD =	6;	//   用于发送在线修改用户登录口令的登录请求（LOGIN）包
	public static final int PACKETTYPE_CREATESESSION =	7;	//   用于直接登记“会话”的请求（CREATESESSION）包
	public static final int PACKETTYPE_LOADUSERINFO =	8;	//   用于直接读取用户信息请求（LOADUSERINFO）包
	public static final int PACKETTYPE_RESETMD5PIN = 9;	//   用于在线修改用户登录口令（MD5PIN）请求（RESETMD5PIN）包
	public static final int PACKETTYPE_RESETPASSWORD = 10;	//   用于在线修改用户明文登录口令（PASSWORD）请求（RESETPASSWORD）包
	public static final int PACKETTYPE_LOADLOGINLOG = 11;	//   用于直接读取用户登录日志（LOADLOGINLOG）请求包
	
	//  user-unit-type
	public static final int UUTYPE_RESERVED=0;
	/**
	 * Tags for the type-length-value fields of a packet body. Each field is written as this tag
	 * byte, a length byte and the value. The readers in LoginLog and Roam switch on the tag to
	 * choose the result key.
	 */
	public static final int UUTYPE_ZJH=		1;  
	public static final int UUTYPE_YHM=		2;  
	public static final int UUTYPE_MM=		3;  
	public static final int UUTYPE_XM=		4;
	public static final int UUTYPE_YHLB=        	5;  
	public static final int UUTYPE_DW=        	6;  
	public static final int UUTYPE_YHZT=       	7;
	public static final int UUTYPE_RANDSTR=       	8;
	public static final int UUTYPE_USER=       	9;
	public static final int UUTYPE_TICKETID=  	10;
	public static final int UUTYPE_APPID=		11;
	public static final int UUTYPE_USERIP=		12;
	public static final int UUTYPE_EMAIL=		13;
	public static final int UUTYPE_APPKEY=		14;
	public static final int UUTYPE_SKEY=		15;
	public static final int UUTYPE_NEWMM=		16;
	public static final int UUTYPE_PIN=		17;
	public static final int UUTYPE_NEWPIN=		18;
	public static final int UUTYPE_DWH=		19;
	public static final int UUTYPE_SERVID=		20;
	public static final int UUTYPE_MD5MM=		21;
	public static final int UUTYPE_RESERVED1=	22;
	public static final int UUTYPE_ROLES=		23;
	public static final int UUTYPE_LOGINLOG=	24;
	/**
	 * Set to 25, one above the highest tag defined here (UUTYPE_LOGINLOG, 24).
	 */
	public static final int UUTYPE_MAX=        	25;
	
	//  returned-packet return-code
	public static final int  RESCODE_SUCCESS	=0;  	//  success
	public static final int  RESCODE_TIMEOUT	=1;  	//  timeout
	public static final int  RESCODE_BUFOVER	=2;  	//  buffer over
	public static final int  RESCODE_EXCEPTION  =3;	//  exception
	public static final int  RESCODE_FAILED	=4;  	//  failed
	public static final int  RESCODE_BADAPPKEY =5;	//  bad-appkey
	public static final int  RESCODE_NOUSER	=6;  	//  no-user
	
	/**
	 * Keys of the Hashtables built by LoginLog and Roam. CALNONO_CODE holds the Integer result
	 * code, and the other keys hold values parsed from reply fields with the matching tag.
	 */
	public static final String CALNONO_CODE = "code";
	public static final String CALNONO_ZJH = "zjh";
	public static final String CALNONO_YHM = "yhm";
	public static final String CALNONO_MM = "mm";
	public static final String CALNONO_XM = "xm";
	public static final String CALNONO_YHLB = "yhlb";
	public static final String CALNONO_YHZT = "yhzt";
	public static final String CALNONO_DW = "dw";
	public static final String CALNONO_DWH = "dwh";
	public static final String CALNONO_EMAIL = "email";
	public static final String CALNONO_SKEY = "skey";
	public static final String CALNONO_TICKET = "ticket";
	public static final String CALNONO_MD5MM = "md5mm";
	public static final String CALNONO_ROLES = "roles";
	public static final String CALNONO_SERVERID = "serverid";
	public static final String CALNONO_LOGINLOG = "loginlog";

	/**
	 * LoginLog reports a server status byte n as n + 255. So status 1 becomes 256
	 * (AUTHCODE_BADAPPKEY) and status 3 becomes 258 (AUTHCODE_FAILED).
	 */
	public static final int AUTHCODE_SUCCESS=  0;
	public static final int AUTHCODE_BADAPPKEY= 256;
	public static final int AUTHCODE_FAILED=  	258;
	public static final int AUTHCODE_BAD_YHLB =  	259;
	public static final int AUTHCODE_BAD_YHZT =  	260;
	public static final int AUTHCODE_NO_USER =  	261;

	public static final int RENEWCODE_SUCCESS  =0;
	public static final int RENEWCODE_BADAPPKEY =512;
	public static final int RENEWCODE_INVALID = 	513;

	/**
	 * LoginLog also reports a failed send or a 5-second receive timeout as NEWTCODE_TIMEOUT (772).
	 */
	public static final int NEWTCODE_SUCCESS  =0;
	public static final int NEWTCODE_BADAPPKEY =768;
	public static final int NEWTCODE_INVALID = 	770;
	public static final int NEWTCODE_TIMEOUT = 	772;

	/**
	 * Roam reports a server status n as n + 1023, so 1 maps to 1024 and 3 to 1026. 1024 is also
	 * used for a local send failure, a receive timeout or a length mismatch. 1026 is used for a
	 * ticket whose header fails to decode or verify.
	 */
	public static final int ROAMCODE_SUCCESS  =0;
	public static final int ROAMCODE_TIMEOUT  =1024;
	public static final int ROAMCODE_INVALID  = 	1026;
	public static final int ROAMCODE_MISAPPID = 	1027;
	public static final int ROAMCODE_MISUSERIP = 	1028;

	public static final int CHPWDCODE_SUCCESS  =0;
	public static final int CHPWDCODE_BADAPPKEY =1280;
	public static final int CHPWDCODE_FAILED = 	1281;
	public static final int CHPWDCODE_EXCEPTION =1282;
	
	public static final int AUTHWITH_PASSWORD  = 1;
	public static final int AUTHWITH_PIN = 2;
}
