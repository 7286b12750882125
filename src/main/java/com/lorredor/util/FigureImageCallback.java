/*
 * Handles a downloaded image by caching it through BitmapManager and, once the view has a width,
 * setting the result of BitmapManager.getBitmap as the view's background.
 */
package com.lorredor.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class FigureImageCallback extends MyImageCallBack {
	
	public FigureImageCallback(ImageView iv, String key) {
		super(iv, key);
	}

	@Override
	public void imageLoaded(Bitmap bitmap) {
		LogUtility.LOGI(getClass().getName(), 
				"bitmap width is " + bitmap.getWidth() + ",bitmap height is " + bitmap.getHeight());
		
		// 首先保存图片
		mBitmapManager.saveDiskCache(key, bitmap);
		
		mBitmapManager.loadToMemoryCache(key, bitmap);
		
		// A view width of 0 means the view is not laid out yet, so the image is only cached.
		// Example: width 300 at SCREEN_DENSITY 2.0 gives newh 600.
		if (bitmap.getWidth() != 0 && bindedImg.getWidth() != 0) {
			int newh = (int)(bindedImg.getWidth() * BitmapManager.SCREEN_DENSITY);
			bindedImg.setBackgroundColor(Color.WHITE);
			bindedImg.setBackgroundDrawable(new BitmapDrawable(
					BitmapManager.getBitmap(bindedImg.getWidth(), newh, bitmap)));
		}
	}
}
