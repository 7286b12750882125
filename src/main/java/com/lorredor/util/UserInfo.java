/*
 * Mutable holder of one user's account fields; token starts empty rather than null and status
 * starts at 0.
 */
package com.lorredor.util;

public class UserInfo {
	public String phone;
	public String userName;
	public String password;
	public String verifyCode;
	public String id;
	public String token;
	public String avatar;
	public String nickName;
	public String brief;
	public int status=0;
	
	public UserInfo()
	{
		token="";
	}
}
