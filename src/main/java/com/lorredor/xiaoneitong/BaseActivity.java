/*
 * Shared base for the app's screens. onCreate registers each activity with the SysApplication
 * singleton and fetches the UserManager, which subclasses use for the session token. Subclasses
 * call setContentView before init, because init and initBack look up views by id in that layout.
 * The optional title bar sends clicks on its left and right images through one listener to the
 * Callback objects set by setLeftImage and setRightImage. A single lazily created LoadingDialog
 * backs showProgress and dismissProgress.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorredor.ui.LoadingDialog;
import com.lorredor.util.UserManager;

/**
 * All activity should extends this Activity
 * 所有的Activity都应该继承该Activity
 */
public class BaseActivity extends Activity {
	protected UserManager mUserManager;
	protected SysApplication mApplication;
	private TextView titleTxt;
	private ImageView leftImg, rightImg;
	
	private LoadingDialog loadingProgress;
	private Callback leftCallback, rightCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = SysApplication.getInstance();
		mApplication.addActivity(this);//将该Activity添加到系统中
		mUserManager = UserManager.getInstance(this);
	}
	
	/**
	 * Needs a layout with title_txt, left_img and right_img, since setLeftImage touches leftImg
	 * right after initTitleBar has looked it up.
	 */
	protected void init(){
		initTitleBar();
		setLeftImage(R.drawable.ic_nav_back, null);
	}
	
	/**
	 * Needs a view with id image_back in the current layout, because the listener is set on
	 * whatever findViewById returns.
	 */
	protected void initBack() {//后退的监听事件
		ImageView imgBack = (ImageView) findViewById(R.id.image_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	//初始化导航按钮，和响应的按钮事件
	protected void initTitleBar(){
		titleTxt = (TextView)findViewById(R.id.title_txt);//中间的textview 标题
		leftImg = (ImageView)findViewById(R.id.left_img);//左边的图片按钮
		rightImg = (ImageView)findViewById(R.id.right_img);//右边的图片按钮
		leftImg.setOnClickListener(clickListener);
		rightImg.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_img://默认情况下，点击左上角的按钮，就会退出当前Activity界面
				// A null left callback means plain back navigation, so the setLeftImage(id, null)
				// call in init keeps the close behaviour.
				if (leftCallback == null) {
					finish();
				}else{
					leftCallback.onClick();
				}
				break;
				
			case R.id.right_img:
				if (rightCallback != null) {
					rightCallback.onClick();
				}
				break;
			}
		}
	};
	
	protected interface Callback { //回调函数
		void onClick();
	}
	
	
	public void showProgress(){
		// The dialog is created on first use and then reused, so every later showProgress call
		// acts on the same LoadingDialog.
		if(loadingProgress == null){
			loadingProgress = new LoadingDialog(this);
		}
		loadingProgress.showProgress();
	}
	
	public void dismissProgress(){
		// Does nothing when showProgress has never run, so failure callbacks can call it
		// unconditionally.
		if(loadingProgress != null){
			loadingProgress.hideProgress();
		}
	}
	
	protected void setTitleText(String title){
		// titleTxt is only assigned in initTitleBar, so this depends on that having run first.
		titleTxt.setText(title);
	}
	
	/**
	 * 设置左边的导航按钮
	 * @param n:        button的背景ID  如ic_nav_back
	 * @param callback  左边导航点击的时候回调
	 */
	protected void setLeftImage(int n, Callback callback){
		// A zero or negative id keeps the current background and only swaps the callback, as in
		// setLeftImage(0, cb).
		if(n > 0){
			leftImg.setBackgroundResource(n);
		}
		leftCallback = callback;
	}
	
	protected void setRightImage(int n, Callback callback){
		rightImg.setBackgroundResource(n);
		rightCallback = callback;
	}
	
	protected void hideLeftImage(){
		// The null check covers screens that never called initTitleBar.
		if( leftImg != null ){
			leftImg.setVisibility(View.GONE);
		}
	}
	
	protected void hideRightImage(){
		if (rightImg != null) {
			rightImg.setVisibility(View.GONE);
		}
	}
}
