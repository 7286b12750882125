/*
 * Turns a tap on a ViewPager page into a page click: a touch that stays within the system touch
 * slop from down to up counts as a click, and the listener gets the current page index. Touches
 * are still passed to the ViewPager first, so swiping keeps working.
 */
package com.lorredor.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 可以响应页面点击的ViewPager：按下后没有拖动就抬起，视为点击当前页
 */
public class MyViewPager extends ViewPager {

	public interface OnChildClickListener {
		public void onChildClick(int position);
	}

	private OnChildClickListener mChildClickListener;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	// 本次触摸是否是点击（没有拖动）
	private boolean mIsClick;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnChildClickListener(OnChildClickListener listener) {
		mChildClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// Every new gesture starts as a click until it moves too far.
			mIsClick = true;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Movement beyond the slop on either axis, at any move or at the final up, cancels the
			// click for the rest of the gesture.
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop
					|| Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mIsClick = false;
			}
			break;
		}
		// The pager sees the event before the click check, so a tap still goes through its normal
		// handling.
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mIsClick) {
			// Reports the page showing at release and consumes the up event; a listener must be
			// set before the first tap.
			mChildClickListener.onChildClick(getCurrentItem());
			return true;
		}
		return handled;
	}
}
