/*
 * An ImageView subclass that only supplies the layout-inflation constructor and adds no behaviour.
 */
package com.lorredor.widget.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 全屏显示图片的ImageView
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
