/*
 * Holds decoded bitmaps in memory under string keys, in two parallel lists where index 0 is
 * evicted first and the end holds the newest or most recently read entry. Every loader first
 * decodes only the bounds and picks a sample size against the size limits. It then evicts from the
 * front until the byte total leaves room, decodes, optionally redraws into a new bitmap, and
 * appends. currentCacheSize estimates width × height × 2 bytes per entry and must stay in step
 * with both lists wherever entries are added or removed. Nothing is written to disk and evicted
 * bitmaps are not recycled here.
 */
package com.lorredor.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;

import java.util.ArrayList;

/**
 * 本缓存器缓存的是原始图片 内部有一个bitmap的内存缓存池，可以在程序运行时手动调用，当缓存超过某一阈值时，会把前面的缓存数据给舍弃掉
 * 但是不进行硬盘缓存 内部有一个类似堆栈的缓存，当缓存满之后，将会把先缓存放入堆栈的数据抛弃掉 需要进行回收操作，否则，内存会大量的浪费
 */
public class BitmapMemoryCache {
	private static final String TAG = "BitmapMemoryCache";
	// 最大图片的宽度
	private int maxBitmapWidth = 1080;

	// 最大图片的高度
	private int maxBitmapHeight = 1920;

	// 当前缓存池的存储总量，单位字节
	private int currentCacheSize = 0;

	// 设定最大的缓存容量，如果最大的图片进行缓存，则至少可以缓存两张，如果值设定的小于maxWidth * maxHeight * 2即设置最大值为maxWidth * maxHeight * 2，单位字节
	private int maxCacheSize = 6220800;

	// 关键字栈
	private ArrayList<String> keys = new ArrayList<String>();
	// 相关bitmap栈
	private ArrayList<Bitmap> cache = new ArrayList<Bitmap>();

	/**
	 * 构造函数
	 * 
	 * @param maxWidth
	 * @param maxHeight
	 * @param maxCacheSize
	 */
	public BitmapMemoryCache(int maxWidth, int maxHeight,
			int maxCacheSize) {
		maxBitmapHeight = maxHeight;
		maxBitmapWidth = maxWidth;

		// Example: maxWidth 100, maxHeight 200 and maxCacheSize 10000 give a floor of 100 × 200 ×
		// 2 = 40000, so the limit becomes 40000; the product is an int and can overflow for very
		// large sizes.
		if (maxCacheSize < maxWidth * maxHeight * 2) {
			this.maxCacheSize = maxWidth * maxHeight * 2;
		} else {
			this.maxCacheSize = maxCacheSize;
		}
	}

	/**
	 * 清空缓存，但是在缓存池中的bitmap并没有清空
	 */
	public void clearStack() {
		// Keys and bitmaps are cleared together so their indexes stay paired, and the byte count
		// returns to zero to match.
		keys.clear();
		cache.clear();
		currentCacheSize = 0;
	}

	/**
	 * 把bitmap放入缓存
	 * 
	 * @param key
	 * @param bitmap
	 */
	public boolean put(String key, Bitmap bitmap) {
		boolean result = false;

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// Counted at 2 bytes per pixel whatever the bitmap's real config, the same estimate every
		// eviction uses.
		int memorySize = bw * bh * 2;

		// Strictly less, so a bitmap exactly as large as the whole limit is refused and false is
		// returned without touching the cache. Keys are not checked for duplicates, so a second
		// put of the same key appends another entry.
		if (memorySize < maxCacheSize) {
			// Evicts from index 0, which is the least recently used because getBitmap moves hits
			// to the end. Example: with a limit of 40000 and 30000 used, a 100 × 100 bitmap needs
			// 20000, so entries are dropped from the front until at least 20000 is free.
			while (maxCacheSize - currentCacheSize < memorySize) {
				Bitmap tmpBitmap = cache.get(0);
				keys.remove(0);
				cache.remove(0);

				int bitmapSize = tmpBitmap.getWidth() * tmpBitmap.getHeight()
						* 2;
				currentCacheSize -= bitmapSize;
			}

			keys.add(key);
			cache.add(bitmap);
			currentCacheSize += memorySize;

			return true;
		}
		return result;
	}

	/**
	 * 判断是否存在指定关键字字的图片
	 * 
	 * @param key
	 * @return
	 */
	public boolean contains(String key) {
		// Only a lookup: unlike getBitmap it does not move the entry, so it does not delay its
		// eviction.
		return keys.contains(key);
	}

	/**
	 * 返回指定关键字图片
	 * 
	 * @param key
	 * @return
	 */
	public Bitmap getBitmap(String key) {
		Bitmap result;

		if (!keys.contains(key)) {
			result = null;
		} else {
			// With duplicate keys, indexOf finds the oldest one, and that is the one moved.
			int index = keys.indexOf(key);
			result = cache.get(index);
			// Removing and re-appending at the end marks the entry most recently used, so it is
			// evicted last; the byte count does not change.
			keys.remove(index);
			cache.remove(index);

			keys.add(key);
			cache.add(result);
		}

		return result;
	}

	/**
	 * 载入指定路径的图片到缓存并返回该图片
	 * 
	 * @param key
	 * @param path
	 */
	public Bitmap loadBitmap(String key, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565和RGB_8888这两种配置编码出来的图片差别在于,前者每个像素占用2个字节（1个字节对应8个位图位）（BGR保留5-6-5-5,A不保留）,后者每个像素占用4个字节（BGR保留8位,A保留8位）
		options.inDither = true;
		BitmapFactory.decodeFile(path, options);

		// 图片超出最大尺寸时计算采样率
		if (options.outWidth > maxBitmapWidth
				|| options.outHeight > maxBitmapHeight) {
			// Example: a 4000 × 3000 file against 1080 × 1920 gives ratios 3.70 and 1.56; the
			// larger rounds up to 4, and Utils.pow2(4) becomes inSampleSize.
			double sw = (float) options.outWidth / maxBitmapWidth;
			double sh = (float) options.outHeight / maxBitmapHeight;
			double s = sw > sh ? sw : sh;
			int ns = (int) Math.ceil(s);
			options.inSampleSize = Utils.pow2(ns);
			// A second bounds-only pass makes outWidth and outHeight report the sampled size,
			// which memorySize is based on.
			BitmapFactory.decodeFile(path, options);
		}

		int memorySize = options.outHeight * options.outWidth * 2;
		// Room is made before the pixel decode, so if that decode then fails the evicted entries
		// are already gone.
		while (maxCacheSize - currentCacheSize < memorySize) {
			Bitmap tmpBitmap = cache.get(0);
			if (tmpBitmap == null) {
				break;
			}
			keys.remove(0);
			cache.remove(0);

			int bitmapSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2;
			currentCacheSize -= bitmapSize;
		}

		options.inJustDecodeBounds = false;
		// inSampleSize is still set from the bounds pass, so the pixels decode at the sampled
		// size.
		Bitmap result = BitmapFactory.decodeFile(path, options);
		if (result == null) {
			return null;
		}

		keys.add(key);
		cache.add(result);
		currentCacheSize += memorySize;

		return result;
	}

	/**
	 * 
	 * @param key
	 * @param filePath
	 * @param shouldCompose
	 * @return
	 */
	public Bitmap loadBitmapFromFile(String key, String filePath,
			boolean shouldCompose) {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565和RGB_8888这两种配置编码出来的图片差别在于,前者每个像素占用2个字节（1个字节对应8个位图位）（BGR保留5-6-5-5,A不保留）,后者每个像素占用4个字节（BGR保留8位,A保留8位）
		options.inDither = true;

		// Without compose this repeats loadBitmap step for step. With compose, the target size
		// comes from Utils.pow2 of the full width and height, and the 4-argument overload does its
		// own sizing, eviction and caching.
		if (!shouldCompose) {
			BitmapFactory.decodeFile(filePath, options);

			// 图片超出最大尺寸时计算采样率
			if (options.outWidth > maxBitmapWidth
					|| options.outHeight > maxBitmapHeight) {
				options.inSampleSize = Utils.pow2((int) Math.ceil(Math.max(
						(float) options.outWidth / maxBitmapWidth,
						(float) options.outHeight / maxBitmapHeight)));
				BitmapFactory.decodeFile(filePath, options);
			}

			int memorySize = options.outHeight * options.outWidth * 2;

			while (maxCacheSize - currentCacheSize < memorySize) {
				Bitmap tmpBitmap = cache.get(0);
				if (tmpBitmap == null) {
					break;
				}
				keys.remove(0);
				cache.remove(0);

				int bitmapSize = tmpBitmap.getWidth() * tmpBitmap.getHeight()
						* 2;
				currentCacheSize -= bitmapSize;
			}

			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap == null) {
				return null;
			}

			keys.add(key);
			cache.add(bitmap);
			currentCacheSize += memorySize;
		} else {
			BitmapFactory.decodeFile(filePath, options);

			// 生成大小合适的Bitmap
			int neww = Utils.pow2(options.outWidth);
			int newh = Utils.pow2(options.outHeight);

			// The sizes passed on come from the unsampled bounds, since no inSampleSize is set in
			// this branch.
			bitmap = loadBitmapFromFile(key, filePath, neww, newh);
		}

		return bitmap;
	}

	public Bitmap loadBitmapFromResource(String key, int id, Resources r) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565和RGB_8888这两种配置编码出来的图片差别在于,前者每个像素占用2个字节（1个字节对应8个位图位）（BGR保留5-6-5-5,A不保留）,后者每个像素占用4个字节（BGR保留8位,A保留8位）
		options.inDither = true;
		// Applies the same bounds, sampling and eviction steps as loadBitmap to a resource id
		// instead of a file.
		BitmapFactory.decodeResource(r, id, options);

		int neww = Utils.pow2(options.outWidth);
		int newh = Utils.pow2(options.outHeight);

		// 图片超出最大尺寸时计算采样率
		if (options.outWidth > maxBitmapWidth
				|| options.outHeight > maxBitmapHeight) {
			double sw = (float) options.outWidth / maxBitmapWidth;
			double sh = (float) options.outHeight / maxBitmapHeight;
			double s = sw > sh ? sw : sh;
			int ns = (int) Math.ceil(s);
			options.inSampleSize = Utils.pow2(ns);

			BitmapFactory.decodeResource(r, id, options);
		}

		int memorySize = options.outHeight * options.outWidth * 2;

		while (maxCacheSize - currentCacheSize < memorySize) {
			Bitmap tmpBitmap = cache.get(0);
			if (tmpBitmap == null) {
				break;
			}
			keys.remove(0);
			cache.remove(0);

			int bitmapSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2;
			currentCacheSize -= bitmapSize;

			// Once the list is empty nothing remains to free, so the count is forced to zero to
			// match it.
			if (cache.size() == 0) {
				currentCacheSize = 0;
			}
		}

		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(r, id, options);

		keys.add(key);
		cache.add(bitmap);
		currentCacheSize += memorySize;

		return bitmap;
	}

	/**
	 * 从指定的图片中创建指定大小的图片
	 * 
	 * @param key
	 * @param path
	 * @return
	 */
	public Bitmap loadBitmapFromFile(String key, String path, int neww,
			int newh) {
		Bitmap result;

		// 如果新建图片大小超出最大缓存容量，则按比例进行压缩，直到满足要求
		while (neww * newh * 2 > maxCacheSize) {
			neww /= 2;
			newh /= 2;
		}

		LogUtility.LOGI(TAG, "test --------------1");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565和RGB_8888这两种配置编码出来的图片差别在于,前者每个像素占用2个字节（1个字节对应8个位图位）（BGR保留5-6-5-5,A不保留）,后者每个像素占用4个字节（BGR保留8位,A保留8位）
		BitmapFactory.decodeFile(path, options);

		// 宽高都与目标不同时计算采样率
		if (options.outWidth != neww && options.outHeight != newh) {
			// Example: 2000 × 1500 into 512 × 512 gives 3.91 and 2.93, and the larger rounds up to
			// 4 before Utils.pow2.
			double sw1 = (float) options.outWidth / neww;
			double sh1 = (float) options.outHeight / newh;
			double s = sw1 > sh1 ? sw1 : sh1;
			int ns = (int) Math.ceil(s);
			options.inSampleSize = Utils.pow2(ns);

			BitmapFactory.decodeFile(path, options);
		}

		// 缓存处理，如果容量符合要求则进行存储，否则从缓存栈末部开始向前级回收缓存空间
		int memorySize = neww * newh * 2;

		while (maxCacheSize - currentCacheSize < memorySize) {
			LogUtility.LOGI(TAG, "memorySizse is " + memorySize + "."
					+ "currentCacheSize is " + currentCacheSize);

			Bitmap tmpBitmap = cache.get(0);

			keys.remove(0);
			cache.remove(0);

			int bitmapSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2;
			currentCacheSize -= bitmapSize;
			if (cache.size() == 0) {
				currentCacheSize = 0;
			}
		}

		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		if (bitmap == null) {
			result = null;
		} else {
			// ARGB_4444 also uses 2 bytes per pixel, which matches the size estimate.
			result = Bitmap.createBitmap(neww, newh, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(result);
			Matrix m = new Matrix();

			// Separate x and y scales stretch the source to exactly neww × newh, so the aspect
			// ratio is not kept.
			float s1 = (float) neww / bitmap.getWidth();
			float s2 = (float) newh / bitmap.getHeight();
			m.postScale(s1, s2);

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setDither(true);
			canvas.drawBitmap(bitmap, m, p);

			// Only the redrawn bitmap is cached; the decoded source is not stored.
			keys.add(key);
			cache.add(result);
			currentCacheSize += memorySize;

			LogUtility.LOGI(TAG,
					"AFTER CREATE:the max cache size is " + maxCacheSize
							+ ", the current cache size is " + currentCacheSize);
		}

		return result;
	}

	/**
	 * 裁剪生成的位图可能是非正方形的，所以要进行缩放和裁剪
	 * 
	 * @param key
	 * @param path
	 * @param neww
	 * @param newh
	 * @return
	 */
	public Bitmap loadBitmapFromFile(String key, String path, int neww,
			int newh, boolean shouldCut) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565和RGB_8888这两种配置编码出来的图片差别在于,前者每个像素占用2个字节（1个字节对应8个位图位）（BGR保留5-6-5-5,A不保留）,后者每个像素占用4个字节（BGR保留8位,A保留8位）
		options.inDither = true;
		BitmapFactory.decodeFile(path, options);

		// 图片超出最大尺寸时计算采样率
		if (options.outWidth > maxBitmapWidth
				|| options.outHeight > maxBitmapHeight) {
			double sw = (float) options.outWidth / maxBitmapWidth;
			double sh = (float) options.outHeight / maxBitmapHeight;
			double s = sw > sh ? sw : sh;
			int ns = (int) Math.ceil(s);
			options.inSampleSize = Utils.pow2(ns);

			BitmapFactory.decodeFile(path, options);
		}

		// Eviction here makes room for the sampled source size, while the count below grows by
		// neww × newh × 2, the size of the bitmap actually stored.
		int memorySize = options.outHeight * options.outWidth * 2;

		while (maxCacheSize - currentCacheSize < memorySize) {
			Bitmap tmpBitmap = cache.get(0);
			if (tmpBitmap == null) {
				break;
			}
			keys.remove(0);
			cache.remove(0);

			int bitmapSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2;
			currentCacheSize -= bitmapSize;
		}

		options.inJustDecodeBounds = false;
		Bitmap f = BitmapFactory.decodeFile(path, options);
		if (f == null) {
			return null;
		}

		// 缩放后的目标图
		Bitmap tmp;

		tmp = Bitmap.createBitmap(neww, newh, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(tmp);
		Matrix m = new Matrix();

		// Centre crop: xw is the shorter side, and the longer side is shifted back by half its
		// excess. Example: an 800 × 600 source gives xw 600 and a shift of -100 on x, and a 300 ×
		// 300 target then scales both axes by 0.5.
		int xw = Math.min(f.getWidth(), f.getHeight());
		if (xw != f.getWidth()) {
			m.postTranslate(-(f.getWidth() - xw) / 2, 0);
		} else {
			m.postTranslate(0, -(f.getHeight() - xw) / 2);
		}

		float s1 = (float) neww / xw;
		float s2 = (float) newh / xw;
		// postScale after postTranslate scales the already shifted image, so the xw square lands
		// exactly on the target; with a non-square target the square is stretched.
		m.postScale(s1, s2);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		canvas.drawBitmap(f, m, p);

		keys.add(key);
		cache.add(tmp);
		currentCacheSize += neww * newh * 2;

		return tmp;
	}

	/**
	 * 返回圆形的bitmap
	 * 
	 * @param key
	 * @param path
	 * @param neww
	 * @return
	 */
	public Bitmap loadCircledBitmapFromFile(String key, String path, int neww) {
		Bitmap result;

		// 如果新建图片大小超出最大缓存容量，则不创建
		if ((neww + 2) * (neww + 2) * 2 > maxCacheSize) {
			LogUtility.LOGI(TAG, "the stack memory size is too low to create it");
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565和RGB_8888这两种配置编码出来的图片差别在于,前者每个像素占用2个字节（1个字节对应8个位图位）（BGR保留5-6-5-5,A不保留）,后者每个像素占用4个字节（BGR保留8位,A保留8位）
		BitmapFactory.decodeFile(path, options);

		// 宽高都与目标不同时计算采样率
		if (options.outWidth != neww && options.outHeight != neww) {
			double sw = (float) options.outWidth / neww;
			double sh = (float) options.outHeight / neww;
			double s = sw > sh ? sw : sh;
			int ns = (int) Math.ceil(s);
			options.inSampleSize = Utils.pow2(ns);

			BitmapFactory.decodeFile(path, options);
		}

		// 缓存处理，如果容量符合要求则进行存储，否则从缓存栈末部开始向前级回收缓存空间
		int memorySize = (neww + 2) * (neww + 2) * 2;

		// The space needed is (neww + 2)² × 2, which matches the bitmap created below.
		while (maxCacheSize - currentCacheSize < memorySize) {
			Bitmap tmpBitmap = cache.get(0);

			keys.remove(0);
			cache.remove(0);

			int bitmapSize = tmpBitmap.getWidth() * tmpBitmap.getHeight() * 2;
			currentCacheSize -= bitmapSize;
		}

		options.inJustDecodeBounds = false;
		Bitmap f = BitmapFactory.decodeFile(path, options);
		if (f == null) {
			return null;
		}

		// The canvas is 2 pixels wider and taller than neww; the circles below are centred at neww
		// / 2 inside it.
		result = Bitmap.createBitmap(neww + 2, neww + 2, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(result);

		// Clears the canvas to fully transparent so everything outside the circles stays
		// see-through.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Matrix m = new Matrix();

		// As in the 4-argument overload, separate scales stretch the source to neww × neww.
		float s1 = (float) neww / f.getWidth();
		float s2 = (float) neww / f.getHeight();

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setFilterBitmap(true);
		p.setColor(Color.WHITE);

		// 设置相关标志位
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));

		m.postScale(s1, s2);

		// 画出白色圆形底
		canvas.drawCircle(neww / 2, neww / 2, neww / 2, p);

		// 画出中部圆形
		Path path1 = new Path();
		// Example: neww 100 gives a white disc of radius 50 at (50, 50) and the image clipped to
		// radius 48, leaving a 2-pixel white ring. clipPath must come before drawBitmap to take
		// effect.
		path1.addCircle(neww / 2, neww / 2, neww / 2 - 2, Path.Direction.CCW);
		canvas.clipPath(path1);
		canvas.drawBitmap(f, m, p);

		keys.add(key);
		cache.add(result);
		currentCacheSize += memorySize;

		return result;
	}
}
