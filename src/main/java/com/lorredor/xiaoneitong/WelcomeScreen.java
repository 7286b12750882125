/*
 * Splash screen that decides where the app starts. With no stored user name it waits DELAY_TIME
 * (2000 ms) and opens the login screen. Otherwise it posts the stored credentials to the login
 * endpoint; on success it fills the shared UserInfo and opens either the bind screen or the main
 * screen. Any failure (a non-zero flag, malformed JSON or a failed request) goes through
 * onLoginFail to the login screen. Screen metrics are copied into static BitmapManager fields and
 * push is initialized on every launch, whichever path is taken.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.igexin.sdk.PushManager;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.UserDataUtil;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面。
 *
 */
public class WelcomeScreen extends Activity {

    /**
     * The only message code the delayed Handlers act on; any other code is ignored.
     */
    private static final int MSG_JUMP = 1;
    private static final int DELAY_TIME = 2000;

    /**
     * Form field names under which the login request sends the user name and password.
     */
    private static final String KEY_USERNAME = "rolenum";
    private static final String KEY_PASSWORD = "pw";


    private UserDataUtil dataUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);

        dataUtil = new UserDataUtil(this);

        // An empty stored user name means there was no earlier login, so the login screen is
        // opened without any network call.
        if (dataUtil.getUserName().equals("")) {

            // onCreate runs on the main thread, so this Handler delivers the delayed jump there;
            // finish removes the splash from the back stack.
            new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case MSG_JUMP:
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                            break;

                        default:
                            break;
                    }
                }

            }.sendEmptyMessageDelayed(MSG_JUMP, DELAY_TIME);
        } else {
            autoLogin();
        }

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        BitmapManager.SCREEN_DENSITY = dm.density;
        BitmapManager.screenWidth = dm.widthPixels;

        initPush();
    }

    private void initPush() {
        PushManager.getInstance().initialize(getApplicationContext());
    }

    private void autoLogin() {
        final String userName = dataUtil.getUserName();
        final String password = dataUtil.getPassword();

        GalHttpRequest request = GalHttpRequest.requestWithURL(WelcomeScreen.this,
                "https://api.server.example/app/passport/login");
        request.setPostValueForKey(KEY_USERNAME, userName);
        request.setPostValueForKey(KEY_PASSWORD, password);
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                try {
                    JSONObject loginJson = new JSONObject(result);

                    // A flag of 0 means success. Any other value goes to onLoginFail, and so does
                    // a missing flag, because getInt then throws JSONException.
                    int retCode = loginJson.getInt("flag");
                    if (retCode != 0) {
                        onLoginFail();
                    } else {
                        // The token and status are written into the UserManager's shared UserInfo
                        // for later screens. The user name and password come from local storage,
                        // not from the response.
                        JSONObject data = loginJson.getJSONObject("data");
                        UserManager mUserManager = UserManager.getInstance(WelcomeScreen.this);
                        final UserInfo userInfo = mUserManager.getUserInfo();
                        userInfo.status = data.getInt("status");
                        userInfo.token = data.getString("token");
                        userInfo.password = password;
                        userInfo.userName = userName;

                        // The jump waits DELAY_TIME / 2 = 1000 ms, counted from when the response
                        // is parsed, not from onCreate.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {

                                switch (msg.what) {
                                    case MSG_JUMP:
                                        Intent intent = new Intent();
                                        // Only status 1 counts as bound; for example, status 0 or
                                        // 2 opens the bind screen.
                                        if (userInfo.status != 1) {
                                            // 未绑定，跳转到绑定界面
                                            intent.setClass(getApplicationContext(),
                                                    BindUserActivity.class);
                                        } else {
                                            // 绑定成功， 跳转到主界面
                                            intent.setClass(getApplicationContext(),
                                                    MainActivity.class);
                                        }
                                        startActivity(intent);
                                        finish();
                                        break;

                                    default:
                                        break;
                                }
                            }

                        }.sendEmptyMessageDelayed(MSG_JUMP, DELAY_TIME / 2);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoginFail();
                }

            }

            @Override
            public void failed(String error) {
                onLoginFail();
            }
        });
    }

    /**
     * Shows a short toast, opens the login screen and finishes, so pressing back from login does
     * not return to the splash.
     */
    private void onLoginFail() {
        Toast.makeText(getApplicationContext(), R.string.auto_login_fail, Toast.LENGTH_SHORT)
                .show();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
