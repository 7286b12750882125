/*
 * Writes downloaded streams to external storage, building paths from the storage root and copying
 * input to a file in 4 KB chunks while reporting progress through a DownloadWatcher.
 */
package com.lorredor.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡文件操作
 */
public class FileManager {
	private static final String TAG = "FileManager";

	/**
	 * SD卡根目录，以"/"结尾
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/**
	 * 把输入流写入指定路径的文件，上级目录不存在时创建，每读一块通知watcher
	 * 
	 * @return 写好的文件；流为null（HttpDownloader连接失败）或写入失败时返回null
	 */
	public static File write2SDFromInput(String path, InputStream input,
			DownloadWatcher watcher) {
		// A null stream returns at once without any watcher callback.
		if (input == null) {
			return null;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream output = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4 * 1024];
				int len;
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
					// Reports each chunk's size as it is written; onGetLength is never called
					// here.
					watcher.onGetBytes(len);
				}
			} finally {
				output.close();
			}
		} catch (IOException e) {
			LogUtility.LOGE(TAG, "write file failed: " + e.toString());
			// A partly written file is deleted before onFailed, so failure leaves no truncated
			// file behind.
			file.delete();
			watcher.onFailed();
			return null;
		}
		// onCompleted runs only after the output is closed without error; the input stream is
		// never closed here.
		watcher.onCompleted();
		return file;
	}
}
