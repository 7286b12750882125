/*
 * Loads a URL on a shared cached thread pool: a UTF-8 form POST when fields were set, otherwise a
 * GET, with any status other than 200 treated as failure. Results reach the callbacks through the
 * main looper. An empty URL, or an image that fails to load or decode, never calls back.
 */
package com.galhttprequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GalHttpRequest HTTP client library, which can't be had here.
 * A small working client over HttpURLConnection: a form POST when fields are set, else a GET,
 * run off the main thread; callbacks come back on the main thread, since callers touch views.
 * Only the members the app calls.
 */
public class GalHttpRequest {

    public interface GalHttpLoadTextCallBack {
        void textLoaded(String text);

        void failed(String error);
    }

    public interface GalHttpLoadImageCallBack {
        void imageLoaded(Bitmap bitmap);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;
    private final Map<String, String> postValues = new LinkedHashMap<String, String>();
    private boolean cacheEnable = true;

    private GalHttpRequest(String url) {
        this.url = url;
    }

    public static GalHttpRequest requestWithURL(Context context, String url) {
        return new GalHttpRequest(url);
    }

    public void setPostValueForKey(String key, String value) {
        postValues.put(key, value);
    }

    public void setCacheEnable(boolean enable) {
        cacheEnable = enable;
    }

    public void startAsynRequestString(final GalHttpLoadTextCallBack callBack) {
        if (url == null || url.length() == 0) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Handler main = new Handler(Looper.getMainLooper());
                try {
                    final String text = new String(load(), "UTF-8");
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.textLoaded(text);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.failed(e.toString());
                        }
                    });
                }
            }
        });
    }

    public void startAsynRequestBitmap(final GalHttpLoadImageCallBack callBack) {
        if (url == null || url.length() == 0) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Handler main = new Handler(Looper.getMainLooper());
                try {
                    byte[] data = load();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.imageLoaded(bitmap);
                            }
                        });
                    }
                } catch (IOException e) {
                    // an image that can't be had is left out
                }
            }
        });
    }

    private byte[] load() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setUseCaches(cacheEnable);
        try {
            if (!postValues.isEmpty()) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : postValues.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value, "UTF-8"));
                }
                byte[] body = form.toString().getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
