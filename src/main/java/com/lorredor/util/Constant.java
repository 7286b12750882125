/*
 * Holds key names and the success code for the server's JSON replies, plus names for stored push
 * and token values.
 */
package com.lorredor.util;

public class Constant {
	/*
	 * 用于百度推送是保存个人的信息
	 */
	public static final String BD_PUSH_USER_ID = "BDPushUserId";
	public static final String BD_PUSH_CHANNEL_ID = "BDPushChannelId";
	
	public static final String KEY_TOKEN = "token";
	
	// response是一个json字符串的形式,其中有三个参数flag、msg和data，flag返回0表示请求成功
	public static final int RET_CODE_SUCCESS = 0;
	
	/**
	 * ClientUpdater reads this key and compares its value with RET_CODE_SUCCESS.
	 */
	public static final String KEY_RET_CODE = "flag";
	public static final String KEY_MSG = "msg";
	public static final String KEY_DATA = "data";
}
