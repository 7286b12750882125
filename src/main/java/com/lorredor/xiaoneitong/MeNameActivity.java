/*
 * Lets the user change their nickname. init fills the edit field from the current user info, the
 * save button checks and trims the text, and saveUserName posts it with the session token. Only a
 * zero flag in the JSON reply updates the in-memory nickname and closes the screen; any other flag
 * shows the server's msg and keeps the screen open.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.util.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MeNameActivity extends BaseActivity implements View.OnClickListener {
	private static final String SAVE_USER_NAME_URL = "https://api.service.example/app/passport/edit";
	
	private EditText meNameEdt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_name);
		init();
	}
	
	@Override
	protected void init() {
		initBack();
		UserInfo userInfo = mUserManager.getUserInfo();
		meNameEdt = (EditText)findViewById(R.id.me_name_edt);
		// The field starts with the stored nickname, so saving without edits still sends a request
		// with the same name.
		meNameEdt.setText(userInfo.nickName);
		
		TextView saveBtn = (TextView)findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(this);
	}
	
	private void saveUserName(final String userName) {
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, SAVE_USER_NAME_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("name", userName);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
						// The local user info changes only after the server confirms with flag 0,
						// so the cached nickname never differs from what the server accepted.
						mUserManager.getUserInfo().nickName = userName;
						Toast.makeText(MeNameActivity.this, "更改用户名成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(MeNameActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that isn't JSON or lacks flag leaves the nickname untouched and
					// shows the parse error toast.
					Toast.makeText(MeNameActivity.this, R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				// On network failure the progress is hidden and the typed text stays in place for
				// another try.
				dismissProgress();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_btn:
			String userName = meNameEdt.getText().toString();
			// Whitespace-only input such as "   " trims to "" and is rejected. Otherwise the
			// trimmed value is sent, so " Tom " becomes "Tom".
			if (userName == null || userName.trim().equals("")) {
				Toast.makeText(MeNameActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
			}
			else {
				saveUserName(userName.trim());
			}
			break;

		default:
			break;
		}
	}
	
	
}
