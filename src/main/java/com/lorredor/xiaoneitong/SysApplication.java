package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * 应用程序类，记录打开过的Activity，以便统一关闭
 */
public class SysApplication extends Application {

	private static SysApplication instance;

	private ArrayList<Activity> activities = new ArrayList<Activity>();

	public static SysApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** 添加Activity，同一个Activity只记录一次 */
	public void addActivity(Activity activity) {
		if (activity != null && !activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** 关闭所有记录的Activity */
	public void closeAll() {
		ArrayList<Activity> list = new ArrayList<Activity>(activities);
		activities.clear();
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 关闭主界面（修改密码后重新登录） */
	public void closeMainActivity() {
		ArrayList<Activity> list = new ArrayList<Activity>(activities);
		for (Activity activity : list) {
			if (activity instanceof MainActivity) {
				activities.remove(activity);
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		}
	}
}
