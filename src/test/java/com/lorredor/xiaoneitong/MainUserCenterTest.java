/*
 * Drives the main screen and the user center through Robolectric the way a user would. Each test
 * signs a seeded user in through the login screen, follows the started intents into later screens,
 * and checks views, toasts, dialogs and what the backend then holds. signInMain builds every
 * MainActivity under a controller kept in mains, and closeMain pauses, stops and destroys each of
 * them after the test. recordFetches installs a default ResponseCache that only records each
 * requested URI, so every HttpURLConnection still reaches the server while fetched lists what was
 * asked for. Backend state is set up and read back through api, which posts a form and fails the
 * test unless the answer's flag is 0.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorredor.cache.CacheOpenHelper;
import com.lorredor.data.NoticeItem;
import com.lorredor.data.PostItem;
import com.lorredor.ui.DownloadDialog;
import com.lorredor.util.FileManager;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen (M1–M4) and user center (U1–U10). */
public class MainUserCenterTest extends AppTestBase {

    /**
     * The signature the installed app is made to report in archiveSignedAs. An update archive
     * reporting this same signature is installed; one reporting any other signature is refused, as
     * updatePackageSignedOtherwiseIsRefused checks.
     */
    private static final Signature APP_SIGNATURE = new Signature("5a6b7c8d");

    /**
     * Every controller started by signInMain, in start order. A test that signs in twice holds
     * two, and closeMain tears down all of them.
     */
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    /** The URLs the app fetches: HttpURLConnection asks the default ResponseCache first. */
    private final List<String> fetched = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void recordFetches() {
        // Installed before each test and removed in closeMain. Because get returns null the cache
        // never answers, so each request is recorded and then still goes to the network.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Requests may be made from threads other than the test thread, which is why
                // fetched is a synchronized list.
                fetched.add(uri.toString());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null tells HttpURLConnection not to store the response, so nothing
                // fetched is ever served back from here.
                return null;
            }
        });
    }

    @After
    public void closeMain() {
        // The default ResponseCache is global to the JVM, so resetting it keeps the recorder from
        // reaching into later tests.
        ResponseCache.setDefault(null);
        for (ActivityController<MainActivity> main : mains) {
            // Lifecycle order pause, stop, destroy. This runs after a failed test as well, since
            // @After always runs.
            main.pause().stop().destroy();
        }
    }

    /**
     * Tapping a tab and swiping both move the pager and the highlight together. The user center
     * tab is page 3, a swipe back lands on page 2 (the notice tab), and home is page 0; each step
     * checks one selected tab and one tab it left.
     */
    @Test
    public void tabsFollowTapAndSwipe() {
        MainActivity main = signInMain("1301001");
        ViewPager pager = main.findViewById(R.id.tab_content);

        click(main, R.id.user_center_tab);
        assertEquals(3, pager.getCurrentItem());
        assertTab(main, R.id.user_center_img, R.drawable.ic_user_center_selected, R.id.user_center_txt, true);
        assertTab(main, R.id.home_img, R.drawable.ic_home, R.id.home_txt, false);

        // Moving the finger rightwards, from 0.1 to 0.9 of the width, drags the previous page in,
        // so page 3 becomes page 2.
        swipe(pager, 0.1f, 0.9f);
        assertEquals(2, pager.getCurrentItem());
        assertTab(main, R.id.notice_img, R.drawable.ic_notice_selected, R.id.notice_txt, true);
        assertTab(main, R.id.user_center_img, R.drawable.ic_user_center, R.id.user_center_txt, false);

        click(main, R.id.home_tab);
        assertEquals(0, pager.getCurrentItem());
        assertTab(main, R.id.home_img, R.drawable.ic_home_selected, R.id.home_txt, true);
    }

    @Test
    public void badgesShowUnreadCountsAndOpeningAPanelTakesItsCountOff() throws Exception {
        // A second seeded user signs in directly against the backend and sends one message to user
        // 101, the account that 1301001 signs in as. That message is the 1 on the message badge.
        String other = api("passport/login", "", "rolenum", "1301002", "pw", "123456").getString("token");
        api("message/send", other, "to", "101", "body", "你好", "lastid", "0");
        MainActivity main = signInMain("1301001");

        // The counts arrive asynchronously, so the total badge is waited for before its text is
        // read. 6 is the sum of the school 2, college 2, class 1 and message 1 badges; the notice
        // count is zero, so its badge is GONE.
        waitFor("the total badge", () -> main.findViewById(R.id.num_txt).getVisibility() == View.VISIBLE);
        assertEquals("6", text(main, R.id.num_txt));
        click(main, R.id.notice_tab);
        assertEquals("2", text(main, R.id.school_num_txt));
        assertEquals("2", text(main, R.id.college_num_txt));
        assertEquals("1", text(main, R.id.class_num_txt));
        assertEquals("1", text(main, R.id.message_num_txt));
        assertEquals(View.GONE, main.findViewById(R.id.notice_num_txt).getVisibility());

        // Opening the school panel clears its 2, which takes the total from 6 to 4. The second
        // click below must not subtract again: the total stays 4 because that count is already
        // gone.
        click(main, R.id.school_notice_panel);
        assertEquals(View.GONE, main.findViewById(R.id.school_num_txt).getVisibility());
        assertEquals("4", text(main, R.id.num_txt));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SchoolNoticeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("notice_type"));
        click(main, R.id.school_notice_panel);
        assertEquals("4", text(main, R.id.num_txt));
        next(SchoolNoticeActivity.class);

        // With the stat route failing no counts are read, so the total badge of a second Main
        // stays GONE. Opening a panel then has nothing to take off.
        server.failRoute("notice/stat", "<html>服务器错误</html>");
        MainActivity unloaded = signInMain("1301001");
        click(unloaded, R.id.notice_tab);
        click(unloaded, R.id.class_notice_panel);
        assertEquals(View.GONE, unloaded.findViewById(R.id.num_txt).getVisibility());
        next(ClassNoticeActivity.class);
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity main = signInMain("1301001");
        // The first back press only toasts and keeps the activity. The second press finishes it
        // and kills the process, which ShadowProcess records without ending the test JVM.
        main.onBackPressed();
        assertEquals("再点一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void newerVersionAtStartIsDownloadedWithProgressAndOfferedForInstall() {
        // Serving 1.4.0 against the installed 1.3.0, the version the user center shows, makes Main
        // offer the update as soon as it starts.
        server.setServedVersion("1.4.0");
        MainActivity main = signInMain("1301001");
        String saved = FileManager.getSDCardPath() + "/com.lorredor.derongyoujia/update.apk";
        // The archive info is registered for the download path before the download starts, so the
        // check made after the download sees APP_SIGNATURE on both sides.
        archiveSignedAs(saved, APP_SIGNATURE);

        // Accepting shows a DownloadDialog. waitForStart returns with the install intent, and by
        // then the progress text reads 100% and the dialog has been dismissed.
        press(updateDialog(), AlertDialog.BUTTON_POSITIVE);
        DownloadDialog progress = (DownloadDialog) ShadowDialog.getLatestDialog();
        Intent install = waitForStart();
        assertEquals("当前下载进度:100%", ((TextView) progress.findViewById(R.id.progress_txt)).getText().toString());
        assertFalse(progress.isShowing());
        assertInstallIntent(install, saved);
    }

    @Test
    public void updatePackageSignedOtherwiseIsRefused() {
        server.setServedVersion("1.4.0");
        MainActivity main = signInMain("1301001");
        // The same download, but the archive now reports a different signature from the installed
        // app. The result is the download-failed toast and no started intent.
        archiveSignedAs(FileManager.getSDCardPath() + "/com.lorredor.derongyoujia/update.apk",
                new Signature("0badc0de"));

        press(updateDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the refusal", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void userCenterShowsNicknameAvatarAndVersion() {
        MainActivity main = userCenter("1301001");
        assertEquals("张伟", text(main, R.id.nickname_txt));
        assertEquals("1.3.0", text(main, R.id.version_name_txt));
        // the served avatar is 120 x 160
        waitFor("the avatar", () -> "120x160".equals(size(main.findViewById(R.id.figure_img))));
    }

    @Test
    public void nicknameIsSaved() throws Exception {
        // The name screen starts filled with the current name. Two spaces count as empty, so the
        // first save is refused with a toast and the screen stays open.
        MainActivity main = userCenter("1301001");
        click(main, R.id.name_panel);
        MeNameActivity name = follow(MeNameActivity.class);
        assertEquals("张伟", text(name, R.id.me_name_edt));

        type(name, R.id.me_name_edt, "  ");
        click(name, R.id.save_btn);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(name, R.id.me_name_edt, "伟哥");
        click(name, R.id.save_btn);
        waitFor("the name saved", name::isFinishing);
        assertEquals("更改用户名成功", ShadowToast.getTextOfLatestToast());
        // me reads the name back from the backend, to show it was stored there and not only on the
        // device.
        assertEquals("伟哥", me(main).getString("name"));
        // The new nickname only shows after Main goes through pause and resume, as it would on
        // coming back from the name screen.
        mains.get(0).pause().resume();
        assertEquals("伟哥", text(main, R.id.nickname_txt));
    }

    @Test
    public void briefIsSaved() throws Exception {
        MainActivity main = userCenter("1301001");
        click(main, R.id.my_brief_panel);
        ActivityBrief brief = follow(ActivityBrief.class);
        assertEquals("喜欢编程和篮球", text(brief, R.id.brief_edt));

        // An empty brief is refused with a toast before any request. The saved brief is then read
        // back from the backend.
        type(brief, R.id.brief_edt, "");
        click(brief, R.id.save_btn);
        assertEquals("请输入简介", ShadowToast.getTextOfLatestToast());
        type(brief, R.id.brief_edt, "爱跑步");
        click(brief, R.id.save_btn);
        waitFor("the brief saved", brief::isFinishing);
        assertEquals("更改用户简介成功", ShadowToast.getTextOfLatestToast());
        assertEquals("爱跑步", me(main).getString("brief"));
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        MainActivity main = userCenter("1301001");
        click(main, R.id.figure_panel);
        FigureActivity figure = follow(FigureActivity.class);
        // The screen first shows the 120 x 160 avatar cut round to 120 x 120. Saving before a
        // picture is picked only toasts.
        waitFor("the round avatar", () -> "120x120".equals(size(figure.findViewById(R.id.figure_img))));
        click(figure, R.id.save_btn);
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());

        pickAndCrop(figure);
        click(figure, R.id.save_btn);
        waitFor("the upload", figure::isFinishing);
        assertEquals("上传头像成功", ShadowToast.getTextOfLatestToast());
        // The avatar URL kept on the device must match the one the backend reports. After resume,
        // Main shows the 200 x 200 crop.
        String avatar = me(main).getString("avatar");
        assertEquals(avatar, info(main).avatar);
        mains.get(0).pause().resume();
        waitFor("the new avatar", () -> "200x200".equals(size(main.findViewById(R.id.figure_img))));
    }

    @Test
    public void avatarUploadRefusedOrNotReadSaysSoAndStays() throws Exception {
        MainActivity main = userCenter("1301001");
        String avatar = info(main).avatar;
        click(main, R.id.figure_panel);
        FigureActivity figure = follow(FigureActivity.class);
        pickAndCrop(figure);
        // Three answers are tried in turn on the same open screen. A flag 1 refusal shows the
        // server's msg, while an HTML body and a flag 0 answer without data both show the
        // parse-error string.
        server.failRoute("passport/uploadAvatar", "{\"flag\":1,\"msg\":\"图片太大\"}");
        uploadShows(figure, "图片太大");
        server.failRoute("passport/uploadAvatar", "<html>502 Bad Gateway</html>");
        uploadShows(figure, main.getString(R.string.parse_JSON_error));
        server.failRoute("passport/uploadAvatar", "{\"flag\":0}");
        uploadShows(figure, main.getString(R.string.parse_JSON_error));
        // After all three failures the screen is still open and the stored avatar is still the one
        // read before the upload.
        assertFalse(figure.isFinishing());
        assertEquals(avatar, info(main).avatar);
    }

    @Test
    public void nameBriefAndFeedbackSayWhenTheServerRefusesOrIsNotRead() {
        MainActivity main = userCenter("1301001");
        String unread = main.getString(R.string.parse_JSON_error);
        // The screens are launched directly rather than from Main, and one name screen takes two
        // failures in a row. The feedback screen shows its own failure text instead of the parse
        // error.
        MeNameActivity name = launch(MeNameActivity.class, new Intent());
        server.failRoute("passport/edit", "{\"flag\":1,\"msg\":\"昵称已被占用\"}");
        saveShows(name, R.id.save_btn, "昵称已被占用");
        server.failRoute("passport/edit", "<html></html>");
        saveShows(name, R.id.save_btn, unread);
        server.failRoute("passport/editBrief", "<html></html>");
        saveShows(launch(ActivityBrief.class, new Intent()), R.id.save_btn, unread);
        server.failRoute("passport/opinion", "<html></html>");
        AdviceActivity advice = launch(AdviceActivity.class, new Intent());
        type(advice, R.id.advice_edt, "希望增加夜间模式");
        saveShows(advice, R.id.submit_btn, "上传反馈失败");
        assertFalse(name.isFinishing() || advice.isFinishing());
        // None of the refused saves reached the device: the stored nickname is still the seeded
        // one.
        assertEquals("张伟", info(main).nickName);
    }

    @Test
    public void myTopicsAreListedAndLongPressDeletes() throws Exception {
        MainActivity main = userCenter("1301001");
        String token = info(main).token;
        // Eleven topics are made in one group by the same user: nine old ones, then 第一篇 and 第二篇,
        // so 第二篇 is the newest. The counts 10 and then 11 show that a page holds ten topics.
        String gid = api("group/create", token, "name", "读书会", "brief", "一起读书", "access", "0").getString("gid");
        for (int i = 1; i <= 9; i++) {
            api("post/create", token, "gid", gid, "title", "旧帖" + i, "body", "正文", "submit", "1");
        }
        api("post/create", token, "gid", gid, "title", "第一篇", "body", "正文", "submit", "1");
        api("post/create", token, "gid", gid, "title", "第二篇", "body", "正文", "submit", "1");

        click(main, R.id.my_topic_panel);
        MyTopicActivity topics = follow(MyTopicActivity.class);
        AdapterView<?> list = topics.findViewById(R.id.topic_list);
        waitFor("my topics", () -> rows(list).getCount() == 10);
        // Position 1 with id 1 is the first topic row, because position 0 is the list header. That
        // row is the newest topic, 第二篇.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // not deleted after all
        // Idling the main looper handles the dialog's dismissal before the footer is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // The last position of the wrapping adapter is the footer row. It is built fresh through
        // getView and clicked.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // "load more"
        waitFor("the next page", () -> rows(list).getCount() == 11);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要删除帖子第二篇吗？", shadowOf(confirm).getMessage().toString());
        // Here the negative button is the one that deletes: the list drops back to 10 rows.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        waitFor("the topic deleted", () -> rows(list).getCount() == 10);
        // With ten topics left they all fit on page one, so page 2 from the backend is empty.
        assertEquals(0, api("passport/post", token, "pn", "2").getJSONArray("posts").length());
    }

    @Test
    public void myLikesAreListedAndOpenTheTopic() throws Exception {
        String other = api("passport/login", "", "rolenum", "1301002", "pw", "123456").getString("token");
        String gid = api("group/create", other, "name", "摄影", "brief", "拍照", "access", "0").getString("gid");
        // Another user's topic is liked by 张伟 through the backend, so it is the only row in his
        // like list.
        String pid = api("post/create", other, "gid", gid, "title", "夕阳", "body", "图", "submit", "1").getString("pid");
        MainActivity main = userCenter("1301001");
        api("post/like", info(main).token, "pid", pid);

        click(main, R.id.my_like_panel);
        MyLikeActivity likes = follow(MyLikeActivity.class);
        AdapterView<?> list = likes.findViewById(R.id.topic_list);
        waitFor("my likes", () -> rows(list).getCount() == 1);
        assertEquals("夕阳", ((PostItem) rows(list).getItem(0)).title);
        // Position 1 is the first row after the header. The click starts TopicActivity with the
        // liked topic's pid.
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        Intent topic = shadowOf(likes).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(pid, topic.getStringExtra("post_id"));

        // A row view is built from the inner adapter so that its like button can be clicked
        // directly.
        View row = rows(list).getView(0, null, list);
        server.failRoute("post/like", "<html>服务器错误</html>");
        row.findViewById(R.id.like_img).performClick();
        waitFor("the like's failure", () -> "点赞失败".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast record means the second wait can only pass on a new failure toast,
        // this time with the server stopped.
        ShadowToast.reset();
        server.stop();
        row.findViewById(R.id.like_img).performClick();
        waitFor("the like's failure offline", () -> "点赞失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackIsSent() {
        MainActivity main = userCenter("1301001");
        click(main, R.id.advice_panel);
        AdviceActivity advice = follow(AdviceActivity.class);
        // Empty feedback only toasts. Once text is typed, submitting finishes the screen.
        click(advice, R.id.submit_btn);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        type(advice, R.id.advice_edt, "希望增加夜间模式");
        click(advice, R.id.submit_btn);
        waitFor("the feedback sent", advice::isFinishing);
        assertEquals("上传反馈成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkVersionFromUserCenterSaysNewestOrDownloadsTheUpdate() throws Exception {
        MainActivity main = userCenter("1301001");
        // While the served version equals the installed one, the version panel only toasts. After
        // 1.4.0 is served, a second click offers the update.
        click(main, R.id.version_panel);
        waitFor("the newest toast", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        server.setServedVersion("1.4.0");
        String saved = FileManager.getSDCardPath() + "/com.lorredor.shequxia/update.apk";
        archiveSignedAs(saved, APP_SIGNATURE);
        click(main, R.id.version_panel);
        press(updateDialog(), AlertDialog.BUTTON_POSITIVE);
        assertInstallIntent(waitForStart(), saved);
        // api runs before contains and adds its own getversion request to fetched. The match must
        // be the downloadUrl the backend announces, which shows the app downloaded the archive
        // from there.
        assertTrue(fetched.contains(api("index/getversion", "").getString("downloadUrl")));
    }

    @Test
    public void updateScreenShowsVersionsAndDownloads() throws Exception {
        server.setServedVersion("1.4.0");
        // Launched on its own, the update screen shows the served version, the installed version
        // and the announced URL. Its button saves the download under data in a folder named for
        // the package, waited for until the file is non-empty.
        UpdateActivity update = launch(UpdateActivity.class, new Intent());
        waitFor("the served version", () -> text(update, R.id.lastest_verstion_txt).equals("最新版本：1.4.0"));
        assertEquals("当前版本：1.3.0", text(update, R.id.installed_version_txt));
        assertEquals("下载地址：" + api("index/getversion", "").getString("downloadUrl"), text(update, R.id.download_url_txt));

        click(update, R.id.update_btn);
        File saved = new File(FileManager.getSDCardPath() + "/" + update.getPackageName() + "/data/update.apk");
        waitFor("the download", () -> saved.length() > 0);
    }

    @Test
    public void updateButtonDownloadsNothingWhenTheVersionIsNotKnown() {
        server.failRoute("index/getversion", "<html></html>");
        UpdateActivity update = launch(UpdateActivity.class, new Intent());
        waitFor("the failed check", () -> update.getString(R.string.check_version_failed).equals(ShadowToast.getTextOfLatestToast()));
        click(update, R.id.update_btn);
        // waitFor serves as a one-second pause here, giving a wrongly started download time to
        // show a toast. Only the check-failed toast may be counted.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void clearCacheEmptiesTheCacheDatabase() {
        MainActivity main = userCenter("1301001");
        // A notice is written straight into the cache database. Confirming clear cache with the
        // positive button must leave that table empty.
        CacheOpenHelper cache = new CacheOpenHelper(main);
        NoticeItem notice = new NoticeItem();
        notice.noticeId = "1";
        notice.body = "清明节放假";
        cache.insertNotice(notice);
        assertEquals(1, cache.getNoticeCache().size());

        click(main, R.id.clear_cache_panel);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(cache.getNoticeCache().isEmpty());
    }

    @Test
    public void profileOffersSendMessageExceptOnOnesOwn() {
        userCenter("1301001");
        // User 102's profile offers a message button that starts ChatActivity with that id and
        // nickname. User 101 is the signed-in user, so that profile hides the button.
        ProfileActivity profile = launch(ProfileActivity.class, new Intent().putExtra(ProfileActivity.USER_ID_KEY, "102"));
        waitFor("the profile", () -> text(profile, R.id.name_txt).equals("王芳"));
        // the 120 x 160 avatar cut round from its middle
        waitFor("the round avatar", () -> "120x120".equals(size(profile.findViewById(R.id.figure_img))));
        click(profile, R.id.send_msg_btn);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("102", chat.getStringExtra(ChatActivity.TO_KEY));
        assertEquals("王芳", chat.getStringExtra(ChatActivity.NICKNAME_KEY));

        ProfileActivity own = launch(ProfileActivity.class, new Intent().putExtra(ProfileActivity.USER_ID_KEY, "101"));
        assertEquals(View.GONE, own.findViewById(R.id.send_msg_btn).getVisibility());
    }

    @Test
    public void profileNotReadSaysSo() {
        MainActivity main = userCenter("1301001");
        // The profile route answers HTML, and the profile screen shows the parse-error toast.
        server.failRoute("passport/get", "<html></html>");
        launch(ProfileActivity.class, new Intent().putExtra(ProfileActivity.USER_ID_KEY, "102"));
        waitFor("the message", () -> main.getString(R.string.parse_JSON_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    /** Signs in through the login screen and runs Main under a controller closed after the test. */
    private MainActivity signInMain(String rolenum) {
        // Every seeded account in these tests signs in with 123456. The intent the login screen
        // starts must be for MainActivity; that intent is used to build Main under a new
        // controller.
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.username_edt, rolenum);
        type(login, R.id.password_edt, "123456");
        click(login, R.id.login_btn);
        Intent next = waitForStart();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup takes Main through create, start, resume and visible. The controller is kept so
        // that closeMain can end it after the test.
        mains.add(Robolectric.buildActivity(MainActivity.class, next).setup());
        return mains.get(mains.size() - 1).get();
    }

    /** Main with the user center tab open and the user's data loaded. */
    private MainActivity userCenter(String rolenum) {
        MainActivity main = signInMain(rolenum);
        click(main, R.id.user_center_tab);
        // info(main).id turns non-null once the user's data is loaded into UserManager. Waiting
        // for it keeps later reads of info from racing the load.
        waitFor("the user's data", () -> info(main).id != null);
        return main;
    }

    /** Picks a new avatar from the gallery and crops it; the screen shows the crop. */
    private static void pickAndCrop(FigureActivity figure) throws Exception {
        click(figure, R.id.change_figure_btn);
        // The cast makes this call bind to the PictureActivity overload. Without it, the call
        // would bind to this same more specific method and recurse forever.
        pickAndCrop((PictureActivity) figure);
        assertEquals("200x200", size(figure.findViewById(R.id.figure_img)));
    }

    /** Saves the avatar; the progress goes and the screen tells what came of it. */
    private static void uploadShows(FigureActivity figure, String toast) {
        saveShows(figure, R.id.save_btn, toast);
        // The latest dialog is the upload's progress, and it must be gone once the result toast
        // shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks a screen's save button and waits for the toast it shows, the latest toast forgotten first. */
    private static void saveShows(Activity screen, int button, String toast) {
        // Resetting first means an earlier identical toast can't satisfy the wait. This matters
        // when two failures in a row show the same parse-error text.
        ShadowToast.reset();
        click(screen, button);
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static UserInfo info(Activity activity) {
        // The signed-in user as stored on the device, as opposed to me, which asks the backend.
        return UserManager.getInstance(activity).getUserInfo();
    }

    private JSONObject me(Activity activity) throws Exception {
        // Reads the signed-in user's own record from the backend with that user's token, to
        // compare with what the app shows or stored.
        return api("passport/get", info(activity).token, "passid", "").getJSONObject("pass");
    }

    /** Sets up or reads state as any client of the backend would. */
    private static JSONObject api(String route, String token, String... fields) throws Exception {
        // The form starts with the token and then takes fields as name, value pairs, so fields
        // must come in pairs; only values are URL-encoded. For example, route post/like, token t
        // and fields pid, 7 post _token=t&pid=7.
        StringBuilder form = new StringBuilder("_token=" + token);
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // This request also goes through the default ResponseCache, so it is recorded in fetched
        // like the app's own requests.
        HttpURLConnection http = (HttpURLConnection) new URL("https://api.example/app/" + route).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The whole answer is the failure message, so a refused setup call shows why.
        // optJSONObject gives null when the answer has no data.
        assertEquals(answer.toString(), 0, answer.getInt("flag"));
        return answer.optJSONObject("data");
    }

    private static AlertDialog updateDialog() {
        // Waits for any alert dialog, then fails unless its message is the update offer.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到新版本,是否更新？", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The button's listener is posted to the main looper, so idling is what actually runs it
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's package manager answers: this app is installed signed with APP_SIGNATURE (Robolectric's
     * install carries no signature) and the archive downloaded to path is this app signed with signature.
     */
    private static void archiveSignedAs(String path, Signature signature) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { APP_SIGNATURE };
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] { signature };
        // The archive info is tied to this path, so the path given must be the one the app saves
        // the download to.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
    }

    private static void assertInstallIntent(Intent install, String saved) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Both paths are made absolute before comparing, so differently written paths to the same
        // file still match. The file must also be non-empty, meaning the download was written.
        assertEquals(new File(saved).getAbsolutePath(), new File(install.getData().getPath()).getAbsolutePath());
        assertTrue(new File(saved).length() > 0);
    }

    private static void assertTab(MainActivity main, int img, int icon, int txt, boolean selected) {
        // getCreatedFromResId tells which drawable resource the tab image's background was loaded
        // from.
        assertEquals(icon, shadowOf(main.findViewById(img).getBackground()).getCreatedFromResId());
        // A selected label takes the theme colour and an unselected one a fixed grey.
        int colour = selected ? main.getResources().getColor(R.color.theme_color) : Color.parseColor("#959595");
        assertEquals(colour, ((TextView) main.findViewById(txt)).getCurrentTextColor());
    }

    /** A finger moving across the pager from one fraction of its width to another. */
    private static void swipe(View pager, float from, float to) {
        // Sends one gesture: DOWN at from, ten MOVEs 10 ms apart each a tenth further, and UP at
        // to after 110 ms. For a 360 px pager swiped from 0.1 to 0.9, x goes 36, 64.8, 93.6 and on
        // to 324.
        long start = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, w * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = w * (from + (to - from) * i / 10);
            // Every event carries the same down time, start, so the pager reads them as one
            // gesture.
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, w * to, y, 0));
    }

    private static ListAdapter rows(AdapterView<?> list) {
        // The list wraps its rows with a header and a footer. Counts and items taken from here
        // exclude those, so getItem(0) is the first real row.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The size of the picture an image view shows as its background, when it was made from a bitmap. */
    private static String size(View image) {
        Drawable background = image.getBackground();
        // Returns null for a background made from a resource, such as a placeholder. Waits on a
        // size only pass once a decoded bitmap is shown.
        if (!(background instanceof BitmapDrawable) || shadowOf(background).getCreatedFromResId() > 0) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
