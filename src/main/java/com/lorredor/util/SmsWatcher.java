/*
 * Reacts to content changes by pulling a verification code out of an inbox SMS from a given sender
 * and posting it to the handler. setVerifyCodeArg must be called before a change arrives, because
 * the query and the extraction use its sender, split character and length. The handler passed to
 * the constructor receives MSG_SMS_GET with the code string in obj.
 */
package com.lorredor.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class SmsWatcher extends ContentObserver
{
	public static final int MSG_SMS_GET=1;
	public static final int WATCHER_MODE_VERIFY_CODE=1;
	private static final String TAG="SmsWatcher";
	private Context mContext;
	private Handler mHandler;
	/**
	 * Only WATCHER_MODE_VERIFY_CODE does anything; any other mode makes onChange a no-op.
	 */
	private int mMode=WATCHER_MODE_VERIFY_CODE;
	private String phoneNo;
	private char splitChar;
	private int verifyCodeLength;
	
	public SmsWatcher(Handler handler,Context context)
	{
		super(handler);
		mContext=context;
		mHandler=handler;
	}
	public void setMode(int mode)
	{
		mMode=mode;
	}
	
	public void setVerifyCodeArg(String address,char split,int length)
	{
		phoneNo=address;
		splitChar=split;
		verifyCodeLength=length;
	}
	
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
		switch(mMode)
		{
		case WATCHER_MODE_VERIFY_CODE:
			getVerifyCode();
			break;
		default:
			break;
		
		}
	}
	
	private void getVerifyCode()
	{
		Uri smsInboxUri =Uri.parse("content://sms/inbox");   
		String [] projection={"body"};   
		String where =" address=? ";
		String[] selectionArgs={phoneNo};
		Cursor c = mContext.getContentResolver().query(smsInboxUri, projection, where,selectionArgs,null);
		
		// No inbox message from this sender: nothing is posted.
		if(!c.moveToFirst())
		{
			c.close();
			return;
		}
		String msg=c.getString(c.getColumnIndex("body"));
		c.close();
		LogUtility.LOGI(TAG,msg);
		// the code follows the split char and has the configured length
		int begin=msg.indexOf(splitChar);
		// Example: split ':' and length 6 on "code:123456" give begin 4; 4+6+1 = 11 fits the
		// length 11, so substring(5, 11) yields "123456". A body too short after the split
		// character is ignored.
		if(begin+verifyCodeLength+1>msg.length())
		{
			return;
		}
		String code=msg.substring(begin+1, begin+verifyCodeLength+1);
		
		Message retMsg=mHandler.obtainMessage(MSG_SMS_GET);
		retMsg.obj=code;
		mHandler.sendMessage(retMsg);
	}

}
