package com.lorredor.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片管理：内存缓存（BitmapMemoryCache）与SD卡缓存
 */
public class BitmapManager {
	private static final String TAG = "BitmapManager";

	// 单张图片最大尺寸
	private static final int MAX_WIDTH = 1080;
	private static final int MAX_HEIGHT = 1920;
	// 内存缓存容量（字节）
	private static final int MAX_CACHE_SIZE = MAX_WIDTH * MAX_HEIGHT * 2 * 4;
	// SD卡缓存目录（相对SD卡根目录）
	private static final String DISK_CACHE_DIR = "com.lorredor.xiaoneitong/cache/images/";

	// 屏幕宽度（像素）与密度，由WelcomeScreen设置
	public static int screenWidth = 480;
	public static float SCREEN_DENSITY = 1.0f;

	private static BitmapManager instance;

	private BitmapMemoryCache mMemoryCache;

	private BitmapManager() {
		mMemoryCache = new BitmapMemoryCache(MAX_WIDTH, MAX_HEIGHT, MAX_CACHE_SIZE);
	}

	public static synchronized BitmapManager getInstance() {
		if (instance == null) {
			instance = new BitmapManager();
		}
		return instance;
	}

	/**
	 * 把图片缩放到指定大小，宽或高不大于0时返回原图
	 */
	public static Bitmap getBitmap(int width, int height, Bitmap bitmap) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 从图片中部裁出圆形图片，直径为宽高中较小者
	 */
	public static Bitmap toCircle(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int size = Math.min(w, h);
		if (size <= 0) {
			return bitmap;
		}
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (w - size) / 2;
		int top = (h - size) / 2;
		Rect src = new Rect(left, top, left + size, top + size);
		Rect dst = new Rect(0, 0, size, size);
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 关键字（通常为图片url）对应的SD卡缓存文件：缓存目录 + url最后一段
	 */
	private static File getDiskCacheFile(String key) {
		String name = key;
		int index = key.lastIndexOf("/");
		if (index >= 0) {
			name = key.substring(index + 1);
		}
		if (name.length() == 0) {
			name = String.valueOf(key.hashCode());
		}
		return new File(FileManager.getSDCardPath() + DISK_CACHE_DIR + name);
	}

	/**
	 * 把图片保存到SD卡缓存
	 */
	public synchronized void saveDiskCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		File file = getDiskCacheFile(key);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, 90, out);
			out.flush();
		} catch (IOException e) {
			LogUtility.LOGE(TAG, "save disk cache failed: " + e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 判断SD卡缓存是否存在，参数可以是文件路径或缓存关键字
	 */
	public boolean isDiskCacheExits(String keyOrPath) {
		if (keyOrPath == null) {
			return false;
		}
		return new File(keyOrPath).isFile() || getDiskCacheFile(keyOrPath).isFile();
	}

	/**
	 * 把图片放入内存缓存
	 */
	public synchronized void loadToMemoryCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null || mMemoryCache.contains(key)) {
			return;
		}
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * 载入文件中的图片，先查内存缓存
	 * 
	 * @param shouldCompose 是否把图片缩放为2的幂大小
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, String path,
			boolean shouldCompose) {
		Bitmap bitmap = getFromMemory(key);
		if (bitmap != null) {
			return bitmap;
		}
		BitmapFactory.Options bounds = decodeBounds(path);
		if (bounds == null) {
			return null;
		}
		if (shouldCompose) {
			return mMemoryCache.loadBitmapFromFile(key, path, true);
		}
		if (bounds.outWidth > MAX_WIDTH || bounds.outHeight > MAX_HEIGHT) {
			// 过大的图片采样后载入
			return mMemoryCache.loadBitmap(key, path);
		}
		return mMemoryCache.loadBitmapFromFile(key, path, false);
	}

	/**
	 * 载入资源图片，先查内存缓存
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, int resId,
			Resources resources) {
		Bitmap bitmap = getFromMemory(key);
		if (bitmap != null) {
			return bitmap;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeResource(resources, resId, options);
		} catch (Resources.NotFoundException e) {
			return null;
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return mMemoryCache.loadBitmapFromResource(key, resId, resources);
	}

	/**
	 * 载入文件中的图片并缩放为width*height，先查内存缓存
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, String path,
			int width, int height) {
		Bitmap bitmap = getFromMemory(key);
		if (bitmap != null) {
			return bitmap;
		}
		if (decodeBounds(path) == null || width <= 0 || height <= 0) {
			return null;
		}
		return mMemoryCache.loadBitmapFromFile(key, path, width, height);
	}

	/**
	 * 载入文件中的图片，shouldCut为true时从中部裁出正方形再缩放为width*height，先查内存缓存
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, String path,
			int width, int height, boolean shouldCut) {
		if (!shouldCut) {
			return loadBitmapToMemory(key, path, width, height);
		}
		Bitmap bitmap = getFromMemory(key);
		if (bitmap != null) {
			return bitmap;
		}
		if (decodeBounds(path) == null || width <= 0 || height <= 0) {
			return null;
		}
		return mMemoryCache.loadBitmapFromFile(key, path, width, height, true);
	}

	/**
	 * 清空内存缓存
	 */
	public synchronized void releaseMemory() {
		mMemoryCache.clearStack();
		System.gc();
	}

	private Bitmap getFromMemory(String key) {
		if (key != null && mMemoryCache.contains(key)) {
			return mMemoryCache.getBitmap(key);
		}
		return null;
	}

	// 读取图片尺寸，文件不存在或无法解码时返回null
	private static BitmapFactory.Options decodeBounds(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return options;
	}
}
