/*
 * Sends the user's feedback text to the server. A click routed to onClick trims the input and
 * rejects blank text, then postFeedback posts it with the session token. The flag in the JSON
 * reply decides the outcome: 0 shows a success toast and closes the screen. A non-zero flag,
 * unparseable JSON or a network failure all show the same failure toast and leave the screen open,
 * so the text can be resent.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends BaseActivity implements View.OnClickListener{
	
	private String FEEDBACK_URL = "https://api.example/campus/passport/opinion";
	private EditText adviceEdt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		init();
	}

	@Override
	protected void init() {
		initBack();
		TextView submitBtn = (TextView) findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		adviceEdt = (EditText) findViewById(R.id.advice_edt);
	}

	@Override
	public void onClick(View v) {
		// There is no view-id check here because submitBtn is the only view registered with this
		// listener, so every call is a submit.
		String advice = adviceEdt.getText().toString();
		if(advice == null || advice.trim().length() == 0) {
			Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			return;
		}
		postFeedback(advice.trim());
	}

	private void postFeedback(String advice) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, FEEDBACK_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("content", advice);
		// Progress is shown once the request is built and before it starts, and every callback
		// path dismisses it.
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("flag");
					if(code != 0) {
						Toast.makeText(getApplicationContext(), "上传反馈失败", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(getApplicationContext(), "上传反馈成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "上传反馈失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "上传反馈失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
