/*
 * Loads bitmaps through a process-wide singleton that checks a BitmapMemoryCache by key before
 * decoding from a file or a resource, and saves bitmaps as files under a fixed directory on
 * external storage. Every cache-touching method is synchronized on the singleton, so loads, puts
 * and clears from different threads run one at a time. File loads first check that the path
 * decodes to a positive size, and return null otherwise. Static helpers scale a bitmap or cut a
 * centred circle from it without touching the cache.
 */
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
	/**
	 * MAX_WIDTH and MAX_HEIGHT are also the per-image bounds handed to the memory cache
	 * constructor.
	 */
	private static final int MAX_HEIGHT = 1920;
	// 内存缓存容量（字节）
	private static final int MAX_CACHE_SIZE = MAX_WIDTH * MAX_HEIGHT * 2 * 4;
	// SD卡缓存目录（相对SD卡根目录）
	private static final String DISK_CACHE_DIR = "com.lorredor.xiaoneitong/cache/images/";

	// 屏幕宽度（像素）与密度，由WelcomeScreen设置
	public static int screenWidth = 480;
	/**
	 * Width and density start at these values until other code assigns them.
	 */
	public static float SCREEN_DENSITY = 1.0f;

	private static BitmapManager instance;

	/**
	 * The cache is built once with 1080 by 1920 bounds and a capacity of 1080*1920*2*4 =
	 * 16,588,800 bytes.
	 */
	private BitmapMemoryCache mMemoryCache = new BitmapMemoryCache(MAX_WIDTH,
			MAX_HEIGHT, MAX_CACHE_SIZE);

	/**
	 * Lazily creates the single instance; synchronized so two threads cannot create two caches.
	 */
	public static synchronized BitmapManager getInstance() {
		if (instance == null) {
			instance = new BitmapManager();
		}
		return instance;
	}

	/**
	 * 把图片缩放到指定大小，图片为null或宽、高不大于0（控件还没有布局）时返回原图
	 */
	public static Bitmap getBitmap(int width, int height, Bitmap bitmap) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// Returns the same object when the size already matches, so callers cannot assume a new
		// bitmap was made.
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 从图片中部裁出圆形图片，直径为宽高中较小者
	 */
	public static Bitmap toCircle(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// For a 200x100 image, size is 100, left is 50 and top is 0, so the source rectangle is
		// (50,0)-(150,100).
		int size = Math.min(w, h);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the image's pixels only where the circle was already drawn, which makes the
		// corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (w - size) / 2;
		int top = (h - size) / 2;
		Rect src = new Rect(left, top, left + size, top + size);
		Rect dst = new Rect(0, 0, size, size);
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 把图片保存到SD卡缓存：缓存目录 + 关键字（图片url）最后一段
	 */
	public synchronized void saveDiskCache(String key, Bitmap bitmap) {
		File file = new File(FileManager.getSDCardPath() + DISK_CACHE_DIR
				+ key.substring(key.lastIndexOf("/") + 1));
		file.getParentFile().mkdirs();
		// The extension picks the format, so ".png" is saved as PNG and anything else is saved as
		// JPEG at quality 90.
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(file);
			// A failed write is only logged, and no result reaches the caller.
			bitmap.compress(format, 90, out);
			out.close();
		} catch (IOException e) {
			LogUtility.LOGE(TAG, "save disk cache failed: " + e.toString());
		}
	}

	/**
	 * 判断SD卡缓存文件是否存在
	 */
	public boolean isDiskCacheExits(String path) {
		// Returns true only for an existing regular file, not for a directory.
		return new File(path).isFile();
	}

	/**
	 * 把图片放入内存缓存
	 */
	public synchronized void loadToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is never replaced, so putting a new bitmap under a used key has no
		// effect.
		if (!mMemoryCache.contains(key)) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 载入文件中的图片（过大的图片采样后载入），先查内存缓存
	 * 
	 * @param shouldCompose 调用者都传false，不缩放
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, String path,
			boolean shouldCompose) {
		Bitmap bitmap = mMemoryCache.getBitmap(key);
		// isImage decodes only the bounds, so an unreadable or non-image path returns null without
		// a full decode.
		if (bitmap == null && isImage(path)) {
			bitmap = mMemoryCache.loadBitmap(key, path);
		}
		return bitmap;
	}

	/**
	 * 载入资源图片，先查内存缓存
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, int resId,
			Resources resources) {
		Bitmap bitmap = mMemoryCache.getBitmap(key);
		if (bitmap == null) {
			bitmap = mMemoryCache.loadBitmapFromResource(key, resId, resources);
		}
		return bitmap;
	}

	/**
	 * 载入文件中的图片并缩放为width*height，先查内存缓存
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, String path,
			int width, int height) {
		Bitmap bitmap = mMemoryCache.getBitmap(key);
		if (bitmap == null && isImage(path)) {
			// The memory cache does the decoding and scaling to width by height and stores the
			// result under key.
			bitmap = mMemoryCache.loadBitmapFromFile(key, path, width, height);
		}
		return bitmap;
	}

	/**
	 * 载入文件中的图片，从中部裁出正方形再缩放为width*height，先查内存缓存
	 * 
	 * @param shouldCut 调用者都传true
	 */
	public synchronized Bitmap loadBitmapToMemory(String key, String path,
			int width, int height, boolean shouldCut) {
		Bitmap bitmap = mMemoryCache.getBitmap(key);
		if (bitmap == null && isImage(path)) {
			// Always asks the cache for the cut-square variant, whatever shouldCut holds.
			bitmap = mMemoryCache.loadBitmapFromFile(key, path, width, height, true);
		}
		return bitmap;
	}

	/**
	 * 清空内存缓存
	 */
	public synchronized void releaseMemory() {
		mMemoryCache.clearStack();
		// Only requests a collection after the cache is emptied; the runtime decides whether it
		// runs.
		System.gc();
	}

	// 文件能否解码为图片
	private static boolean isImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// With inJustDecodeBounds no pixels are allocated, and a file that cannot be decoded
		// leaves the sizes non-positive, so this returns false.
		return options.outWidth > 0 && options.outHeight > 0;
	}
}
