/*
 * Receives a downloaded image, caches it on disk and in memory under key through the inherited
 * BitmapManager, then sets BitmapManager.toCircle of it as the view's background.
 */
package com.lorredor.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class CircleImageCallback extends MyImageCallBack {

	public CircleImageCallback(ImageView imageView, String key) {
		super(imageView, key);
	}

	@Override
	public void imageLoaded(Bitmap bitmap) {
		LogUtility.LOGI(getClass().getName(), "bitmap width is "
				+ bitmap.getWidth() + ",bitmap height is " + bitmap.getHeight());

		// 首先保存图片
		mBitmapManager.saveDiskCache(key, bitmap);

		// The uncut bitmap is what gets cached; only the displayed copy is made circular.
		mBitmapManager.loadToMemoryCache(key, bitmap);

		bindedImg.setBackgroundDrawable(new BitmapDrawable(BitmapManager
				.toCircle(bitmap)));
	}
}
