/*
 * Saves and reads back one username and password pair in a private SharedPreferences file; each
 * saveUser overwrites the previous pair, and commit writes it synchronously.
 */
package com.lorredor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataUtil {
	private static final String USER_PERFENCE_NAME="user_peference";
	private static final String KEY_USER_NAME="username";
	private static final String KEY_PASSWORD="password";
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	
	public UserDataUtil(Context context)
	{
		mContext=context;
		mSharedPreferences=mContext.getSharedPreferences(USER_PERFENCE_NAME, Context.MODE_PRIVATE);
	}
	
	public void saveUser(String username,String password)
	{
		SharedPreferences.Editor editor=mSharedPreferences.edit();
		editor.putString(KEY_USER_NAME, username);
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}
	
	public String getPassword()
	{
		// Empty string when nothing has been saved yet.
		return mSharedPreferences.getString(KEY_PASSWORD, "");
	}
	
	public String getUserName()
	{
		return mSharedPreferences.getString(KEY_USER_NAME, "");
	}
}
