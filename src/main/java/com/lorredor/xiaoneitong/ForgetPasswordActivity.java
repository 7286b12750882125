/*
 * Resets a forgotten password by phone verification code. The get-code button works only when no
 * countdown is running and the phone number passes validatePhone. It then asks UserManager to send
 * a code and starts a 60-second countdown thread that relabels the button every second on the UI
 * thread. A nonzero currentTimeForSms blocks further requests until the countdown reaches zero.
 * The confirm button runs validateData, and only when every check passes does commit() send the
 * phone, new password and code through UserManager.changePassword. userCallback then shows the
 * error or the success toast and closes the screen.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener{
	private EditText mTextForCode;//验证码
	private EditText mTextForPhone;//手机号
	private EditText mTextNewPassword;//新密码
	private EditText mTextVerifyPassword;//验证密码
	private Button mBtnGetCode;//获取验证码
	private Button mBtnCommit;//确认
	private UserManager mUserManager;
	/**
	 * Format string with one placeholder, filled with the seconds remaining.
	 */
	private String smsSent;
	/**
	 * Seconds left in the countdown; 0 means idle and allows a new code request.
	 */
	private int currentTimeForSms = 0;
	protected SysApplication mApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		init();
	}
	
	private void init(){
		mTextForCode = (EditText) findViewById(R.id.for_code);
		mTextForPhone = (EditText) findViewById(R.id.for_phone);
		mTextNewPassword  = (EditText) findViewById(R.id.for_pswd_one);
		mTextVerifyPassword  = (EditText) findViewById(R.id.for_pswd_two);
		mBtnGetCode = (Button) findViewById(R.id.for_code_huoqu);
		mBtnCommit = (Button) findViewById(R.id.for_ok);
		mBtnGetCode.setOnClickListener(this);
		mBtnCommit.setOnClickListener(this);
		mUserManager = UserManager.getInstance(this);
		smsSent = getString(R.string.sms_sent);
		initBack();

	}
	
	private void initBack() {
		ImageView imgBack = (ImageView) findViewById(R.id.image_back);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.for_code_huoqu:	//获取验证码
			// The countdown check comes first, so while it runs the phone validation is skipped
			// and shows no toast.
			if (currentTimeForSms == 0 && validatePhone()) {
				String url = "https://campus.example/app/passport/sendsms";			
				// The trimmed number is sent for the code, while validatePhone checked the
				// untrimmed text.
				mUserManager.getVerifyCode(mTextForPhone.getText().toString().trim(), url);
				startCountTime();
			}
			break;
		case R.id.for_ok:	//提交忘记密码	
			if (validateData()) {
				commit();
			}
			break;
		default:
			break;
		}
		
	}
	
	private void commit() {
		// Reads the raw field values, the same text validateData has just accepted.
		String phone = mTextForPhone.getText().toString();
		String pw = mTextNewPassword.getText().toString();
		String checkCode = mTextForCode.getText().toString();
		UserInfo userInfo = new UserInfo();
		userInfo.password = pw;
		userInfo.phone = phone;
		userInfo.verifyCode = checkCode;
		mUserManager.changePassword(userInfo, "https://campus.example/app/passport/savePassword", userCallback);
	}
	
    /**
     * Runs the checks in a fixed order: phone present, phone format, code present, password
     * present, password format, confirmation present, match. It toasts only the first failure and
     * returns true only when all of them pass.
     */
    private boolean validateData() {
        boolean result = false;
        String phone = mTextForPhone.getText().toString();
        String checkCode = mTextForCode.getText().toString();
        String pw = mTextNewPassword.getText().toString();
        String confirmPw = mTextVerifyPassword.getText().toString();
        if (phone == null || phone.equals("")) {
            Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT).show();
        }else{
        	// Eleven digits starting with 1 and then 3, 5, 7 or 8: "13812345678" passes, and
        	// "12812345678" fails on its second digit.
        	String phoneRegex = "^[1][3578]\\d{9}$";
            Pattern pattern = Pattern.compile(phoneRegex);
            Matcher matcher = pattern.matcher(phone); 
            if (!matcher.matches()) {
                Toast.makeText(this, R.string.phone_isphone, Toast.LENGTH_LONG).show();
            }else{
            	//验证验证码
            	if (checkCode == null || checkCode.equals("")) {
                    Toast.makeText(this, R.string.verifycode_error, Toast.LENGTH_SHORT).show();
                }else{
                	//验证password
                	if (pw == null || pw.equals("")) {
                        Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
                    }else{
                    	// The whole password must be 3 to 20 ASCII letters or digits: "ab1"
                    	// passes, while "ab" (too short) and "abc!" (symbol) fail.
                    	String pwRegex = "[\\da-zA-Z]{3,20}";
                        Pattern pat = Pattern.compile(pwRegex);
                        Matcher mat = pat.matcher(pw); 
                        if (!mat.matches()) {
                            Toast.makeText(this, R.string.pw_is_empty, Toast.LENGTH_LONG).show();
                        }else{
                        	if (confirmPw == null || confirmPw.equals("")) {
                                Toast.makeText(this, R.string.confirm_pw_error, Toast.LENGTH_SHORT).show();
                            }else{
                            	if (!pw.equals(confirmPw)) {
                                    Toast.makeText(this, R.string.pw_not_equal, Toast.LENGTH_LONG).show();
                                }else{
                                	result = true;
                                }
                            }
                        }
                    }

                }
            }
        }

        return result;
    }
	
    /**
     * Repeats only the two phone checks of validateData, so a code can be requested before the
     * other fields are filled.
     */
    private boolean validatePhone() {
        boolean result = false;
        String phone = mTextForPhone.getText().toString();
        if (phone == null || phone.equals("")) {
            Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT).show();
        }else{
        	String phoneRegex = "^[1][3578]\\d{9}$";
            Pattern pattern = Pattern.compile(phoneRegex);
            Matcher matcher = pattern.matcher(phone); 
            if (!matcher.matches()) {
                Toast.makeText(this, R.string.phone_isphone, Toast.LENGTH_LONG).show();
            }else{
            	//验证phonenumgeber
            	result = true;
              
            }
             }
        return result;
    }
	
	
	private void startCountTime() {
		// Set before the thread starts, so a second tap is rejected at once by the check in
		// onClick.
		currentTimeForSms = 60;
		Thread thread = new Thread() {

			@Override
			public void run() {
				// Each pass posts a label update, sleeps about one second, then decrements. The
				// posted runnable reads the counter when it runs, so the labels go from 60 down to
				// 1, and the loop exits at 0.
				while (currentTimeForSms != 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String timerStr = String.format(smsSent,
									currentTimeForSms);
							mBtnGetCode.setText(timerStr);
							mBtnGetCode.setBackgroundResource(R.drawable.gray_round_rect);
						}
					});

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					currentTimeForSms--;
				}
				// Restores the original label and background once the countdown ends, which makes
				// the button usable again.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBtnGetCode.setText(R.string.get_code);
						mBtnGetCode.setBackgroundResource(R.drawable.theme_rect);
					}
				});

			}
		};
		thread.start();
	}
	
    /**
     * Toasts and finish() are posted with runOnUiThread, so they run on the main thread whichever
     * thread delivers the callback; login and register events are ignored on this screen.
     */
    private UserManager.Callback userCallback = new UserManager.Callback() {
        @Override
        public void onLoginSuccess() {
        }

        @Override
        public void onFailed(final String error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ForgetPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onRegisterSuccess() {
        }

		@Override
		public void onChangePWSuccess() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ForgetPasswordActivity.this, R.string.change_pw_success, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			
		}

    };
}
