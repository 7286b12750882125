/*
 * Lets the user edit their profile brief. init fills the edit box from the cached UserInfo, and
 * the save button trims the text and posts it with the session token. Only a flag of 0 in the JSON
 * reply copies the new brief into the cached UserInfo and closes the screen. The progress dialog
 * from BaseActivity is shown before the request and dismissed in both callbacks.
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

public class ActivityBrief extends BaseActivity implements View.OnClickListener{
	
	private EditText briefEdt;
	
	private static final String CHANGE_BRIEF_URL = "https://api.example/campus/passport/editBrief";//修改简介的url

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_brief);
		init();
	}

	@Override
	protected void init() {
		initBack();
		TextView saveBtn = (TextView) findViewById(R.id.save_btn);
		briefEdt = (EditText) findViewById(R.id.brief_edt);
		// The box is prefilled from the in-memory user record, and that record changes only after
		// the server accepts a save.
		UserInfo userInfo = mUserManager.getUserInfo();
		briefEdt.setText(userInfo.brief);
		saveBtn.setOnClickListener(this);
	}

	private void saveBrief(final String brief) {
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, CHANGE_BRIEF_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("brief", brief);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					// Any other flag falls through with no message: the progress dialog is already
					// gone and the screen stays open.
					if(retCode == 0) {
						// Updating the cached record only here means a rejected or failed edit
						// never changes the local brief.
						mUserManager.getUserInfo().brief = brief;
						Toast.makeText(ActivityBrief.this, "更改用户简介成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityBrief.this, R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.save_btn:
			String brief = briefEdt.getText().toString();
			// Whitespace-only input counts as empty. For example, "   " trims to "" and shows the
			// prompt instead of sending.
			if(brief == null || brief.trim().equals("")) {
				Toast.makeText(this, "请输入简介", Toast.LENGTH_SHORT).show();
				break;
			}
			saveBrief(brief.trim());
			break;
		}
	}

}
