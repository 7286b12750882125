/*
 * Changes the account password. onClick runs validateData on the three fields and sends the
 * trimmed old and new passwords with the session token only if it passes. A flag of 0 closes the
 * main activity through SysApplication, opens LoginActivity and finishes this screen, so the user
 * must sign in again. Any other flag shows the server's msg. A network failure only dismisses the
 * progress dialog.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePWActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText oldPwEdt, newPwEdt, confirmPwEdt;
	
	
	private static final String CHANGE_PW_URL = "https://api.example/campus/passport/editPassword";//修改密码的URL
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pw);
		init();
	}

	@Override
	protected void init() {
		initBack();
		oldPwEdt = (EditText) findViewById(R.id.old_pw_edt);
		newPwEdt = (EditText) findViewById(R.id.new_pw_edt);
		confirmPwEdt = (EditText) findViewById(R.id.confirm_pw_edt);
		TextView confirmBtn = (TextView) findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(validateData()) {
			// Values are trimmed only for sending, while validation runs on the untrimmed text, so
			// a new password with surrounding spaces already fails the pattern check.
			String oldPw = oldPwEdt.getText().toString().trim();
			String newPw = newPwEdt.getText().toString().trim();
			changePW(oldPw, newPw);
		}
	}
	
	/**
	 * 修改密码
	 * @param oldPw
	 * @param newPw
	 */
	private void changePW(String oldPw, String newPw) {
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, CHANGE_PW_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("oldpw", oldPw);
		request.setPostValueForKey("newpw", newPw);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if(retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else {//修改成功呢，则退出登录，并跳转到登录界面
						mApplication.closeMainActivity();//当密码修改成功后，先关闭主窗体，然后再打开登录窗体
						Intent intent = new Intent();
						intent.setClass(ChangePWActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} 
				} catch (JSONException e) {
					// A reply without a flag or msg field lands here and is only logged, which
					// leaves the screen open with no message.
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
	 * 输入检测
	 * @return
	 */
	private boolean validateData() {
		// Checks run in order and show only the first failure.
		boolean isValid = false;
		String oldPw = oldPwEdt.getText().toString();
		String newPw = newPwEdt.getText().toString();
		String confirmPw = confirmPwEdt.getText().toString();
		// The new password must be 3 to 20 ASCII letters or digits and nothing else. For example,
		// "abc1" passes, while "ab" and "abc!" fail, and an empty field also fails here with the
		// pw_is_empty message.
		String pwRegex = "[\\da-zA-Z]{3,20}";
		Pattern pat = Pattern.compile(pwRegex);
		Matcher mat = pat.matcher(newPw);
		if(!mat.matches()){
			Toast.makeText(this, R.string.pw_is_empty, Toast.LENGTH_LONG).show();
		}
		else if(TextUtils.isEmpty(oldPw)) {
			Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
		} else if(TextUtils.isEmpty(newPw)) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
		} else if(TextUtils.isEmpty(confirmPw)) {
			Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show();
		} else if(!newPw.equals(confirmPw)) {
			// equals compares the exact text, so a trailing space in the confirm field alone
			// counts as a mismatch.
			Toast.makeText(this, "密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}
		return isValid;
	}
	
}
