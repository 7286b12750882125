/*
 * Registers a new account from a phone number, an SMS code, a username and a password. The
 * get-code button asks the server for a code and starts a 90-second countdown that blocks new
 * requests; SmsWatcher watches the SMS store and a main-thread handler fills in the code it finds.
 * The next button validates the form and calls UserManager.register, whose outcome arrives through
 * userCallback and is posted to the UI thread. On success MainActivity opens and every activity
 * tracked by mApplication is closed, this one included.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorredor.util.Config;
import com.lorredor.util.SmsWatcher;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private Button getCodeBtn;
	private EditText phoneEdt;
	private EditText usernameEdt;
	private EditText passwordEdt;
	private EditText checkCodeEdt;
	private UserManager mUserManager;
	/**
	 * Seconds left before a new code may be requested; 0 means no countdown is running.
	 */
	private int currentTimeForSms = 0;
	private SmsWatcher smsWatcher;
	private String smsSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		registerSmsWatcher();
		init();
		// Being tracked lets closeAll finish this screen after a successful registration.
		mApplication.addActivity(this);
	}

	/** 注册信息变化监听器 */
	private void registerSmsWatcher() {
		// The handler is created on the main thread, so setting the code field in handleMessage
		// runs there.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SmsWatcher.MSG_SMS_GET:
					checkCodeEdt.setText((String) msg.obj);
					break;

				default:
					break;
				}
			}
		};
		smsWatcher = new SmsWatcher(handler, this);
		// Passing true makes changes anywhere under the SMS URI notify the watcher.
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsWatcher);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops SMS changes from reaching a destroyed activity.
		getContentResolver().unregisterContentObserver(smsWatcher);
	}

	@Override
	protected void init() {
		super.init();
		mUserManager = UserManager.getInstance(this);
		mUserManager.setCallback(userCallback);
		setTitleText(getString(R.string.register_title));
		hideRightImage();
		phoneEdt = (EditText) findViewById(R.id.phone_edt);
		checkCodeEdt = (EditText) findViewById(R.id.check_code_edt);
		usernameEdt = (EditText) findViewById(R.id.username_edt);
		passwordEdt = (EditText) findViewById(R.id.set_pw_edt);
		getCodeBtn = (Button) findViewById(R.id.get_code_btn);
		smsSent = getString(R.string.sms_sent);
		getCodeBtn.setOnClickListener(this);
		Button nextBtn = (Button) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_code_btn:
			// The countdown check blocks a second request until currentTimeForSms returns to 0.
			if (currentTimeForSms == 0 && validatePhone()) {
				mUserManager.getVerifyCode(phoneEdt.getText().toString().trim(),
						"https://campus-api.example/school/passport/sendsms");
				startCountTime();
			}
			break;
		case R.id.next_btn:
			if (validateData()) {
				// The progress is dismissed in userCallback on success or failure.
				showProgress();
				register();
			}
			break;
		}
	}

	private void register() {
		String phone = phoneEdt.getText().toString().trim();
		String userName = usernameEdt.getText().toString().trim();
		String pw = passwordEdt.getText().toString().trim();
		String checkCode = checkCodeEdt.getText().toString().trim();

		UserInfo userInfo = new UserInfo();
		userInfo.password = pw;
		userInfo.userName = userName;
		userInfo.phone = phone;
		userInfo.verifyCode = checkCode;
		mUserManager.register(userInfo, Config.REGISTER_URL);
	}

	private boolean validatePhone() {
		boolean result = false;
		String phone = phoneEdt.getText().toString();
		if (phone == null || phone.trim().equals("")) {
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Checks phone, code, username and password in that order; the first empty or whitespace-only
	 * field shows its toast.
	 */
	private boolean validateData() {
		boolean result = false;
		String username = usernameEdt.getText().toString();
		String phone = phoneEdt.getText().toString();
		String checkCode = checkCodeEdt.getText().toString();
		String pw = passwordEdt.getText().toString();

		if (phone == null || phone.trim().equals("")) {
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT)
					.show();
		} else if (checkCode == null || checkCode.trim().equals("")) {
			Toast.makeText(this, R.string.verifycode_error, Toast.LENGTH_SHORT)
					.show();
		} else if (username == null || username.trim().equals("")) {
			Toast.makeText(this, R.string.username_error, Toast.LENGTH_SHORT)
					.show();
		} else if (pw == null || pw.trim().equals("")) {
			Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	/** 启动倒计时线程 */
	private void startCountTime() {
		// Counts down from 90: the button shows smsSent with 90, then 89 a second later, and after
		// 90 passes it reads get_code again and requests are allowed.
		currentTimeForSms = 90;
		Thread thread = new Thread() {
			@Override
			public void run() {
				while (currentTimeForSms != 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// smsSent is formatted with one integer, the seconds left.
							String timerStr = String.format(smsSent,
									currentTimeForSms);
							getCodeBtn.setText(timerStr);
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					--currentTimeForSms;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getCodeBtn.setText(R.string.get_code);
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Each handler posts its view work with runOnUiThread; the login and password-change handlers
	 * do nothing on this screen.
	 */
	private UserManager.Callback userCallback = new UserManager.Callback() {
		@Override
		public void onRegisterSuccess() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					Intent intent = new Intent();
					intent.setClass(RegisterActivity.this, MainActivity.class);
					startActivity(intent);
					// MainActivity is started before closeAll finishes the tracked activities.
					mApplication.closeAll();
				}
			});
		}

		@Override
		public void onLoginSuccess() {
		}

		@Override
		public void onFailed(final String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(RegisterActivity.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onChangePWSuccess() {
		}
	};
}
