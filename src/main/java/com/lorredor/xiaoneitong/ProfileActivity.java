/*
 * Shows another user's profile: the user id comes from the USER_ID_KEY extra, and getData loads
 * their name and avatar from the server, then fetches the avatar image in a second request. The
 * send-message button opens ChatActivity with the loaded nickname and the id, and it is hidden
 * when the profile is the logged-in user's own.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.util.CircleImageCallback;
import com.lorredor.util.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
	/**
	 * Callers put the id of the user to show under this key; init reads it.
	 */
	public static final String USER_ID_KEY = "user_id";
	private TextView nickNameTxt;
	private TextView collegeTxt;
	private ImageView figureImg;
	private String userId = "";
	/**
	 * Stays empty until the profile loads, so a message sent before then carries an empty
	 * nickname.
	 */
	private String nickName = "";
	private static final String USER_DATA_URL = "https://campus-api.example/school/passport/get";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		init();
	}

	@Override
	protected void init() {
		initBack();
		nickNameTxt = (TextView) findViewById(R.id.name_txt);
		collegeTxt = (TextView) findViewById(R.id.college_txt);
		figureImg = (ImageView) findViewById(R.id.figure_img);
		TextView sendMsgTxt = (TextView) findViewById(R.id.send_msg_btn);
		sendMsgTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("nickname", nickName);
				intent.putExtra("to", userId);
				intent.setClass(ProfileActivity.this, ChatActivity.class);
				startActivity(intent);
			}
		});

		userId = getIntent().getStringExtra(USER_ID_KEY);
		getData(userId);
		UserInfo userInfo = mUserManager.getUserInfo();
		// Matching the logged-in user's id means this is one's own profile, which has no message
		// button.
		if (userId.equals(userInfo.id)) {
			sendMsgTxt.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the token and the id as "passid"; with flag 0 it reads data.pass.name and
	 * data.pass.avatar, and any other flag leaves the views unchanged.
	 */
	private void getData(String passid) {
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				USER_DATA_URL);
		String token = mUserManager.getUserInfo().token;
		request.setPostValueForKey("_token", token);
		request.setPostValueForKey("passid", passid);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int flag = jsonObject.getInt("flag");
					if (flag == 0) {
						JSONObject dataJsonObject = jsonObject.getJSONObject("data");
						JSONObject passJsonObject = dataJsonObject.getJSONObject("pass");
						String name = passJsonObject.getString("name");
						String avatar = passJsonObject.getString("avatar");

						nickName = name;
						nickNameTxt.setText(name);

						// The avatar value is used directly as the image URL, and
						// CircleImageCallback puts the loaded bitmap into figureImg.
						GalHttpRequest reqeust = GalHttpRequest.requestWithURL(
								ProfileActivity.this, avatar);
						reqeust.startAsynRequestBitmap(new CircleImageCallback(
								figureImg, avatar));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ProfileActivity.this, R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String result) {
				dismissProgress();
			}
		});
	}

}
