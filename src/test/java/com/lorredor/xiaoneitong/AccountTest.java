package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.igexin.sdk.PushManager;
import com.lorredor.pushservice.PushReceiver;
import com.lorredor.util.SmsWatcher;
import com.lorredor.util.UserDataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void startShowsWelcomeThenLoginWhenNoUserIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher activity must be WelcomeScreen.
        assertEquals(WelcomeScreen.class.getName(), launcher.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class, launcher).setup().get();

        // Nothing has started after 1900 ms of clock, but login has started by 2100 ms, so the
        // welcome delay lies between the two.
        idleFor(1900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(200);
        LoginActivity login = follow(LoginActivity.class);
        assertEquals(true, welcome.isFinishing());
        // With no saved user, the username field starts empty.
        assertEquals("", text(login, R.id.username_edt));
    }

    @Test
    public void savedUserIsSignedInAtStartAndOpensMainOrBindUserByStatus() {
        UserDataUtil saved = new UserDataUtil(RuntimeEnvironment.getApplication());
        // Each saveUser replaces the stored account before the next launch. The three launches
        // cover a valid bound account, a valid unbound account and a wrong password; the wrong
        // password falls back to login with the auto_login_fail toast.
        saved.saveUser("1301001", "123456");
        launch(WelcomeScreen.class, new Intent());
        assertEquals(MainActivity.class.getName(), nextStarted());

        saved.saveUser("1301003", "123456");
        launch(WelcomeScreen.class, new Intent());
        assertEquals(BindUserActivity.class.getName(), nextStarted());

        saved.saveUser("1301001", "654321");
        launch(WelcomeScreen.class, new Intent());
        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertEquals(str(R.string.auto_login_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginChecksFieldsShowsServersRefusalThenOpensMain() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // Validation runs in order, username and then password. Each click reports only the first
        // empty field.
        click(login, R.id.login_btn);
        assertEquals(str(R.string.username_error), ShadowToast.getTextOfLatestToast());
        type(login, R.id.username_edt, "1301001");
        click(login, R.id.login_btn);
        assertEquals(str(R.string.password_error), ShadowToast.getTextOfLatestToast());

        type(login, R.id.password_edt, "654321");
        click(login, R.id.login_btn);
        // The server's own refusal text is shown as the toast, and login stays open.
        waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.password_edt, "123456");
        click(login, R.id.login_btn);
        close(follow(MainActivity.class));
        // A successful login opens MainActivity and finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerMakesTheAccountOpensMainAndClosesTheOtherScreens() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.register_btn);
        RegisterActivity register = follow(RegisterActivity.class);
        type(register, R.id.phone_edt, "13900000002");
        click(register, R.id.get_code_btn);
        // The backend records each code it sends, so the test reads the code back instead of
        // receiving an SMS.
        waitFor("the code", () -> server.lastSmsCode("13900000002") != null);
        type(register, R.id.check_code_edt, server.lastSmsCode("13900000002"));
        type(register, R.id.username_edt, "1501001");
        type(register, R.id.set_pw_edt, "123456");
        click(register, R.id.next_btn);

        MainActivity main = follow(MainActivity.class);
        // Finishing registration leaves only MainActivity: both login and register are finishing.
        assertTrue(login.isFinishing());
        assertTrue(register.isFinishing());
        click(main, R.id.user_center_tab);
        // The nickname loads asynchronously, and a new account shows its username as its nickname.
        waitFor("the new user's name", () -> "1501001".equals(text(main, R.id.nickname_txt)));
        close(main);
    }

    @Test
    public void getCodeAsksTheServerAndCountsDownOnTheButton() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.register_btn);
        RegisterActivity register = follow(RegisterActivity.class);
        click(register, R.id.get_code_btn);
        // With no phone number, asking for a code only shows phone_error.
        assertEquals(str(R.string.phone_error), ShadowToast.getTextOfLatestToast());

        type(register, R.id.phone_edt, "13900000001");
        click(register, R.id.get_code_btn);
        waitFor("the code", () -> server.lastSmsCode("13900000001") != null);
        String sent = register.getString(R.string.sms_sent);
        // Tries 90 down to 1 and returns the seconds value whose formatted sms_sent text matches
        // the button. 0 means the button shows no countdown text.
        IntSupplier shown = () -> {
            for (int seconds = 90; seconds > 0; seconds--) {
                if (String.format(sent, seconds).equals(text(register, R.id.get_code_btn))) {
                    return seconds;
                }
            }
            return 0;
        };
        waitFor("the countdown", () -> shown.getAsInt() > 0);
        int first = shown.getAsInt();
        // Waiting for a smaller value proves the countdown ticks, without relying on the exact
        // starting number.
        waitFor("a second off", () -> shown.getAsInt() > 0 && shown.getAsInt() < first);
    }

    @Test
    public void getCodeShowsAMalformedReplyAsAFailure() {
        // BindUser as after an auto-login, where no screen has set the account callback: a refusal is survived
        server.failRoute("passport/sendsms", "{\"flag\":1,\"msg\":\"发送太频繁\"}");
        BindUserActivity bind = launch(BindUserActivity.class, new Intent());
        type(bind, R.id.for_phone, "13800000001");
        click(bind, R.id.for_code_huoqu);
        // No toast is awaited for this refusal, so the test lets a second of wall time pass and
        // then checks that the screen is still open.
        long replied = System.currentTimeMillis() + 1000;
        waitFor("the reply", () -> System.currentTimeMillis() > replied);
        assertFalse(bind.isFinishing());

        // A reply that is not JSON must surface as the parse_JSON_error toast.
        server.failRoute("passport/sendsms", "<html></html>");
        ForgetPasswordActivity forget = openForgetPassword();
        type(forget, R.id.for_phone, "13800000001");
        click(forget, R.id.for_code_huoqu);
        waitFor("the failure", () -> str(R.string.parse_JSON_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bindPhoneShowsTheServersRefusalThenWithTheCodeOpensMain() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.username_edt, "1301003");
        type(login, R.id.password_edt, "123456");
        click(login, R.id.login_btn);
        BindUserActivity bind = follow(BindUserActivity.class);
        type(bind, R.id.for_phone, "13900000003");
        // A wrong code is tried first: the server's message is shown and the bind screen stays
        // open.
        type(bind, R.id.for_code, "000000");
        click(bind, R.id.for_ok);
        waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());

        click(bind, R.id.for_code_huoqu);
        waitFor("the code", () -> server.lastSmsCode("13900000003") != null);
        type(bind, R.id.for_code, server.lastSmsCode("13900000003"));
        click(bind, R.id.for_ok);

        close(follow(MainActivity.class));
        assertTrue(bind.isFinishing());
        // Signing in as 1301003 again now returns MainActivity, so the binding was stored.
        close(signIn("1301003"));
    }

    @Test
    public void forgetPasswordResetsItWithTheCode() {
        ForgetPasswordActivity forget = openForgetPassword();
        type(forget, R.id.for_phone, "13800000001");
        click(forget, R.id.for_code_huoqu);
        waitFor("the code", () -> server.lastSmsCode("13800000001") != null);
        type(forget, R.id.for_code, server.lastSmsCode("13800000001"));
        type(forget, R.id.for_pswd_one, "654321");
        type(forget, R.id.for_pswd_two, "654321");
        click(forget, R.id.for_ok);
        // The screen finishing marks the reset as done; the success toast is checked afterwards.
        waitFor("the reset", forget::isFinishing);
        assertEquals(str(R.string.change_pw_success), ShadowToast.getTextOfLatestToast());

        // The new password must now work for a normal login.
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.username_edt, "1301001");
        type(login, R.id.password_edt, "654321");
        click(login, R.id.login_btn);
        close(follow(MainActivity.class));
    }

    @Test
    public void forgetPasswordChecksEachFieldAndShowsTheServersRefusal() {
        ForgetPasswordActivity forget = openForgetPassword();
        // Each click reports only the first failing field, in this order: empty phone, a 10-digit
        // phone, empty code, empty password, a password containing a space, empty confirmation,
        // and a confirmation that differs.
        clickShows(forget, R.id.for_ok, R.string.phone_error);
        type(forget, R.id.for_phone, "1380000000");
        clickShows(forget, R.id.for_ok, R.string.phone_isphone);
        type(forget, R.id.for_phone, "13800000001");
        clickShows(forget, R.id.for_ok, R.string.verifycode_error);
        type(forget, R.id.for_code, "000000");
        clickShows(forget, R.id.for_ok, R.string.password_error);
        type(forget, R.id.for_pswd_one, "65 43");
        clickShows(forget, R.id.for_ok, R.string.pw_is_empty);
        type(forget, R.id.for_pswd_one, "654321");
        clickShows(forget, R.id.for_ok, R.string.confirm_pw_error);
        type(forget, R.id.for_pswd_two, "654320");
        clickShows(forget, R.id.for_ok, R.string.pw_not_equal);
        type(forget, R.id.for_pswd_two, "654321");
        click(forget, R.id.for_ok);
        // Only after every local check passes does the request reach the server, which rejects the
        // code 000000.
        waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forget.isFinishing());
    }

    @Test
    public void changePasswordInUserCenterClosesMainAndOpensLogin() {
        MainActivity main = signIn("1301001");
        click(main, R.id.user_center_tab);
        click(main, R.id.change_password_panel);
        ChangePWActivity change = follow(ChangePWActivity.class);
        type(change, R.id.old_pw_edt, "000000");
        type(change, R.id.new_pw_edt, "654321");
        type(change, R.id.confirm_pw_edt, "654321");
        click(change, R.id.confirm_btn);
        // With a wrong old password the server refuses, and both screens stay open.
        waitFor("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(change, R.id.old_pw_edt, "123456");
        click(change, R.id.confirm_btn);
        LoginActivity login = follow(LoginActivity.class);
        // A successful change finishes both MainActivity and the change screen and opens login.
        assertTrue(main.isFinishing());
        assertTrue(change.isFinishing());
        close(main);

        // Only the new password is accepted afterwards.
        type(login, R.id.username_edt, "1301001");
        type(login, R.id.password_edt, "654321");
        click(login, R.id.login_btn);
        close(follow(MainActivity.class));
    }

    @Test
    public void logOutUnbindsPushAndOpensLogin() {
        // The push SDK is initialised before sign-in, and idleFor(0) runs its posted work so that
        // MainActivity has a client id to bind.
        PushManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        idleFor(0);
        MainActivity main = signIn("1301001");
        waitFor("the push bind", () -> server.pushClientId("1301001") != null);
        click(main, R.id.user_center_tab);
        click(main, R.id.exit_btn);
        // Exit asks for confirmation before it logs out.
        confirm();

        follow(LoginActivity.class);
        assertTrue(main.isFinishing());
        // Logging out must clear the client id the server holds for this user.
        waitFor("the push unbind", () -> server.pushClientId("1301001") == null);
        close(main);
    }

    @Test
    public void pushClientIdFromTheSdkIsBoundByMain() {
        Application app = RuntimeEnvironment.getApplication();
        launch(WelcomeScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idleFor(2000);
        // After the welcome delay, the static PushReceiver.clientId holds the id the SDK
        // delivered. MainActivity must then send that exact id for the user.
        String clientId = PushReceiver.clientId;
        assertFalse(clientId.isEmpty());
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.username_edt, "1301001");
        type(login, R.id.password_edt, "123456");
        click(login, R.id.login_btn);
        MainActivity main = follow(MainActivity.class);
        waitFor("the push bind", () -> clientId.equals(server.pushClientId("1301001")));
        close(main);
    }

    @Test
    public void smsWatcherSendsOnlyAWholeCodeFromTheSetNumberToItsHandler() {
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        final List<String> codes = new ArrayList<String>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SmsWatcher.MSG_SMS_GET) {
                    codes.add((String) msg.obj);
                }
            }
        };
        SmsWatcher watcher = new SmsWatcher(handler, RuntimeEnvironment.getApplication());
        // With these arguments only the third message yields a code. The first comes from another
        // number, and the second has only two digits after the colon.
        watcher.setVerifyCodeArg("10690001", ':', 6);
        RuntimeEnvironment.getApplication().getContentResolver()
                .registerContentObserver(Uri.parse("content://sms/"), true, watcher);

        for (String[] sms : new String[][] { { "10086", "余额不足" }, { "10690001", "验证码:48" },
                { "10690001", "验证码:482913，请勿泄露" } }) {
            ContentValues values = new ContentValues();
            values.put("address", sms[0]);
            values.put("body", sms[1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
            // idleFor(0) runs the observer's reaction and the handler's message before the next
            // insert.
            idleFor(0);
        }
        assertEquals(List.of("482913"), codes);
    }

    /** Stands in for the phone's SMS provider: the inbox, newest first, by address. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Messages are kept in arrival order, and query walks the list backwards to return the
         * newest first.
         */
        private final List<ContentValues> inbox = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only args[0] is matched against the address, and each row holds just the body.
            // Callers must therefore project exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = inbox.size() - 1; i >= 0; i--) {
                if (inbox.get(i).getAsString("address").equals(args[0])) {
                    cursor.addRow(new Object[] { inbox.get(i).getAsString("body") });
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inbox.add(values);
            // notifyChange is what wakes observers registered on the URI, such as the SmsWatcher
            // above.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ForgetPasswordActivity openForgetPassword() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.forget_pw_txt);
        return follow(ForgetPasswordActivity.class);
    }

    /** Runs the clock on until the app starts an activity; returns its class name. */
    private static String nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the lambda pass the started intent back out.
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> {
            idleFor(50);
            return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        return next[0].getComponent().getClassName();
    }

    private static void clickShows(Activity activity, int id, int toast) {
        click(activity, id);
        assertEquals(str(toast), ShadowToast.getTextOfLatestToast());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
