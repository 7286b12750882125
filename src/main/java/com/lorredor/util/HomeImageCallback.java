/*
 * Receives an image loaded by GalHttpRequest, stores it in BitmapManager's disk and memory caches
 * under key, then shows it in the bound ImageView.
 */
package com.lorredor.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galhttprequest.GalHttpRequest;

public class HomeImageCallback implements GalHttpRequest.GalHttpLoadImageCallBack {
	protected ImageView bindedImg;
	protected String key;
	protected BitmapManager mBitmapManager;
	
	public HomeImageCallback(ImageView iv, String key) {
		bindedImg = iv;
		this.key = key;
		mBitmapManager = BitmapManager.getInstance();
	}
	
	@Override
	public void imageLoaded(Bitmap bitmap) {
		LogUtility.LOGI(getClass().getName(), 
				"bitmap width is " + bitmap.getWidth() + ",bitmap height is " + bitmap.getHeight());
		
		// 首先保存图片
		mBitmapManager.saveDiskCache(key, bitmap);
		
		mBitmapManager.loadToMemoryCache(key, bitmap);
		
		// Set as the image content, unlike the circle and figure callbacks, which set it as a
		// background.
		bindedImg.setImageBitmap(bitmap);
	}
}
