/*
 * Caches a loaded bitmap like MyImageCallBack, but shows it as the view's image content over a
 * white background.
 */
package com.lorredor.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

public class ScaledImageCallback extends MyImageCallBack{
	public ScaledImageCallback(ImageView img,String k){
		super(img,k);
	}
	@Override
	public void imageLoaded(Bitmap bitmap) {
		LogUtility.LOGI(getClass().getName(),"bitmap width is "+bitmap.getWidth()+",bitmap height is "+bitmap.getHeight());
		mBitmapManager.saveDiskCache(key,bitmap);
		mBitmapManager.loadToMemoryCache(key, bitmap);
		
		// Caching has already happened, so a zero-width bitmap or a view not yet laid out only
		// skips the display step.
		if((bitmap.getWidth()==0)||(bindedImg.getWidth()==0)) return;
		bindedImg.setBackgroundColor(Color.WHITE);
		bindedImg.setImageBitmap(bitmap);
		
	}
}
