/*
 * Checks the client's fixed version against a server endpoint and, on request, downloads a file on
 * a background thread, reporting everything through one Callback. setCallback must be called
 * before checkVersion or downLoadVersion; otherwise they log and return. The check uses
 * GalHttpRequest's asynchronous text request and parses a flag/data JSON reply. The download hands
 * the embedded DownloadWatcher to HttpDownloader, and the watcher posts progress, failure and
 * completion to the UI thread. mContext must be an Activity, because the watcher casts it to post
 * those calls.
 */
package com.lorredor.util;

import android.app.Activity;
import android.content.Context;

import com.galhttprequest.GalHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端更新类，可以检测当前版本是否为最新版本，如果不是最新版本可以下载最新版本
 *
 */
public class ClientUpdater {
	private static final String TAG = "ClientUpdater";
	private static final String KEY_VERSION_NAME = "versionName";
	private static final String KEY_DOWNLOAD_URL = "downloadUrl";

	/**
	 * Compared by exact string equality, so any different server name, older or newer, reports
	 * needUpdate as true.
	 */
	private static final String CLIENT_VERSION = "1.3.0";

	private Callback mCallback;
	private Context mContext;
	private String checkVersionUrl;
	
	/*
	 * 更新版本相关变量
	 */
	private String savedPath; // 保存下载文件的路径
	
	/**
	 * 用于返回结果的回调函数
	 *
	 */
	public interface Callback {
		/**
		 * onGetVersion and onFailed come from the version check; onDownloading,
		 * onDownloadCompleted and onFailed come from the download.
		 */
		public void onGetVersion(String currentVersion, Version version,
				boolean needUpdate);

		public void onFailed(String msg);

		public void onDownloading(int progress);

		public void onDownloadCompleted(String fileSavedPath);
	}

	public class Version {
		public String versionName;
		public String downloadUrl;
	}
	
	/**
	 * One watcher is shared by every download: onGetLength resets the counters, and each callback
	 * moves to the UI thread through runOnUiThread before touching mCallback.
	 */
	private DownloadWatcher mWathcer = new DownloadWatcher() {
		private int mlength;
		private int currentLength = 0;
		
		@Override
		public void onGetLength(int length) {
			mlength = length;
			currentLength = 0;
		}
		
		@Override
		public void onGetBytes(int byteLength) {
			currentLength += byteLength;
				final Activity activity = (Activity) mContext;
				
				activity.runOnUiThread(new Runnable(){  
		               
		            public void run() {  
		                int progress;  
		                try {  
		                	// Integer percent: 250 of 1000 bytes gives 25. A zero length throws
		                	// ArithmeticException here, and the catch only prints it.
		                	progress = (currentLength * 100) / mlength;  
			                
			                if (mCallback != null) {  
			                	mCallback.onDownloading(progress);
			                }
		                }catch (Exception e){  
		                    e.printStackTrace();  
		                }  
		            }  
		        });  
		}
		
		@Override
		public void onFailed() {
				final Activity activity = (Activity) mContext;
				activity.runOnUiThread(new Runnable(){  
		               
		            public void run() {  
		                try {  
		                	if (mCallback != null) {  
			                	mCallback.onFailed("download fail");
			                }
		                }catch (Exception e){  
		                    e.printStackTrace();  
		                }  
		            }  
		        });  
		}
		
		@Override
		public void onCompleted() {
				final Activity activity = (Activity) mContext;
				
				activity.runOnUiThread(new Runnable(){  
		               
		            public void run() {  
		                try {  
		                	if (mCallback != null) {  
			                	// Reports the path stored by the most recent downLoadVersion call.
			                	mCallback.onDownloadCompleted(
			                			savedPath);
			                }
		                }catch (Exception e){  
		                    e.printStackTrace();  
		                }  
		            }  
		        });  
		}
	};

	/**
	 * 构造函数
	 * 
	 * @param mContext 上下文
	 * @param checkVersionUrl 检查版本的地址
	 */
	public ClientUpdater(Context mContext, String checkVersionUrl) {
		this.mContext = mContext;
		this.checkVersionUrl = checkVersionUrl;
	}

	/**
	 * 用于设置回调对象
	 * @param mCallback 回调对象
	 */
	public void setCallback(Callback mCallback) {
		this.mCallback = mCallback;
	}
	
	/**
	 * 检测版本
	 */
	public void checkVersion() {
		if (mCallback == null) {
			LogUtility
					.LOGI(TAG,
							"Checking version fails!mCallback is null,you should call setCallback(Callback) before you call this method.");
			return;
		}

		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext,
				checkVersionUrl);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void failed(String error) {
				// Keeps the combined message from reading "null".
				if (error == null) {
					error = "";
				}

				if (mCallback != null) {
					mCallback
							.onFailed("Checking version failed!" + error);
				}
			}

			@Override
			public void textLoaded(String result) {
				try {
					if (mCallback != null) {
						JSONObject resultJson = new JSONObject(result);
						// Any flag other than RET_CODE_SUCCESS counts as failure. A missing flag,
						// data, versionName or downloadUrl throws JSONException and ends in
						// onFailed.
						int flag = resultJson.getInt(Constant.KEY_RET_CODE);

						if (flag != Constant.RET_CODE_SUCCESS) {
							mCallback.onFailed("Checking version failed!" + "Returns a negative value.");
						} else {
							JSONObject dataJson = resultJson.getJSONObject(Constant.KEY_DATA);
							
							Version version = new Version();
							version.versionName = dataJson.getString(KEY_VERSION_NAME);
							version.downloadUrl = dataJson.getString(KEY_DOWNLOAD_URL);
							
							boolean needUpdate = !version.versionName.equals(CLIENT_VERSION);
							mCallback.onGetVersion(CLIENT_VERSION, version, needUpdate);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					if (mCallback != null) {
						mCallback.onFailed("Parsing json string failed!");
					}
				}
			}
		});
	}
	
	/**
	 * 下载指定URL指向的文件的同时存储到savedPath路径下
	 * @param url
	 */
	public void downLoadVersion(final String url, String savedPath) {
		if (mCallback == null) {
			LogUtility
					.LOGI(TAG,
							"Checking version fails!mCallback is null,you should call setCallback(Callback) before you call this method.");
			return;
		}
		final HttpDownloader downloader = new HttpDownloader();
		
		
		// Stored in the field because the watcher's onCompleted reads it later; a second download
		// started before the first finishes overwrites it.
		this.savedPath = savedPath;
		Thread t = new Thread() {
			@Override
			public void run() { // 线程体
				try {
					// Exceptions are only printed, so a failure that never reaches the watcher
					// produces no callback.
					downloader.downFile(url, ClientUpdater.this.savedPath, mWathcer);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		t.start(); // 线程启动
	}
}
