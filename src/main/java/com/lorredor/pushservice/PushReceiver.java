/*
 * Keeps the client id from the latest push broadcast in a static field that stays an empty string
 * until the first broadcast arrives.
 */
package com.lorredor.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;

/**
 * 接收推送服务的广播，保存本机的clientId，MainActivity用它绑定推送。
 */
public class PushReceiver extends BroadcastReceiver {

	public static String clientId = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast overwrites the value, and an intent without this extra sets it to null.
		clientId = intent.getStringExtra(PushManager.EXTRA_CLIENT_ID);
	}
}
