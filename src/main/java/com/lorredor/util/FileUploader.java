/*
 * Posts a file and string fields as multipart/form-data over HttpURLConnection, blocking the
 * calling thread until the response is read. The token overload wraps the token as the "_token"
 * field and delegates to the map overload, which writes one part per field, then a "file" part
 * carrying the file's name and raw bytes, then the closing boundary. The outcome goes to the
 * UploadListener on the same thread: on HTTP 200 the response body is passed as UTF-8 text, and on
 * any other code or an IOException a message is passed instead.
 */
package com.lorredor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 以multipart/form-data方式上传文件，在调用者的线程中同步执行
 */
public class FileUploader {
	private static final String TAG = "FileUploader";
	/**
	 * The boundary text must never appear inside any field value or the file bytes, or the server
	 * would split the body in the wrong place.
	 */
	private static final String BOUNDARY = "----LorredorFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	private static FileUploader instance;

	public interface UploadListener {
		public void onSuccess(String text);

		public void onFailed(String msg);
	}

	/**
	 * Lazily creates one shared instance; it holds no per-upload state, so concurrent uploads do
	 * not interfere.
	 */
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
	 * 上传文件（表单项 file），附带表单项params
	 */
	public void uploadFile(String url, String filePath,
			Map<String, String> params, UploadListener listener) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			// 普通表单项
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
				// With params {"_token": "t"} this writes a boundary line, Content-Disposition:
				// form-data; name="_token", a blank line, then t.
				sb.append("Content-Disposition: form-data; name=\"")
						.append(entry.getKey()).append("\"").append(LINE_END);
				sb.append(LINE_END);
				sb.append(entry.getValue()).append(LINE_END);
			}
			// 文件
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			// Only the file's last path segment is sent as filename; the part has no Content-Type
			// line.
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
					.append(new File(filePath).getName()).append("\"").append(LINE_END);
			sb.append(LINE_END);

			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			InputStream in = new FileInputStream(filePath);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// The closing delimiter is the boundary with "--" on both sides, preceded by the line
			// break that ends the file bytes.
			out.write((LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes("UTF-8"));
			out.close();

			// Reading the response code is what sends the request and waits for the server.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				copy(conn.getInputStream(), text);
				listener.onSuccess(text.toString("UTF-8"));
			} else {
				LogUtility.LOGE(TAG, "upload failed, response code " + code);
				// A non-200 reply, for example 500, reaches the listener as "response code 500".
				listener.onFailed("response code " + code);
			}
		} catch (IOException e) {
			LogUtility.LOGE(TAG, "upload failed: " + e.toString());
			// A missing file, a malformed URL or a network error all arrive here, reported by
			// their exception text.
			listener.onFailed(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Copies until end of stream and leaves both streams open for the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4 * 1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
