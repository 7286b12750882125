/*
 * Hosts the four-tab home screen: a ViewPager over four views built once in init, with a bottom
 * bar whose clicks set the page and whose highlight follows onPageSelected. PushDetector polls
 * every two seconds until the push receiver has a client id, then binds it to the account once.
 * CheckNoticeThread fetches unread counts every minute and updates the badge and notice tab; it is
 * restarted in onResume and stopped in onPause. On create the activity also asks ClientUpdater for
 * the latest version. If an update is offered and accepted, it downloads the package and opens the
 * installer only when the package name and signatures match the installed app.
 */
package com.lorredor.xiaoneitong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.NoticeNumStruct;
import com.lorredor.pushservice.PushReceiver;
import com.lorredor.ui.CircleView;
import com.lorredor.ui.DownloadDialog;
import com.lorredor.ui.HomeView;
import com.lorredor.ui.NoticeView;
import com.lorredor.ui.UserCenter;
import com.lorredor.util.ClientUpdater;
import com.lorredor.util.FileManager;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout homeTab, circleTab, userCenterTab;
	private RelativeLayout noticeTab;
	private TextView homeTxt, circleTxt, noticeTxt, userCenterTxt, noticeNumTxt;
	private ImageView homeImg, circleImg, noticeImg, userCenterImg;
	private ViewPager tabContent;
	/**
	 * Page indexes shared by the views array, the tab clicks and the onPageSelected cases, so they
	 * must stay distinct and within 0 to 3.
	 */
	private static final int HOME_ID = 0;
	private static final int CIRCLE_ID = 1;
	private static final int NOTICE_ID = 2;
	private static final int USER_CENTER_ID = 3;
	private View[] views;
	private HomeView mHomeView;
	private CircleView mCircleView;
	private UserCenter mUserCenter;
	private NoticeView mNoticeView;
	/**
	 * Unread total from the last count response; minusNotice lowers it locally between polls.
	 */
	private int allNum = 0;
	private CheckNoticeThread mCheckNoticeThread;

	private PushDetector mPushDetector;
	private static final String BIND_PUSH_URL = "https://school-api.example/app/push/bind";
	private static final String NOTICE_STAT_URL = "https://school-api.example/app/notice/stat";
	/**
	 * Static flag, so it can be read without an instance. It is cleared in onCreate and set again
	 * only on the double-Back exit.
	 */
	public static boolean isClosed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		// 注册个人的推送 ID
		mPushDetector = new PushDetector();
		// The thread ends by itself after one bind, or when onDestroy sets its flag.
		mPushDetector.start();
		isClosed = false;
		mClientUpdater = new ClientUpdater(this, "https://school-api.example/app/index/getversion");
		mClientUpdater.setCallback(mCallback);
		// The result arrives through mCallback, a field initialised at construction, so it is
		// already non-null here.
		mClientUpdater.checkVersion();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPushDetector != null) {
			mPushDetector.onDestroy();
		}
	}

	@Override
	protected void onResume() {
		// mUserCenter is built in init, which onCreate runs before the first onResume.
		mUserCenter.update();
		if (mCheckNoticeThread != null) {
			// Stops the previous poller's loop, which exits after its current sleep. A fresh
			// thread is needed because a finished Thread cannot be started again.
			mCheckNoticeThread.onDestroy();
		}
		mCheckNoticeThread = new CheckNoticeThread();
		mCheckNoticeThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mCheckNoticeThread != null) {
			// Polling stops while the screen is paused; onResume starts a new thread.
			mCheckNoticeThread.onDestroy();
		}
		super.onPause();
	}

	/**
	 * Example: allNum 5 and num 2 show a badge of "3". A num of 5 or more brings the total to 0 or
	 * below and hides the badge. The next poll overwrites allNum with the server total.
	 */
	public void minusNotice(int num) {
		allNum -= num;
		if (allNum > 0) {
			noticeNumTxt.setText("" + allNum);
			noticeNumTxt.setVisibility(View.VISIBLE);
		} else {
			noticeNumTxt.setVisibility(View.GONE);
		}
	}

	@Override
	protected void init() {
		initTab();
		initContent();
		// The badge view is found after initContent; it is first read by a count response or by
		// minusNotice.
		noticeNumTxt = (TextView) findViewById(R.id.num_txt);
	}

	private void initTab() {
		homeTab = (LinearLayout) findViewById(R.id.home_tab);
		circleTab = (LinearLayout) findViewById(R.id.circle_tab);
		noticeTab = (RelativeLayout) findViewById(R.id.notice_tab);
		userCenterTab = (LinearLayout) findViewById(R.id.user_center_tab);
		homeImg = (ImageView) findViewById(R.id.home_img);
		circleImg = (ImageView) findViewById(R.id.circle_img);
		noticeImg = (ImageView) findViewById(R.id.notice_img);
		userCenterImg = (ImageView) findViewById(R.id.user_center_img);
		homeTxt = (TextView) findViewById(R.id.home_txt);
		circleTxt = (TextView) findViewById(R.id.circle_txt);
		noticeTxt = (TextView) findViewById(R.id.notice_txt);
		userCenterTxt = (TextView) findViewById(R.id.user_center_txt);
		homeTab.setOnClickListener(this);
		circleTab.setOnClickListener(this);
		noticeTab.setOnClickListener(this);
		userCenterTab.setOnClickListener(this);
	}

	/**
	 * Resets all four tabs to their unselected icon and grey text. onPageSelected calls this first
	 * and then highlights one tab, so each selection of pages 0 to 3 leaves exactly one tab
	 * highlighted.
	 */
	private void clearBottomBar() {
		homeImg.setBackgroundResource(R.drawable.ic_home);
		circleImg.setBackgroundResource(R.drawable.ic_circle);
		noticeImg.setBackgroundResource(R.drawable.ic_notice);
		userCenterImg.setBackgroundResource(R.drawable.ic_user_center);
		homeTxt.setTextColor(Color.parseColor("#959595"));
		circleTxt.setTextColor(Color.parseColor("#959595"));
		noticeTxt.setTextColor(Color.parseColor("#959595"));
		userCenterTxt.setTextColor(Color.parseColor("#959595"));
	}

	private void initContent() {
		// The four views are created once and kept. The adapter only adds them to and removes them
		// from the pager, so a page keeps its state when it leaves and re-enters the pager.
		views = new View[4];
		mHomeView = new HomeView(this);
		mCircleView = new CircleView(this);
		mUserCenter = new UserCenter(this);
		mNoticeView = new NoticeView(this);
		views[HOME_ID] = mHomeView.getView();
		views[CIRCLE_ID] = mCircleView.getView();
		views[NOTICE_ID] = mNoticeView.getView();
		views[USER_CENTER_ID] = mUserCenter.getView();
		tabContent = (ViewPager) findViewById(R.id.tab_content);
		tabContent.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Each page object is the view itself, since instantiateItem returns
				// views[position].
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views[position]);
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views[position]);
				return views[position];
			}
		});
		tabContent.setOnPageChangeListener(mPageChangeListener);
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			clearBottomBar();

			switch (position) {
			case HOME_ID:
				homeImg.setBackgroundResource(R.drawable.ic_home_selected);
				homeTxt.setTextColor(getResources().getColor(R.color.theme_color));
				break;
			case CIRCLE_ID:
				circleImg.setBackgroundResource(R.drawable.ic_circle_selected);
				circleTxt.setTextColor(getResources().getColor(R.color.theme_color));
				break;
			case NOTICE_ID:
				noticeImg.setBackgroundResource(R.drawable.ic_notice_selected);
				noticeTxt.setTextColor(getResources().getColor(R.color.theme_color));
				break;
			case USER_CENTER_ID:
				userCenterImg.setBackgroundResource(R.drawable.ic_user_center_selected);
				userCenterTxt.setTextColor(getResources().getColor(R.color.theme_color));
				break;
			default:
				break;
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	private long mExitTime = 0L;
	private static final int INTERVAL = 1000;

	@Override
	public void onBackPressed() {
		// Example: the first Back at time t shows the toast and sets mExitTime to t. A second Back
		// at t+800 ms falls within INTERVAL (1000 ms) and exits; at t+1200 ms it only shows the
		// toast again and restarts the window.
		if ((System.currentTimeMillis() - mExitTime) > INTERVAL) {
			Toast.makeText(this, "再点一次退出程序", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			// 退出程序
			finish();
			isClosed = true;
			// Killing the process also ends the push and polling threads, so nothing keeps running
			// after exit.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_tab:
			tabContent.setCurrentItem(HOME_ID);
			break;
		case R.id.circle_tab:
			tabContent.setCurrentItem(CIRCLE_ID);
			break;
		case R.id.notice_tab:
			tabContent.setCurrentItem(NOTICE_ID);
			break;
		case R.id.user_center_tab:
			tabContent.setCurrentItem(USER_CENTER_ID);
			break;

		default:
			break;
		}

	}

	private class PushDetector extends Thread {

		private boolean isDestroy = false;

		public void onDestroy() {
			isDestroy = true;
		}

		@Override
		public void run() {
			while (!isDestroy) {
				String clientId = PushReceiver.clientId;
				// Waits while the receiver's client id is empty, checking again every 2000 ms.
				if (clientId.equals("")) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// 绑定发送消息的 ID
					bindPush();
					// Binds once and leaves the loop, so this thread never sends a later client
					// id.
					break;
				}
			}
		}
	}

	private class CheckNoticeThread extends Thread {

		/**
		 * 60000 ms, so the counts refresh once a minute while the screen is resumed.
		 */
		private static final int SLEEP_INTERVAL = 60000;
		private boolean isDetroyed = false;

		public void onDestroy() {
			isDetroyed = true;
		}

		@Override
		public void run() {
			// The flag is checked only after each sleep, so ending the loop can take up to a
			// minute. No request is made after the flag is set.
			while (!isDetroyed) {
				checkNotice();
				try {
					Thread.sleep(SLEEP_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void checkNotice() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, NOTICE_STAT_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					// A non-zero flag shows the server's msg text and leaves the badge and notice
					// tab unchanged.
					if (retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else {
						JSONObject data = jsonObject.getJSONObject("data");
						final NoticeNumStruct noticeNumStruct = new NoticeNumStruct();
						// The five per-category counts go to the notice tab. The badge uses
						// num_of_all from the server, not a sum of these counts.
						noticeNumStruct.schoolNum = data.getInt("num_of_announce_1");
						noticeNumStruct.collegeNum = data.getInt("num_of_announce_2");
						noticeNumStruct.classNum = data.getInt("num_of_announce_3");
						noticeNumStruct.noticeNum = data.getInt("num_of_notice");
						noticeNumStruct.messageNum = data.getInt("num_of_message");
						allNum = data.getInt("num_of_all");
						MainActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A total of 0 hides the badge; any other value is shown as is.
								if (allNum != 0) {
									noticeNumTxt.setText("" + allNum);
									noticeNumTxt.setVisibility(View.VISIBLE);
								} else {
									noticeNumTxt.setVisibility(View.GONE);
								}
								mNoticeView.showNotice(noticeNumStruct);
							}

						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
			}
		});
	}

	private void bindPush() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, BIND_PUSH_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		// Sends the receiver's client id with type "1" and an empty device_token.
		request.setPostValueForKey("cid", PushReceiver.clientId);
		request.setPostValueForKey("type", "1");
		request.setPostValueForKey("device_token", "");
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					jsonObject.getInt("flag");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
			}

		});

	}

	// -----------------------------------------以下为自动更新客户端逻辑
	private ClientUpdater mClientUpdater;
	/**
	 * Latest version info kept from onGetVersion, so the update button can read its download URL
	 * later.
	 */
	private ClientUpdater.Version currentVersion = null;
	private DownloadDialog downloadDialog;
	// 客户端版本管理器获得结果后的回调函数
	private ClientUpdater.Callback mCallback = new ClientUpdater.Callback() {

		@Override
		public void onGetVersion(String clientVesion, ClientUpdater.Version currentVersion, boolean shouldUpdate) {
			// Nothing happens when no update is needed.
			if (shouldUpdate) {
				MainActivity.this.currentVersion = currentVersion;
				showDownLoadDialog();
			}
		}

		@Override
		public void onFailed(String description) {
			// A failure is reported only while a download dialog is showing; otherwise it is
			// silent.
			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
				Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onDownloading(int progress) {
			downloadDialog.setProgress(progress);
		}

		@Override
		public void onDownloadCompleted(String savedPath) {
			downloadDialog.dismiss();
			// The downloaded file is handed to the installer only if its package name and
			// signatures match this installed app.
			if (!isSignedAsThisApp(savedPath)) {
				Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			File file = new File(savedPath);
			Uri uri = Uri.fromFile(file);

			// 创建动作
			Intent intent = new Intent();
			// 设置动作
			intent.setAction(Intent.ACTION_VIEW);
			// Lets the installer activity start in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 设置类别
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// 设置文件类型 ,同时调用安装工具
			intent.setDataAndType(uri, "application/vnd.android.package-archive");

			startActivity(intent);
		}
	};

	// 安装包须与当前应用的包名和签名一致
	private boolean isSignedAsThisApp(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		// Rejects the file when the archive cannot be parsed, has no signatures, or names a
		// different package.
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the whole arrays in order, so both the number of signatures
			// and each signature must match.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 显示下载客户端安装包的对话框
	private void showDownLoadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("检测到新版本,是否更新？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Path of the download under external storage. The dialog opens once the download
				// starts; onDownloading and onDownloadCompleted then update and close it.
				final String savedPath = FileManager.getSDCardPath() + "/com.lorredor.derongyoujia/update.apk";// 保存apk的路径
				// currentVersion was set in onGetVersion before this dialog was shown.
				mClientUpdater.downLoadVersion(currentVersion.downloadUrl, savedPath); // 调用客户端更新工具类
				downloadDialog = new DownloadDialog(MainActivity.this);
				downloadDialog.show();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	// -----------------------------------------以上为自动更新客户端逻辑

}
