package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.data.CheckedFile;
import com.lorredor.util.UserManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Topics (T1–T6): circles and topics are set up through the app's own screens. */
@Config(qualifiers = "w360dp-h1600dp")
public class TopicTest extends AppTestBase {

    private MainActivity main;

    @After
    public void closeMain() {
        if (main != null) {
            close(main);
            main = null;
        }
    }

    @Test
    public void topicShowsPostAuthorCircleCountsCommentsAndImages() throws Exception {
        CircleActivity circle = newCircle("摄影社");
        postTopic(circle, "秋天的校园", picture("a.png"), picture("b.png"));
        comment(openTopic(circle, "秋天的校园"), "真好看");

        TopicActivity topic = openTopic(circle, "秋天的校园");
        assertEquals("秋天的校园的正文", text(topic, R.id.content_txt));
        assertEquals("张伟", text(topic, R.id.creator_txt));
        assertEquals("来自于圈子摄影社", text(topic, R.id.group_txt));
        assertEquals("0", text(topic, R.id.like_num_txt));
        assertEquals("1", text(topic, R.id.comment_num_txt));
        assertEquals("张伟", text(row(list(topic), "真好看"), R.id.name_txt));
        ViewPager pager = topic.findViewById(R.id.image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        waitFor("the first picture", () -> shown(pager.getChildAt(0)));
    }

    @Test
    public void likeOnceFromTopicAndFromPostRows() {
        CircleActivity circle = newCircle("晨跑团");
        postTopic(circle, "早操");
        postTopic(circle, "晚自习");
        TopicActivity topic = openTopic(circle, "早操");
        server.failRoute("post/like", "<html>服务器错误</html>");
        click(topic, R.id.like_panel);
        waitFor("the like's failure", () -> "点赞失败".equals(ShadowToast.getTextOfLatestToast()));
        server.failRoute("post/like", null);
        click(topic, R.id.like_panel);
        waitFor("the like", () -> text(topic, R.id.like_num_txt).equals("1"));
        int toasts = ShadowToast.shownToastCount();
        click(topic, R.id.like_panel);
        pause(300);
        assertEquals("1", text(topic, R.id.like_num_txt));
        assertEquals(toasts, ShadowToast.shownToastCount());
        topic.finish();

        row(list(circle), "早操").findViewById(R.id.like_img).performClick();
        waitFor("the refusal", () -> "你已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        View other = row(list(circle), "晚自习");
        other.findViewById(R.id.like_img).performClick();
        waitFor("the row's like", () -> text(other, R.id.like_num_txt).equals("1"));
        server.failRoute("post/like", "<html>服务器错误</html>");
        other.findViewById(R.id.like_img).performClick();
        waitFor("the like's failure", () -> "点赞失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(other, R.id.like_num_txt));
    }

    @Test
    public void commentWithEmojiPanelAndReplyToAnothersComment() {
        CircleActivity circle = newCircle("篮球社");
        postTopic(circle, "周末约球");
        TopicActivity topic = openTopic(circle, "周末约球");
        EditText edit = topic.findViewById(R.id.comment_edt);
        click(topic, R.id.emotion_btn);
        assertEquals(View.VISIBLE, topic.findViewById(R.id.ll_face_container).getVisibility());
        idleFor(100);
        AdapterView<?> faces = topic.findViewById(R.id.vPager).findViewById(R.id.gridview);
        edit.append("来了");
        faces.performItemClick(null, 0, 0);
        faces.performItemClick(null, 1, 1);
        assertEquals("来了[ee_1][ee_2]", edit.getText().toString());
        assertEquals(2, images(edit.getText()));
        faces.performItemClick(null, 20, 20); // the delete key takes the last code whole
        assertEquals("来了[ee_1]", edit.getText().toString());
        click(topic, R.id.send_btn);
        View mine = row(list(topic), "来了[ee_1]");
        assertEquals(1, images(((TextView) mine.findViewById(R.id.comment_txt)).getText()));
        tap(list(topic), "来了[ee_1]"); // one's own comment is not replied to
        assertEquals("", edit.getText().toString());

        signIn("1301002", "王芳");
        tap((ListView) main.findViewById(R.id.new_topic_list), "周末约球");
        TopicActivity other = follow(TopicActivity.class);
        tap(list(other), "来了[ee_1]");
        EditText reply = other.findViewById(R.id.comment_edt);
        assertEquals("回复张伟:", reply.getText().toString());
        reply.append("好的");
        click(other, R.id.send_btn);
        row(list(other), "回复张伟:好的");
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, other.findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void deleteOwnCommentByLongPressAndOwnTopic() {
        CircleActivity circle = newCircle("失物招领");
        postTopic(circle, "捡到雨伞");
        TopicActivity topic = openTopic(circle, "捡到雨伞");
        comment(topic, "蓝色的");
        comment(topic, "在图书馆");
        row(list(topic), "蓝色的").performLongClick();
        confirm("您确定要该评论吗？");
        waitFor("the comment to go", () -> !shows(list(topic), "蓝色的"));
        assertTrue(shows(list(topic), "在图书馆"));

        click(topic, R.id.delete_btn);
        confirm("您确定要删除此帖吗？");
        waitFor("the topic to close", topic::isFinishing);
        assertEquals("删除帖子成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedImageOpensFullScreenPagerAndEachPictureIsDownloadedOnce() throws Exception {
        CircleActivity circle = newCircle("旅行社");
        postTopic(circle, "游记", picture("a.png"), picture("b.png"));
        File cache = new File(Environment.getExternalStorageDirectory(), "com.lorredor.xiaoneitong/cache/images");
        for (int visit = 0; visit < 2; visit++) {
            TopicActivity topic = openTopic(circle, "游记");
            ViewPager pager = topic.findViewById(R.id.image_pager);
            waitFor("the topic's picture", () -> shown(pager.getChildAt(0)));
            assertEquals(visit == 0 ? 1 : 0, downloaded(cache));
            touch(pager);
            assertEquals(View.VISIBLE, topic.findViewById(R.id.picture_panel).getVisibility());
            ViewPager full = topic.findViewById(R.id.tab_content);
            assertEquals(2, full.getAdapter().getCount());
            waitFor("the first full-screen picture", () -> shown(pageShowing(full, "1/2")));
            full.setCurrentItem(1);
            waitFor("the second full-screen picture", () -> shown(pageShowing(full, "2/2")));
            assertEquals(visit == 0 ? 1 : 0, downloaded(cache));
            topic.onBackPressed();
            assertEquals(View.GONE, topic.findViewById(R.id.picture_panel).getVisibility());
            topic.finish();
        }
    }

    @Test
    public void commentActivityListsAPostsCommentsByPagesAndTheTopicsNextPageFailsOffline() {
        CircleActivity circle = newCircle("征文社");
        postTopic(circle, "征文");
        TopicActivity topic = openTopic(circle, "征文");
        for (int i = 1; i <= 11; i++) {
            comment(topic, "第" + i + "条");
        }
        Intent intent = new Intent().putExtra(CommentActivity.PID_KEY,
                topic.getIntent().getStringExtra(TopicActivity.POST_ID_KEY));
        CommentActivity comments = launch(CommentActivity.class, intent);
        ListView list = list(comments);
        row(list, "第10条");
        assertEquals(12, list.getCount()); // header, 10 comments, footer
        row(list, "加载更多").performClick();
        row(list, "第11条");
        assertEquals(13, list.getCount());
        assertTrue(shows(list, "第1条"));

        ListView again = list(openTopic(circle, "征文"));
        View footer = again.getAdapter().getView(again.getCount() - 1, null, again);
        server.stop();
        footer.performClick();
        waitFor("the failure", () -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(footer, "加载更多"));
    }

    // ---- the app's flows, as a user goes through them ----

    private void signIn(String rolenum, String name) {
        closeMain();
        main = signIn(rolenum);
        waitFor(name + " signed in", () -> name.equals(UserManager.getInstance(main).getUserInfo().nickName));
    }

    /** Signs 1301001 in and makes a circle from the circles tab; returns the circle's page. */
    private CircleActivity newCircle(String name) {
        signIn("1301001", "张伟");
        click(main, R.id.circle_tab);
        click(main, R.id.add_btn);
        JoinCircleActivity join = follow(JoinCircleActivity.class);
        click(join, R.id.create_btn);
        CreateCircleActivity create = follow(CreateCircleActivity.class);
        type(create, R.id.name_edt, name);
        type(create, R.id.brief_edt, name + "的简介");
        click(create, R.id.create_btn);
        returnResult(join, create);
        tap(list(join), name);
        CircleActivity circle = follow(CircleActivity.class);
        waitFor("the circle", () -> name.equals(text(circle, R.id.name_txt)));
        return circle;
    }

    /** Posts a topic from the circle's page, with pictures handed back by the picture picker. */
    private void postTopic(CircleActivity circle, String title, File... pictures) {
        click(circle, R.id.post_btn);
        PostTopicActivity post = follow(PostTopicActivity.class);
        type(post, R.id.title_txt, title);
        type(post, R.id.content_txt, title + "的正文");
        if (pictures.length > 0) {
            click(post, R.id.gallery_btn);
            Intent picker = next(FileImportActivity.class);
            ArrayList<CheckedFile> files = new ArrayList<CheckedFile>();
            for (File picture : pictures) {
                CheckedFile file = new CheckedFile();
                file.setFilePath(picture.getPath());
                files.add(file);
            }
            shadowOf(post).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("file_path_key", files));
        }
        click(post, R.id.post_btn);
        returnResult(circle, post);
        row(list(circle), title);
    }

    private TopicActivity openTopic(CircleActivity circle, String title) {
        tap(list(circle), title);
        TopicActivity topic = follow(TopicActivity.class);
        waitFor("the topic", () -> title.equals(text(topic, R.id.title_txt)));
        return topic;
    }

    private static void comment(TopicActivity topic, String body) {
        ((EditText) topic.findViewById(R.id.comment_edt)).append(body);
        click(topic, R.id.send_btn);
        row(list(topic), body);
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "删除"
    }

    private static File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    // ---- views ----

    private static ListView list(Activity activity) {
        View list = activity.findViewById(R.id.comment_list);
        list = list != null ? list : activity.findViewById(R.id.post_list);
        return (ListView) (list != null ? list : activity.findViewById(R.id.circle_list));
    }

    private static boolean shown(View page) {
        return page != null && ((ImageView) page.findViewById(R.id.picture_img)).getDrawable() != null;
    }

    /** How many of the topic's pictures (60 wide) were written to the storage cache since the last call. */
    private static int downloaded(File cache) throws Exception {
        int written = 0;
        for (File file : cache.listFiles()) {
            if (ImageIO.read(file).getWidth() == 60 && file.lastModified() != 1000000000L) {
                file.setLastModified(1000000000L);
                written++;
            }
        }
        return written;
    }

    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("a pause", () -> System.currentTimeMillis() > end);
    }
}
