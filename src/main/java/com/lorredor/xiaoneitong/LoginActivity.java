/*
 * Collects a user name and password, checks that neither is empty, and passes them to the shared
 * user manager's login. The manager reports back through userCallback, which is registered in
 * init. On success the callback moves to the UI thread and closes the progress dialog. It then
 * opens MainActivity when the stored user status is 1, or BindUserActivity otherwise, and finishes
 * this screen. On failure it shows the error text; the register and forgot-password links just
 * start their screens.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.util.UserDataUtil;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText userNameEdt, passwordEdt;
	private UserManager mUserManager;
	private final String LOGIN_URL = "https://school-api.example/app/passport/login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		mApplication.addActivity(this);
	}

	@Override
	protected void init() {
		mUserManager = UserManager.getInstance(this);
		// Must be registered before any login call, so the result reaches this screen's
		// userCallback.
		mUserManager.setCallback(userCallback);
		Button registerBtn = (Button) findViewById(R.id.register_btn);
		Button loginBtn = (Button) findViewById(R.id.login_btn);
		TextView forgetPwTxt = (TextView) findViewById(R.id.forget_pw_txt);
		userNameEdt = (EditText) findViewById(R.id.username_edt);
		passwordEdt = (EditText) findViewById(R.id.password_edt);
		registerBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		forgetPwTxt.setOnClickListener(this);
		// Only the constructor's effects matter; the instance is not kept.
		new UserDataUtil(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.login_btn:
			if (validateData()) {
				// Shown here and dismissed in both onLoginSuccess and onFailed, so either outcome
				// closes it.
				showProgress();
				String userName = userNameEdt.getText().toString();
				String password = passwordEdt.getText().toString();
				mUserManager.login(userName, password, LOGIN_URL);
			}
			break;
		case R.id.forget_pw_txt:
			Intent pwIntent = new Intent();
			pwIntent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
			startActivity(pwIntent);
			break;

		default:
			break;
		}

	}

	private boolean validateData() {
		boolean isPassed = false;
		String username = userNameEdt.getText().toString();
		String pw = passwordEdt.getText().toString();
		// An empty field shows its own toast and stops the check. The user name is checked first,
		// so with both fields empty only the user name error appears.
		if (username == null || username.equals("")) {
			Toast.makeText(LoginActivity.this, R.string.username_error, Toast.LENGTH_SHORT).show();
			return isPassed;
		}
		if (pw == null || pw.equals("")) {
			Toast.makeText(LoginActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
			return isPassed;
		}
		isPassed = true;
		return isPassed;
	}

	public UserManager.Callback userCallback = new UserManager.Callback() {

		@Override
		public void onRegisterSuccess() {
		}

		@Override
		public void onLoginSuccess() {
			// View and activity work from the manager's callback is posted to the UI thread.
			LoginActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					Intent intent = new Intent();
					UserInfo userInfo = mUserManager.getUserInfo();
					// Any status other than 1 sends the user to the binding screen instead of the
					// main screen.
					if (userInfo.status != 1) {
						intent.setClass(LoginActivity.this, BindUserActivity.class);
					} else {
						intent.setClass(LoginActivity.this, MainActivity.class);
					}
					startActivity(intent);
					// Finishing removes the login screen from the back stack, so Back from the
					// next screen does not return here.
					finish();
				}
			});			
		}

		@Override
		public void onFailed(final String error) {	
			LoginActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
				}
				
			});		
		}

		@Override
		public void onChangePWSuccess() {
		}
	};

}
