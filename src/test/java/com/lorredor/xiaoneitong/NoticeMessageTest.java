/*
 * Walks notices, journals, messages and contacts from the notices tab of the main screen, under a
 * tall display configuration. signInAs switches users by closing the single current Main kept in
 * main and signing another user in. send signs in as the sender, messages a classmate through the
 * contacts and closes that chat again. Every ChatActivity registered through chat is closed after
 * the test by closeChat, which also waits for its mThread poll to end; the current Main is closed
 * after the chats.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.util.BitmapManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices, journals, messages and contacts (N1–N6), from the notices tab of the main screen. */
@Config(qualifiers = "w360dp-h1600dp")
public class NoticeMessageTest extends AppTestBase {

    /**
     * The one signed-in Main at a time; null when none is open. signInAs replaces it and closeMain
     * clears it.
     */
    private MainActivity main;
    /**
     * Chats opened by a test, kept so that closeScreens can close them and join their poll
     * threads.
     */
    private final List<ChatActivity> chats = new ArrayList<ChatActivity>();

    @After
    public void closeScreens() throws InterruptedException {
        // Every registered chat is closed first, each join waiting up to five seconds, and then
        // the current Main.
        for (ChatActivity chat : chats) {
            closeChat(chat);
        }
        closeMain();
    }

    @Test
    public void schoolCollegeAndClassNoticesListOpenAndShowTheCacheOffline() {
        signInAs("1301001");
        // Each notice panel opens its own list. The school list shows newest first, and its count
        // of 4 includes the header and footer rows.
        click(main, R.id.college_notice_panel);
        ListView college = list(follow(CollegeNoticeActivity.class));
        row(college, "实验室安全检查");
        row(college, "学院程序设计竞赛报名");
        click(main, R.id.class_notice_panel);
        row(list(follow(ClassNoticeActivity.class)), "班会通知");

        click(main, R.id.school_notice_panel);
        ListView school = list(follow(SchoolNoticeActivity.class));
        row(school, "关于2014年清明节放假的通知");
        assertEquals("图书馆开放时间调整", text(school.getChildAt(1), R.id.title_txt)); // newest first
        assertEquals(4, school.getCount()); // header, two notices, footer
        tap(school, "关于2014年清明节放假的通知");
        NoticeDetailActivity detail = follow(NoticeDetailActivity.class);
        assertEquals("关于2014年清明节放假的通知", text(detail, R.id.title_txt));
        assertEquals("2014-03-28 09:00:00", text(detail, R.id.time_txt));
        // The notice body is loaded into the WebView as data, so the data last passed in is
        // compared directly with the notice text.
        WebView body = detail.findViewById(R.id.notice_webview);
        assertEquals("清明节放假时间为4月5日至4月7日，4月8日正常上课。",
                shadowOf(body).getLastLoadDataWithBaseURL().data);

        // With the server down the list can only come from what the first visit cached. Tapping a
        // cached row still opens its detail.
        server.stop();
        click(main, R.id.school_notice_panel);
        ListView cached = list(follow(SchoolNoticeActivity.class));
        row(cached, "图书馆开放时间调整");
        tap(cached, "关于2014年清明节放假的通知");
        assertEquals("关于2014年清明节放假的通知", text(follow(NoticeDetailActivity.class), R.id.title_txt));
    }

    @Test
    public void myNoticesOfCommentsLikesAndApplicationsOpenTheTopicOrTheCircle() {
        // 张伟 makes a circle that needs his approval and posts a topic in it
        signInAs("1301001");
        // Three sign-ins take part. 张伟 makes a circle that needs approval and posts a topic in it;
        // 王芳 likes it, comments and applies to join; then 张伟 finds one row per event, and the rows
        // open the same post_id and circle_id.
        click(main, R.id.circle_tab);
        click(main, R.id.add_btn);
        JoinCircleActivity join = follow(JoinCircleActivity.class);
        click(join, R.id.create_btn);
        CreateCircleActivity create = follow(CreateCircleActivity.class);
        type(create, R.id.name_edt, "摄影社");
        type(create, R.id.brief_edt, "一起拍照");
        ((CheckBox) create.findViewById(R.id.permission_btn)).setChecked(true);
        click(create, R.id.create_btn);
        waitFor("the circle to be made", create::isFinishing);
        // Hands the join screen the OK result of the finished create screen, as returning from it
        // would.
        shadowOf(join).receiveResult(create.getIntent(), Activity.RESULT_OK, null);
        CircleActivity circle = openCircle(join, "摄影社");
        click(circle, R.id.post_btn);
        PostTopicActivity post = follow(PostTopicActivity.class);
        type(post, R.id.title_txt, "招新");
        type(post, R.id.content_txt, "欢迎加入");
        click(post, R.id.post_btn);
        waitFor("the topic to be posted", post::isFinishing);

        // 王芳 likes and comments on the topic from the home feed, then applies to join the circle
        signInAs("1301002");
        click(main, R.id.home_tab);
        tap((ListView) main.findViewById(R.id.new_topic_list), "招新");
        TopicActivity topic = follow(TopicActivity.class);
        waitFor("the topic", () -> "招新".equals(text(topic, R.id.title_txt)));
        click(topic, R.id.like_panel);
        waitFor("the like", () -> "1".equals(text(topic, R.id.like_num_txt)));
        type(topic, R.id.comment_edt, "我想参加");
        click(topic, R.id.send_btn);
        waitFor("the comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        click(main, R.id.circle_tab);
        click(main, R.id.add_btn);
        CircleActivity applying = openCircle(follow(JoinCircleActivity.class), "摄影社");
        click(applying, R.id.apply_btn);
        // The verifying label shows once the application is pending.
        waitFor("the application", () -> applying.findViewById(R.id.verifying_txt).getVisibility() == View.VISIBLE);

        signInAs("1301001");
        click(main, R.id.notice_panel);
        ListView notices = list(follow(CommonNoticeActivity.class));
        row(notices, "王芳 赞了你的帖子《招新》【赞】");
        tap(notices, "王芳 评论了你的帖子《招新》：我想参加【评论】");
        // The comment row opens TopicActivity on the same post_id 王芳 saw. The application row
        // opens the circle 张伟 made.
        assertEquals(topic.getIntent().getStringExtra("post_id"), next(TopicActivity.class).getStringExtra("post_id"));
        tap(notices, "王芳 申请加入圈子「摄影社」【审核通知】");
        assertEquals(circle.getIntent().getStringExtra("circle_id"),
                next(CircleActivity.class).getStringExtra("circle_id"));
    }

    @Test
    public void journalsListTheirPagesAsImagesCachedOnStorageAndShowThemFullScreen() {
        // The first issue has three pages. Each page is downloaded, saved under xidian on external
        // storage and shown scaled to the screen width.
        signInAs("1301001");
        click(main, R.id.journal_panel);
        ListView journals = list(follow(JournalActivity.class));
        row(journals, "校园月刊 第一期");
        assertEquals("校园月刊 第二期", text(journals.getChildAt(1), R.id.title_txt));
        tap(journals, "校园月刊 第一期");
        JournalDetailActivity detail = follow(JournalDetailActivity.class);
        ListView pages = detail.findViewById(R.id.journal_img_list);
        waitFor("the three pages", () -> pages.getChildCount() == 3 && page(pages.getChildAt(0))
                && page(pages.getChildAt(1)) && page(pages.getChildAt(2)));
        File sdcard = Environment.getExternalStorageDirectory();
        assertTrue(new File(sdcard, "xidian/magazine1_3.png").isFile());
        File first = new File(sdcard, "xidian/magazine1_1.png");
        assertTrue(first.delete());
        // Position 0's row is reused as the convert view for position 1. That row now shows page 2
        // while page 1, whose file was just deleted, downloads again.
        View recycled = pages.getAdapter().getView(1, pages.getAdapter().getView(0, null, pages), pages);
        Drawable second = ((ImageView) recycled.findViewById(R.id.picture_img)).getDrawable();
        waitFor("the first page downloaded again", first::isFile);
        // A fixed second gives the late page-1 download time to land in the reused row. The
        // assertion after it proves the row still shows page 2's drawable.
        long end = System.currentTimeMillis() + 1000;
        waitFor("the first page's late download", () -> System.currentTimeMillis() > end);
        assertSame(second, ((ImageView) recycled.findViewById(R.id.picture_img)).getDrawable());

        // Clicking page 2 opens a full-screen pager of all 3 pages at index 1. That page is also
        // cached under the package's cache/images folder.
        pages.performItemClick(pages.getChildAt(1), 1, 1);
        View panel = detail.findViewById(R.id.picture_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewPager full = detail.findViewById(R.id.tab_content);
        assertEquals(3, full.getAdapter().getCount());
        assertEquals(1, full.getCurrentItem());
        waitFor("the full-screen page", () -> page(pageShowing(full, "2/3")));
        assertTrue(new File(sdcard, "com.lorredor.xiaoneitong/cache/images/magazine1_2.png").isFile());
        // A touch on the pager hides the full-screen panel again.
        touch(full);
        assertEquals(View.GONE, panel.getVisibility());

        // Three failures follow, and each shows the same toast: the detail route answering flag 0,
        // the list route answering flag 0, and the server stopped.
        server.failRoute("magazine/get", "{\"flag\":0}");
        tap(journals, "校园月刊 第一期");
        follow(JournalDetailActivity.class);
        waitFor("the detail's failure", () -> "获取院刊失败".equals(ShadowToast.getTextOfLatestToast()));
        // The toast record is reset before each failure so that the next wait needs a new toast.
        ShadowToast.reset();
        server.failRoute("magazine/gets", "{\"flag\":0}");
        click(main, R.id.journal_panel);
        follow(JournalActivity.class);
        waitFor("the list's failure", () -> "获取院刊失败".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        server.stop();
        click(main, R.id.journal_panel);
        follow(JournalActivity.class);
        waitFor("the failure", () -> "获取院刊失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void conversationsShowUnreadCountsOpenTheChatAndShowTheCacheOffline() throws Exception {
        // 王芳 sends one message first, so 张伟's conversation row shows 1 unread. Opening the chat
        // starts ChatActivity with her nickname, id 102 and a non-empty MID, after which the count
        // goes.
        send("1301002", "张伟", "在吗");
        signInAs("1301001");
        click(main, R.id.message_panel);
        MessageActivity messages = follow(MessageActivity.class);
        View row = row(list(messages), "王芳");
        assertEquals(View.VISIBLE, row.findViewById(R.id.num_txt).getVisibility());
        assertEquals("1", text(row, R.id.num_txt));
        tap(list(messages), "王芳");
        Intent chat = next(ChatActivity.class);
        assertEquals("王芳", chat.getStringExtra(ChatActivity.NICKNAME_KEY));
        assertEquals("102", chat.getStringExtra(ChatActivity.TO_KEY));
        assertTrue(chat.getStringExtra(ChatActivity.MID_KEY).length() > 0);
        waitFor("the count to go", () -> row(list(messages), "王芳").findViewById(R.id.num_txt).getVisibility() == View.GONE);
        click(messages, R.id.contact_btn);
        next(ContactActivity.class);

        // Offline, the conversation list still shows the row from its cache.
        server.stop();
        click(main, R.id.message_panel);
        row(list(follow(MessageActivity.class)), "王芳");
    }

    @Test
    public void chatShowsHistoryWithTimeRowsSendsWithEmojiGetsNewMessagesAndOpensThePartnersProfile() throws Exception {
        send("1301002", "张伟", "早上好");
        signInAs("1301001");
        click(main, R.id.message_panel);
        tap(list(follow(MessageActivity.class)), "王芳");
        ChatActivity chat = chat(follow(ChatActivity.class));
        assertEquals("王芳", text(chat, R.id.title_txt));
        ListView list = chat.findViewById(R.id.chat_list);
        View history = row(list, "早上好");
        assertEquals(View.VISIBLE, history.findViewById(R.id.friend_panel).getVisibility());
        // The time row shows month and day. It equals today because the message was sent at the
        // start of this test.
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        assertEquals(today, text(list.getChildAt(0), R.id.time_txt));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.time_panel).getVisibility());

        click(chat, R.id.send_btn);
        assertEquals("请输入发送内容", ShadowToast.getTextOfLatestToast());
        EditText input = chat.findViewById(R.id.input_edt);
        input.append("收到");
        click(chat, R.id.emotion_btn);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_face_container).getVisibility());
        // Idling lets the emoji pager build its first grid before that grid is searched for.
        idleFor(100);
        ((AdapterView<?>) chat.findViewById(R.id.vPager).findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // Grid item 0 appends its code [ee_1] after the typed text.
        assertEquals("收到[ee_1]", input.getText().toString());
        click(chat, R.id.send_btn);
        View mine = row(list, "收到[ee_1]");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.me_panel).getVisibility());
        // images counts the image spans in the text: the [ee_1] code is drawn as one picture.
        assertEquals(1, images(((TextView) mine.findViewById(R.id.me_msg_txt)).getText()));
        assertEquals("", input.getText().toString());

        // send signs 王芳 in, which closes this test's Main; 张伟 is then brought back. The chat
        // opened earlier keeps running throughout.
        send("1301002", "张伟", "晚上见");
        signInAs("1301001");
        ((Thread) field(chat, "mThread")).interrupt(); // the 60 s poll comes now
        View arrived = row(list, "晚上见");
        arrived.findViewById(R.id.friend_img).performClick();
        ProfileActivity profile = launch(ProfileActivity.class, next(ProfileActivity.class));
        assertEquals("102", profile.getIntent().getStringExtra(ProfileActivity.USER_ID_KEY));
        waitFor("the profile", () -> "王芳".equals(text(profile, R.id.name_txt)));

        // With the history route failing, a new chat still shows the rows cached by the first
        // chat.
        server.failRoute("message/post", "{\"flag\":0}");
        ChatActivity cached = chat(launch(ChatActivity.class, chat.getIntent()));
        row((ListView) cached.findViewById(R.id.chat_list), "早上好");

        // null removes the failure, so the history route answers normally again.
        server.failRoute("message/post", null);
        ChatActivity left;
        synchronized (server) { // the stand-in answers only under its lock, so the history comes after finish()
            left = chat(launch(ChatActivity.class, chat.getIntent()));
            left.finish(); // back before the history arrives: no poll starts
        }
        waitFor("the history", () -> ((ListView) left.findViewById(R.id.chat_list)).getAdapter().getCount() > 0);
        // The history still fills the finished screen's list, but mThread was never set, so no
        // poll thread outlives the screen.
        assertNull(field(left, "mThread"));
    }

    @Test
    public void contactsListClassesWithCountsAndMembersOnExpandActiveToChatInactiveToast() {
        signInAs("1301001");
        click(main, R.id.message_panel);
        click(follow(MessageActivity.class), R.id.contact_btn);
        ContactActivity contacts = follow(ContactActivity.class);
        ListView classes = contacts.findViewById(R.id.contact_list);
        // Each class shows active over total members, 2 of 3 and 1 of 3.
        assertEquals("2/3", text(row(classes, "计算机科学与技术1班"), R.id.num_txt));
        assertEquals("1/3", text(row(classes, "计算机科学与技术2班"), R.id.num_txt));
        // A flag 1 refusal with an empty msg only closes the loading dialog. Once the route works
        // again, expanding the class shows each member's status and brief.
        server.failRoute("passport/listbycid", "{\"flag\":1,\"msg\":\"\"}");
        tap(classes, "计算机科学与技术1班");
        waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        server.failRoute("passport/listbycid", null);
        tap(classes, "计算机科学与技术1班");
        assertEquals("[已激活]", text(row(classes, "王芳"), R.id.status_txt));
        assertEquals("图书馆常驻", text(row(classes, "王芳"), R.id.brief_txt));
        assertEquals("[未激活]", text(row(classes, "李娜"), R.id.status_txt));

        // Tapping an inactive member toasts and starts nothing. An active member opens the chat
        // with her nickname and id.
        tap(classes, "李娜");
        assertEquals("该用户未激活", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(classes, "王芳");
        Intent chat = next(ChatActivity.class);
        assertEquals("王芳", chat.getStringExtra(ChatActivity.NICKNAME_KEY));
        assertEquals("102", chat.getStringExtra(ChatActivity.TO_KEY));
    }

    // ---- the app's flows ----

    /** Signs a seeded user in and, once the counts have come, shows the notices tab. */
    private void signInAs(String rolenum) {
        // Only one Main is kept at a time, so the old one is closed before another user signs in.
        // The total badge becoming visible shows the counts have loaded before the notices tab is
        // opened.
        closeMain();
        main = signIn(rolenum);
        waitFor("the notice counts", () -> main.findViewById(R.id.num_txt).getVisibility() == View.VISIBLE);
        click(main, R.id.notice_tab);
    }

    /** A user sends a message to a classmate, chosen in the contacts from the notices tab. */
    private void send(String rolenum, String toName, String message) throws InterruptedException {
        signInAs(rolenum);
        click(main, R.id.message_panel);
        click(follow(MessageActivity.class), R.id.contact_btn);
        ListView classes = follow(ContactActivity.class).findViewById(R.id.contact_list);
        tap(classes, "计算机科学与技术1班");
        tap(classes, toName);
        ChatActivity chat = follow(ChatActivity.class);
        // A set mThread shows the chat has finished starting before text is typed. The cleared
        // input shows the message was sent, and closeChat then joins the poll thread.
        waitFor("the chat", () -> field(chat, "mThread") != null);
        type(chat, R.id.input_edt, message);
        click(chat, R.id.send_btn);
        waitFor("the message to go", () -> text(chat, R.id.input_edt).isEmpty());
        closeChat(chat);
    }

    private CircleActivity openCircle(JoinCircleActivity join, String name) {
        tap((ListView) join.findViewById(R.id.circle_list), name);
        CircleActivity circle = follow(CircleActivity.class);
        waitFor("the circle", () -> name.equals(text(circle, R.id.name_txt)));
        return circle;
    }

    private ChatActivity chat(ChatActivity chat) {
        // Registers the chat so that closeScreens closes it and joins its poll after the test.
        chats.add(chat);
        return chat;
    }

    private void closeMain() {
        if (main != null) {
            close(main);
            main = null;
        }
    }

    /** Closes a chat; its poll thread ends with it. */
    private static void closeChat(ChatActivity chat) throws InterruptedException {
        // The thread is read before the close so that it can still be joined afterwards. The join
        // waits at most five seconds and fails the test if the thread is still alive.
        Thread poll = (Thread) field(chat, "mThread");
        close(chat);
        if (poll != null) {
            poll.join(5000);
            assertFalse(poll.isAlive());
        }
    }

    private static Object field(Object owner, String name) {
        try {
            // Only the exact class's own declared fields are searched, not its superclasses. Any
            // reflection failure becomes an IllegalStateException, so a renamed field fails
            // loudly.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- views ----

    private static ListView list(Activity activity) {
        // Tries the notice, journal and message list ids in that order and returns the first one
        // present. Any other screen fails with an AssertionError.
        for (int id : new int[] { R.id.notice_list, R.id.journal_list, R.id.message_list }) {
            if (activity.findViewById(id) != null) {
                return activity.findViewById(id);
            }
        }
        throw new AssertionError("no list");
    }

    /** Whether a row or page shows a journal page (120 × 160) at screen width, not the placeholder. */
    private static boolean page(View view) {
        // A page counts as shown only when it is a bitmap whose height is 4/3 of the screen width,
        // a 120 x 160 page scaled to width. For example, screenWidth 720 gives 960; a placeholder
        // or an unscaled bitmap gives false.
        if (view == null || !(((ImageView) view.findViewById(R.id.picture_img)).getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) view.findViewById(R.id.picture_img)).getDrawable();
        return shown.getBitmap().getHeight() == BitmapManager.screenWidth * 4 / 3;
    }
}
