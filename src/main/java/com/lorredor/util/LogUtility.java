/*
 * Thin static wrappers that forward info and error messages to android.util.Log.
 */
package com.lorredor.util;

import android.util.Log;

/**
 * 日志输出工具
 */
public class LogUtility {

	public static void LOGI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LOGE(String tag, String msg) {
		Log.e(tag, msg);
	}
}
