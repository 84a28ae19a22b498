-- 本地数据库结构：org.torlaren.auth.AuthFuncsDB 与 org.torlaren.authority.AuthorityFuncs 使用
-- 用户表，password 为口令的 MD5 值（小写十六进制）
CREATE TABLE IF NOT EXISTS auth_user (
	user_id VARCHAR(64) PRIMARY KEY,
	user_name VARCHAR(64) NOT NULL UNIQUE,
	password CHAR(32) NOT NULL,
	real_name VARCHAR(64),
	user_type VARCHAR(32),
	dept_id VARCHAR(32),
	status INT DEFAULT 0 NOT NULL,
	remark VARCHAR(255)
);
-- 授予用户的菜单
CREATE TABLE IF NOT EXISTS auth_user_menu (
	user_id VARCHAR(64) NOT NULL,
	menu_id VARCHAR(64) NOT NULL,
	PRIMARY KEY (user_id, menu_id)
);
