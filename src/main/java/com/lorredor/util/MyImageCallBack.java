/*
 * Takes a bitmap loaded by GalHttpRequest, stores it under key in both the disk and memory caches
 * of the shared BitmapManager, then shows it on the bound view.
 */
package com.lorredor.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galhttprequest.GalHttpRequest;

public class MyImageCallBack implements GalHttpRequest.GalHttpLoadImageCallBack {
	protected ImageView bindedImg;
	protected String key;
	protected BitmapManager mBitmapManager;
	public MyImageCallBack(ImageView img,String k)
	{
		bindedImg=img;
		key=k;
		mBitmapManager=BitmapManager.getInstance();
	}
	@Override
	public void imageLoaded(Bitmap bitmap) {
		
		LogUtility.LOGI(getClass().getName(),"bitmap width is "+bitmap.getWidth()+",bitmap height is "+bitmap.getHeight());
		mBitmapManager.saveDiskCache(key,bitmap);
		mBitmapManager.loadToMemoryCache(key, bitmap);
		// The bitmap fills the view as its background rather than being set as its image content.
		bindedImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}
	

}
