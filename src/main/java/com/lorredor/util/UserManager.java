/*
 * Process-wide singleton that sends login, registration, password-change and verification-code
 * requests as asynchronous POSTs through GalHttpRequest and reports results through Callback.
 * Every response is JSON whose int "flag" is 0 on success; any other flag passes its "msg" string
 * to onFailed. Successful login and registration update the shared UserInfo from getUserInfo and
 * persist credentials through UserDataUtil. login and register need setCallback first, while
 * changePassword takes its own callback.
 */
package com.lorredor.util;

import android.content.Context;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.xiaoneitong.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	private static final String TAG="UserManager";
	
	/**
	 * POST field names, which differ from the UserInfo fields they carry: userName goes out as
	 * rolenum.
	 */
	private static final String KEY_USERNAME="rolenum";
	private static final String KEY_PASSWORD="pw";
	private static final String KEY_PHONE="tel";
	private static final String KEY_VERIFY_CODE="code";
	
	private static UserManager mUserManager;
	private UserInfo mUserInfo;
	private UserDataUtil mDataUtil;
	private Context mContext;
	private Callback mCallback;
	
	private UserManager(Context context)
	{
		mContext=context;
		mUserInfo=new UserInfo();
		mDataUtil=new UserDataUtil(context);
	}
	
	/**
	 * The instance is built on the first call with that call's context; later calls return it and
	 * ignore their context.
	 */
	public static UserManager getInstance(Context context)
	{
		if(mUserManager==null)
		{
			mUserManager=new UserManager(context);
		}
		return mUserManager;
	}
	
	public UserInfo getUserInfo()
	{
		return mUserInfo;
	}
	
	public interface Callback
	{
		public void onLoginSuccess();
		public void onRegisterSuccess();
		public void onChangePWSuccess();
		public void onFailed(String msg);
	}
	
	public void setCallback(Callback callback)
	{
		mCallback=callback;
	}
	
	public boolean login(final String userName,final String pw,String url)
	{
		// Without a callback no request is sent and false is returned; true means only that the
		// request was started.
		if(mCallback==null)
		{
			LogUtility.LOGE(TAG, "login failed,please call setCallback to set a Callbck");
			return false;
		}
		GalHttpRequest request=GalHttpRequest.requestWithURL(mContext, url);
		request.setPostValueForKey(KEY_USERNAME, userName);
		request.setPostValueForKey(KEY_PASSWORD, pw);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			// mCallback is read when the response arrives, so a callback set after login started
			// receives this result.
			public void textLoaded(String result) {
				try {
					JSONObject loginJson=new JSONObject(result);
					
					int retCode=loginJson.getInt("flag");
					if(retCode!=0)
					{
						String reason=loginJson.getString("msg");
						mCallback.onFailed(reason);
					}
					else
					{
						// Name and password are set before data is parsed, so a missing status or
						// token still leaves them in mUserInfo, skips saving and reports a parse
						// error.
						mUserInfo.userName=userName;
						mUserInfo.password=pw;
						
						JSONObject data=loginJson.getJSONObject("data");
						mUserInfo.status=data.getInt("status");
						mUserInfo.token=data.getString("token");
						
						//remember user name and password
						mDataUtil.saveUser(userName, pw);
						
						mCallback.onLoginSuccess();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mCallback.onFailed(mContext.getString(R.string.parse_JSON_error));
				}
			}

			@Override
			public void failed(String error) {
				mCallback.onFailed(mContext.getString(R.string.connect_error));
			}
		});
		return true;
	}
	
	public boolean register(final UserInfo userInfo,String url)
	{
		if(mCallback==null)
		{
			LogUtility.LOGE(TAG, "login failed,please call setCallback to set a Callbck");
			return false;
		}
		GalHttpRequest request=GalHttpRequest.requestWithURL(mContext, url);
		request.setPostValueForKey(KEY_USERNAME, userInfo.userName);
		request.setPostValueForKey(KEY_PASSWORD, userInfo.password);
		request.setPostValueForKey(KEY_VERIFY_CODE, userInfo.verifyCode);
		request.setPostValueForKey(KEY_PHONE, userInfo.phone);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			public void textLoaded(String result) {
				try {
					JSONObject loginJson=new JSONObject(result);
					
					int retCode=loginJson.getInt("flag");
					if(retCode!=0)
					{
						String reason=loginJson.getString("msg");
						mCallback.onFailed(reason);
					}
					else
					{
						// Only the token goes into the shared mUserInfo; the name and password
						// from the caller's userInfo are saved to preferences but not copied into
						// getUserInfo.
						mUserInfo.token=loginJson.getJSONObject("data").getString("token");
						mDataUtil.saveUser(userInfo.userName, userInfo.password);
						mCallback.onRegisterSuccess();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mCallback.onFailed("register failed!Parse json fail "+e.toString());
				}
			}

			@Override
			public void failed(String error) {
				mCallback.onFailed(mContext.getString(R.string.connect_error));
			}
		});
		return true;
	}
	
	public boolean changePassword(final UserInfo userInfo,String url,final Callback callback)
	{
		// Only the callback argument is checked and used here; mCallback plays no part.
		if(callback==null)
		{
			LogUtility.LOGE(TAG, "changePassword failed,please call setCallback to set a Callbck");
			return false;
		}
		GalHttpRequest request=GalHttpRequest.requestWithURL(mContext, url);
		// The new password is sent under "password", not KEY_PASSWORD, and _token is sent empty.
		request.setPostValueForKey("_token", "");
		request.setPostValueForKey("password", userInfo.password);
		request.setPostValueForKey(KEY_VERIFY_CODE, userInfo.verifyCode);
		request.setPostValueForKey(KEY_PHONE, userInfo.phone);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			public void textLoaded(String result) {
				try {
					JSONObject loginJson=new JSONObject(result);
					
					int retCode=loginJson.getInt("flag");
					if(retCode!=0)
					{
						String reason=loginJson.getString("msg");
						callback.onFailed(reason);
					}
					else
					{
						//remember user name and password
						mDataUtil.saveUser(userInfo.userName, userInfo.password);
						
						// saveUser has just replaced both stored values with what userInfo holds,
						// including its userName.
						callback.onChangePWSuccess();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed(mContext.getString(R.string.parse_JSON_error));
				}
			}

			@Override
			public void failed(String error) {
				callback.onFailed(mContext.getString(R.string.connect_error));
			}
		});
		return true;
	}
	
	/**
	 * A flag of 0 produces no notification, and failures are reported only when a callback has
	 * been set.
	 */
	public void getVerifyCode(final String phone,String url)
	{
		GalHttpRequest request=GalHttpRequest.requestWithURL(mContext, url);
		request.setPostValueForKey("_token", "");
		request.setPostValueForKey(KEY_PHONE, phone);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			public void textLoaded(String result) {
				try {
					JSONObject loginJson=new JSONObject(result);
					
					int retCode=loginJson.getInt("flag");
					if(retCode!=0 && mCallback!=null)
					{
						String reason=loginJson.getString("msg");
						mCallback.onFailed(reason);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(mCallback!=null)
					{
						mCallback.onFailed(mContext.getString(R.string.parse_JSON_error));
					}
				}
			}

			@Override
			public void failed(String error) {	
				if(mCallback!=null)
				{
					mCallback.onFailed(mContext.getString(R.string.connect_error));
				}
			}
		});
	}
}
