/*
 * Form for creating a circle. The create button first runs validateData, which requires a
 * non-empty name and brief. submit then posts them with the user's token and an access flag. A
 * zero flag in the reply shows a success toast, sets RESULT_OK and finishes, so the caller can
 * react to the new circle. Any other flag shows the server's msg, and a bad reply or network
 * failure shows a generic failure toast; in those cases the form stays open.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCircleActivity extends BaseActivity implements View.OnClickListener {
	private static final String SUBMIT_URL = "https://campus.example/app/group/create";
	
	private EditText nameEdt;
	private EditText briefEdt;
	private CheckBox permissionBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_circle);
		init();
	}
	
	protected void init() {
		initBack();
		nameEdt = (EditText) findViewById(R.id.name_edt);
		briefEdt = (EditText) findViewById(R.id.brief_edt);
		permissionBtn = (CheckBox) findViewById(R.id.permission_btn);
		TextView createBtn = (TextView) findViewById(R.id.create_btn);
		createBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_btn:
			if (validateData() == true) {
				submit();
			}
			break;

		default:
			break;
		}
	}
	
	private boolean validateData() {
		// Checks the untrimmed text while submit trims it. Whitespace-only input therefore passes
		// here and is sent as an empty string.
		if (TextUtils.isEmpty(nameEdt.getText()) == true) {
			Toast.makeText(this, R.string.name_is_null, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(briefEdt.getText()) == true) {
			Toast.makeText(this, R.string.brief_is_null, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private void submit() {
		// Trims surrounding spaces before sending, so " Chess " is posted as "Chess".
		String name = nameEdt.getText().toString().trim();
		String brief = briefEdt.getText().toString().trim();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, SUBMIT_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("name", name);
		request.setPostValueForKey("brief", brief);
		// access is "1" when the permission box is checked and "0" otherwise.
		if (permissionBtn.isChecked() == true) {
			request.setPostValueForKey("access", "1");
		}
		else {
			request.setPostValueForKey("access", "0");
		}
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					// Dismissed before parsing so the indicator also closes on a malformed reply.
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.create_group_success, Toast.LENGTH_SHORT).show();
						// RESULT_OK is set only on a zero flag, so the caller sees a cancelled
						// result whenever the user backs out.
						setResult(RESULT_OK);
						finish();
					}
				} catch (JSONException e) {
					// A malformed reply shows the same generic failure toast as a network failure.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
