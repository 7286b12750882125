/*
 * Callback interface for reporting download length, bytes read, failure and completion.
 */
package com.lorredor.util;

/**
 * 下载进度监听
 */
public interface DownloadWatcher {
	// 得到文件总长度（字节）
	public void onGetLength(int length);

	// 本次读取到的字节数
	public void onGetBytes(int byteLength);

	public void onFailed();

	public void onCompleted();
}
