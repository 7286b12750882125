/*
 * Binds a phone number to the logged-in account in two steps. The get-code button validates the
 * phone, asks UserManager to send an SMS code and starts a 60-second countdown. The commit button
 * validates the phone and the code and posts both with the session token. The countdown thread and
 * the click handler share currentTimeForSms, where 0 means a new code may be requested. On a flag
 * of 0 the user goes to MainActivity and this screen closes; otherwise the server's msg is shown.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.util.UserManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BindUserActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText mTextForCode;//验证码输入的框
	private EditText mTextForPhone;//手机号码输入的框
	private Button mBtnGetCode;//获取验证码的按钮
	private Button mBtnCommit;//绑定手机的按钮
	protected SysApplication mApplication;
	private String smsSent;//验证码的提示
	private UserManager mUserManager;
	/**
	 * Seconds left before another code may be requested: 0 means idle, startCountTime sets it to
	 * 60, and its thread counts it down.
	 */
	private int currentTimeForSms = 0;

	private static final String BIND_PHONE_URL = "https://api.example/campus/passport/saveTel";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_user);
		init();
	}

	@Override
	protected void init() {
		mTextForCode = (EditText) findViewById(R.id.for_code);
		mTextForPhone = (EditText) findViewById(R.id.for_phone);
		mBtnGetCode = (Button) findViewById(R.id.for_code_huoqu);
		mBtnCommit = (Button) findViewById(R.id.for_ok);
		mBtnGetCode.setOnClickListener(this);
		mBtnCommit.setOnClickListener(this);
		mUserManager = UserManager.getInstance(this);
		smsSent = getString(R.string.sms_sent);
		initBack();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.for_code_huoqu:
			// Clicks during the countdown are ignored, so no second SMS request is made until the
			// counter is back at 0.
			if(currentTimeForSms == 0 && validatePhone()){
				String url = "https://api.example/campus/passport/sendsms";
				mUserManager.getVerifyCode(mTextForPhone.getText().toString().trim(), url);
				startCountTime();
			}
			break;
			
		case R.id.for_ok:
			if(validateData()){
				bindUser();
			}
			break;
			
		default:
			break;
		}
	}
	private void bindUser(){
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, BIND_PHONE_URL);
		String phone = mTextForPhone.getText().toString().trim();
		String checkCode = mTextForCode.getText().toString().trim();
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("tel", phone);
		request.setPostValueForKey("code", checkCode);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if(retCode == 0) {
						Toast.makeText(BindUserActivity.this, "绑定手机成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(BindUserActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						// On rejection the server's msg text is shown. A reply missing msg or flag
						// throws JSONException and is only logged.
						Toast.makeText(BindUserActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
			}
		});
	}
	/**
	 * Checks run in order and report only the first problem: an empty phone, then a phone that
	 * doesn't match the pattern, then an empty code.
	 */
	private boolean validateData() {
		boolean isValid = false;
		String phone = mTextForPhone.getText().toString();
		String checkCode = mTextForCode.getText().toString();
		if(phone == null || phone.equals("")) {
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT).show();
		} else {
			// 匹配电话号码的正则表达式
			String phoneRegex = "^[1][3578]\\d{9}$";
			// The pattern accepts exactly 11 digits starting with 1 and then 3, 5, 7 or 8. For
			// example, 13812345678 passes, while 12812345678 and 1381234567 fail.
			Pattern pattern = Pattern.compile(phoneRegex);
			Matcher matcher = pattern.matcher(phone);
			if(!matcher.matches()) {
				Toast.makeText(this, R.string.phone_isphone, Toast.LENGTH_LONG).show();
			}else if(checkCode == null || checkCode.equals("")) {
				Toast.makeText(this, R.string.verifycode_error, Toast.LENGTH_SHORT).show();
			} else {
				isValid = true;
			}
			
		}
		return isValid;
	}
	/**
	 * Runs the same phone checks as validateData without the code check, and is used before an SMS
	 * request.
	 */
	private boolean validatePhone() {
		boolean isValid = false;
		String phone = mTextForPhone.getText().toString();
		if(phone == null || phone.equals("")) {
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT).show();
		} else {
			String phoneRegex = "^[1][3578]\\d{9}$";
			Pattern pattern = Pattern.compile(phoneRegex);
			Matcher matcher = pattern.matcher(phone);
			if(!matcher.matches()) {
				Toast.makeText(this, R.string.phone_isphone, Toast.LENGTH_LONG).show();
			} else {
				isValid = true;
			}
		}
		return isValid;
	}
	private void startCountTime() {//60秒限制
		currentTimeForSms = 60;
		// The countdown runs on a background thread so the one-second sleeps do not block the UI,
		// and every view change is posted back with runOnUiThread.
		Thread thread = new Thread(){

			@Override
			public void run() {
				while(currentTimeForSms != 0){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// smsSent is a format string from resources that takes the remaining
							// seconds, showing 60 on the first tick and 59 on the next.
							String timerStr = String.format(smsSent, currentTimeForSms);
							mBtnGetCode.setText(timerStr);
							mBtnGetCode.setBackgroundResource(R.drawable.gray_round_rect);
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Because the decrement comes after the sleep, the loop runs 60 ticks, about
					// one minute, before the reset below.
					currentTimeForSms-- ;
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Restores the button label and background once the counter reaches 0,
						// which is when clicks are accepted again.
						mBtnGetCode.setText(R.string.get_code);
						mBtnGetCode.setBackgroundResource(R.drawable.theme_rect);
					}
					
				});
			}
			
		};
		thread.start();
	}

}
