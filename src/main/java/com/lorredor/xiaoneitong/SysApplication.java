/*
 * Keeps a process-wide static handle to itself, set in onCreate, and a list of activities
 * registered through addActivity. The list lets all of them be finished together, or MainActivity
 * alone.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * 应用程序类，记录打开过的Activity，以便统一关闭
 */
public class SysApplication extends Application {

	private static SysApplication instance;

	/**
	 * Entries leave the list only in closeAll; closeMainActivity finishes MainActivity but keeps
	 * it in the list.
	 */
	private ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * Returns null until the Application's onCreate has run.
	 */
	public static SysApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** 关闭所有记录的Activity */
	public void closeAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/** 关闭主界面（修改密码后重新登录） */
	public void closeMainActivity() {
		for (Activity activity : activities) {
			if (activity instanceof MainActivity && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
