package com.lorredor.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 以multipart/form-data方式上传文件，在调用者的线程中同步执行
 */
public class FileUploader {
	private static final String TAG = "FileUploader";
	private static final String BOUNDARY = "----LorredorFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	// 文件表单项名称
	private static final String FILE_FIELD = "file";

	private static FileUploader instance;

	public interface UploadListener {
		public void onSuccess(String text);

		public void onFailed(String msg);
	}

	private FileUploader() {
	}

	public static synchronized FileUploader getInstance() {
		if (instance == null) {
			instance = new FileUploader();
		}
		return instance;
	}

	/**
	 * 上传文件，附带用户token（表单项 _token）
	 */
	public void uploadFile(String url, String filePath, String token,
			UploadListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("_token", token);
		uploadFile(url, filePath, params, listener);
	}

	/**
	 * 上传文件，附带表单项params
	 */
	public void uploadFile(String url, String filePath,
			Map<String, String> params, UploadListener listener) {
		File file = filePath == null ? null : new File(filePath);
		if (file == null || !file.isFile()) {
			if (listener != null) {
				listener.onFailed("file not found: " + filePath);
			}
			return;
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// 普通表单项
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=UTF-8")
							.append(LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue() == null ? "" : entry.getValue());
					sb.append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}

			// 文件
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"")
					.append(FILE_FIELD).append("\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: ").append(getContentType(file.getName()))
					.append(LINE_END);
			sb.append(LINE_END);
			out.write(sb.toString().getBytes("UTF-8"));

			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.write(LINE_END.getBytes("UTF-8"));
			out.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String text = readAll(conn.getInputStream());
				if (listener != null) {
					listener.onSuccess(text);
				}
			} else {
				LogUtility.LOGE(TAG, "upload failed, response code " + code);
				if (listener != null) {
					listener.onFailed("response code " + code);
				}
			}
		} catch (IOException e) {
			LogUtility.LOGE(TAG, "upload failed: " + e.toString());
			if (listener != null) {
				listener.onFailed(e.toString());
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String getContentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".gif")) {
			return "image/gif";
		}
		return "application/octet-stream";
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return bos.toString("UTF-8");
	}
}
