/*
 * Gathers fixed storage names and server endpoint addresses used across the app.
 */
package com.lorredor.util;

/**
 * 一些静态常量信息的整合
 * 
 *
 */
public class Config {
	//返回当前系统中数据库的地址
	public final static String DATA_PATH = "/data/";
	public final static String UPDATE_NAME = "update.apk";
	
	// 数据库名
	public final static String DATABASE_NAME = "xxxxxx";
	// 服务器url
	public final static String SERVER_NAME = "https://server.example";
	/**
	 * Every endpoint is built by appending a path to SERVER_NAME, so changing that one constant
	 * moves them all.
	 */
	public final static String REGISTER_URL = SERVER_NAME + "/app/passport/register";
	public final static String LOGIN_URL = SERVER_NAME + "/app/passport/login";
	// 检查版本的服务url
	public final static String CHECK_VERSION_URL = SERVER_NAME +
			"/app/index/getversion";
	// 获取修改密码的验证码的url
	public final static String GET_VERIFYCODE_URL = SERVER_NAME + "/app/passport/sendsms";
	// 修改密码的地址
	public final static String CHANGE_PASSWORD_URL = SERVER_NAME + "/app/passport/savePassword";
}
