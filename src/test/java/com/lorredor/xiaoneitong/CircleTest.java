/*
 * End-to-end tests of the circle (group) features: the home feed, my circles and all circles
 * lists, creating, joining, applying, editing, quitting, deleting, managing members and posting
 * topics with pictures. Each test signs users in through the login screen and creates its data
 * through the app's own screens. It then waits on the main looper until the lists and toasts show
 * what the backend returned. failRoute makes one route answer with an error body, to check how a
 * screen reacts, and is passed null before the successful retry. Gallery supplies the media store
 * for the picture-picking test, and the private helpers open circles, post topics and tap, page or
 * pull lists.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorredor.data.CircleItem;
import com.lorredor.data.HomeMsgItem;
import com.lorredor.data.MemberItem;
import com.lorredor.data.PictureDescriptor;
import com.lorredor.ui.PictureGridAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CircleTest extends AppTestBase {

    /**
     * Every MainActivity opened by main(); each can run background threads, so all are closed
     * after the test.
     */
    private final List<MainActivity> mains = new ArrayList<MainActivity>();

    @After
    public void closeMains() {
        // Closing through pause, stop and destroy keeps one test's screens from acting after their
        // backend has stopped.
        for (MainActivity main : mains) {
            close(main);
        }
    }

    @Test
    public void homeFeedShowsNewestTopicsPagesRefreshesAndOpensATopic() {
        // This first sign-in only sets the current user, so the helpers below can create the
        // circle and topics as that user.
        main("1301001");
        Intent post = postIntent(openCircle(makeCircle("读书会", false)));
        for (int i = 1; i <= 11; i++) {
            postTopic(post, "话题" + i);
        }
        // Signing in again opens a new main screen, which loads the feed after the eleven topics
        // exist.
        MainActivity main = main("1301001");
        ListView list = main.findViewById(R.id.new_topic_list);
        // 12 rows are ten topics plus one row before them and the footer after them, so only ten
        // of the eleven arrive on the first page.
        waitFor("the first page", () -> list.getCount() == 12);
        // Newest first: position 1 holds topic 11 and position 10 holds topic 2.
        assertEquals("话题11", ((HomeMsgItem) list.getItemAtPosition(1)).title);
        assertEquals("话题2", ((HomeMsgItem) list.getItemAtPosition(10)).title);

        // The footer tap loads the second page, which holds the one remaining topic, so the count
        // grows from 12 to 13.
        more(list);
        waitFor("the next page", () -> list.getCount() == 13);
        assertEquals("话题1", ((HomeMsgItem) list.getItemAtPosition(11)).title);

        // Position 2 is topic 10; the started intent is read directly because the topic screen is
        // not run here.
        tap(list, 2);
        Intent topic = nextStarted();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(((HomeMsgItem) list.getItemAtPosition(2)).id, topic.getStringExtra("post_id"));

        postTopic(post, "话题12");
        pull(list);
        // A refresh reloads only the first page: the new topic 12 moves to position 1, and the
        // count drops back to 12.
        waitFor("the refreshed feed", () -> ((HomeMsgItem) list.getItemAtPosition(1)).title.equals("话题12"));
        assertEquals(12, list.getCount());

        // The home route now answers with an HTML page, so the refresh fails.
        server.failRoute("group/home", "<html>服务器错误</html>");
        pull(list);
        // The header shows the refreshing text right after the pull, before any reply has been
        // handled.
        assertEquals("正在刷新…", text(list, R.id.tv_listview_header_state));
        // Once the failed reply is handled, the header has to return to its pull-to-refresh text,
        // or the spinner would stay on.
        waitFor("the spinner to stop", () -> text(list, R.id.tv_listview_header_state).equals("下拉刷新"));
    }

    @Test
    public void myCirclesListPagesRefreshesAndOpensACircle() {
        main("1301001");
        for (int i = 1; i <= 11; i++) {
            makeCircle("圈子" + i, false);
        }
        MainActivity main = main("1301001");
        click(main, R.id.circle_tab);
        ListView list = main.findViewById(R.id.circle_list);
        // Eleven circles give ten on the first page plus the two rows around them, which makes 12.
        waitFor("my circles", () -> list.getCount() == 12);
        assertEquals("圈子11", ((CircleItem) list.getItemAtPosition(1)).name);
        more(list);
        waitFor("the next page", () -> list.getCount() == 13);
        assertEquals("圈子1", ((CircleItem) list.getItemAtPosition(11)).name);

        // Position 2 is the second newest circle, so the circle screen must show that circle's
        // name.
        tap(list, 2);
        CircleActivity circle = follow(CircleActivity.class);
        waitFor("the circle", () -> text(circle, R.id.name_txt).equals("圈子10"));
        assertEquals("简介", text(circle, R.id.brief_txt));

        makeCircle("圈子12", false);
        pull(list);
        // Like the home feed, the refresh reloads only the first page, so the newest circle is at
        // position 1 and the count is back to 12.
        waitFor("the refreshed list", () -> ((CircleItem) list.getItemAtPosition(1)).name.equals("圈子12"));
        assertEquals(12, list.getCount());
    }

    @Test
    public void allCirclesFromThePlusButtonListPagesAndOpenACircle() {
        MainActivity main = main("1301001");
        for (int i = 1; i <= 11; i++) {
            makeCircle("圈子" + i, false);
        }
        click(main, R.id.circle_tab);
        click(main, R.id.add_btn);
        JoinCircleActivity join = follow(JoinCircleActivity.class);
        ListView list = join.findViewById(R.id.circle_list);
        waitFor("all circles", () -> list.getCount() == 12);
        assertEquals("圈子11", ((CircleItem) list.getItemAtPosition(1)).name);
        more(list);
        waitFor("the next page", () -> list.getCount() == 13);
        assertEquals("圈子1", ((CircleItem) list.getItemAtPosition(11)).name);

        // Position 11 is the one circle on the second page, the oldest, so paging must have loaded
        // it before this tap.
        tap(list, 11);
        CircleActivity circle = follow(CircleActivity.class);
        waitFor("the circle", () -> text(circle, R.id.name_txt).equals("圈子1"));
    }

    @Test
    public void createACircleChecksItsFieldsAndReloadsAllCircles() {
        MainActivity main = main("1301001");
        click(main, R.id.circle_tab);
        click(main, R.id.add_btn);
        JoinCircleActivity join = follow(JoinCircleActivity.class);
        ListView list = join.findViewById(R.id.circle_list);
        click(join, R.id.create_btn);
        CreateCircleActivity create = follow(CreateCircleActivity.class);

        // Empty fields are checked in order, name first and then brief, before any request is
        // sent.
        click(create, R.id.create_btn);
        assertEquals(create.getString(R.string.name_is_null), ShadowToast.getTextOfLatestToast());
        type(create, R.id.name_edt, "摄影社");
        click(create, R.id.create_btn);
        assertEquals(create.getString(R.string.brief_is_null), ShadowToast.getTextOfLatestToast());
        type(create, R.id.brief_edt, "简介");
        // Clicking the permission box toggles it.
        click(create, R.id.permission_btn);
        server.failRoute("group/create", "<html>502</html>");
        click(create, R.id.create_btn);
        // An HTML reply from the create route shows the generic failure toast, and the screen
        // stays open so the user can retry.
        waitFor("the failure", () -> create.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
        server.failRoute("group/create", null);
        click(create, R.id.create_btn);
        waitFor("the circle to be made", create::isFinishing);
        assertEquals(create.getString(R.string.create_group_success), ShadowToast.getTextOfLatestToast());
        // Handing the result back makes the all-circles list reload, and the new circle appears at
        // row 1 as the newest.
        returnResult(join, create);
        waitFor("the reloaded list", () -> rowOf(list, "摄影社") == 1);

        click(join, R.id.create_btn);
        CreateCircleActivity again = follow(CreateCircleActivity.class);
        type(again, R.id.name_edt, "摄影社");
        type(again, R.id.brief_edt, "另一个");
        click(again, R.id.create_btn);
        // The same name again is refused; the toast text is the one expected from the backend's
        // refusal, and the screen stays open.
        waitFor("the refusal", () -> "圈子名称已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void circlePageShowsBriefPostsInPagesAndActionsByRelation() {
        main("1301001");
        CircleActivity own = openCircle(makeCircle("摄影社", true));
        // The owner sees the post button and no apply button; a non-member is checked below.
        assertTrue(shown(own, R.id.post_btn));
        assertFalse(shown(own, R.id.apply_btn));
        Intent post = postIntent(own);
        for (int i = 1; i <= 11; i++) {
            postTopic(post, "话题" + i);
        }

        CircleActivity circle = openCircle("摄影社");
        assertEquals("简介", text(circle, R.id.brief_txt));
        waitFor("the avatar", () -> circle.findViewById(R.id.figure_img).getBackground() != null);
        ListView list = circle.findViewById(R.id.post_list);
        // 13 rows here: ten posts plus three non-post rows, two before the posts and one after, so
        // position 2 holds the newest post.
        waitFor("the posts", () -> list.getCount() == 13);
        // The footer loads the eleventh post, which brings the count to 14.
        more(list);
        waitFor("the next page", () -> list.getCount() == 14);
        tap(list, 2);
        TopicActivity topic = follow(TopicActivity.class);
        waitFor("the topic", () -> text(topic, R.id.title_txt).equals("话题11"));

        main("1301002");
        CircleActivity other = openCircle("摄影社");
        // A non-member sees only the apply button; the verifying text stays hidden until that user
        // has applied.
        assertTrue(shown(other, R.id.apply_btn));
        assertFalse(shown(other, R.id.post_btn));
        assertFalse(shown(other, R.id.verifying_txt));
    }

    @Test
    public void joinAnOpenCircleAndApplyToAnApprovalCircleWithANoticeToTheOwner() {
        main("1301001");
        makeCircle("篮球队", false);
        makeCircle("摄影社", true);

        main("1301002");
        CircleActivity open = openCircle("篮球队");
        // The open circle accepts the join at once, so the post button replaces the apply button.
        click(open, R.id.apply_btn);
        waitFor("membership", () -> shown(open, R.id.post_btn));
        assertFalse(shown(open, R.id.apply_btn));
        assertEquals(open.getString(R.string.join_success), ShadowToast.getTextOfLatestToast());

        CircleActivity approval = openCircle("摄影社");
        click(approval, R.id.apply_btn);
        // The approval circle keeps the applicant out and shows the verifying text instead of the
        // post button.
        waitFor("the application", () -> shown(approval, R.id.verifying_txt));
        assertFalse(shown(approval, R.id.post_btn));
        assertEquals(open.getString(R.string.apply_success), ShadowToast.getTextOfLatestToast());
        // Opening the circle again shows the same state, so the pending application comes from the
        // backend, not the screen.
        assertTrue(shown(openCircle("摄影社"), R.id.verifying_txt));

        MainActivity owner = main("1301001");
        click(owner, R.id.notice_tab);
        // The notice count appears only after the owner's notice tab has loaded the applicant's
        // notice.
        waitFor("the owner's notice", () -> shown(owner, R.id.notice_num_txt)
                && text(owner, R.id.notice_num_txt).equals("1"));

        main("1302001");
        CircleActivity failing = openCircle("篮球队");
        server.failRoute("group/join", "<html>服务器错误</html>");
        click(failing, R.id.apply_btn);
        waitFor("the failure", () -> open.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After a failed join the apply button stays visible, so the user can try again.
        assertTrue(shown(failing, R.id.apply_btn));
    }

    @Test
    public void circleSettingsShowTheCircleAndLetTheOwnerEditBriefAndAvatar() throws IOException {
        main("1301001");
        CircleActivity circle = openCircle(makeCircle("摄影社", true));
        click(circle, R.id.setting_btn);
        CircleSettingActivity settings = follow(CircleSettingActivity.class);
        assertEquals("摄影社", text(settings, R.id.name_txt));
        assertEquals("简介", text(settings, R.id.brief_txt));
        // The box is checked because the circle was made with approval set to true.
        assertTrue(((CheckBox) settings.findViewById(R.id.permission_btn)).isChecked());
        click(settings, R.id.name_panel);
        assertEquals("摄影社", text(follow(CircleNameActivity.class), R.id.name_edt));

        click(settings, R.id.brief_panel);
        CircleBriefActivity brief = follow(CircleBriefActivity.class);
        assertEquals("简介", text(brief, R.id.brief_edt));
        // A brief of only a space counts as empty and is refused locally, without any request.
        type(brief, R.id.brief_edt, " ");
        click(brief, R.id.save_btn);
        assertEquals("亲，写点东西吧", ShadowToast.getTextOfLatestToast());
        type(brief, R.id.brief_edt, "风光摄影");
        // A JSON body with flag 1 makes the save fail with the generic toast, and the brief screen
        // stays open.
        server.failRoute("group/editBrief", "{\"flag\":1,\"msg\":\"\"}");
        click(brief, R.id.save_btn);
        waitFor("the refusal", () -> brief.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(brief.isFinishing());
        server.failRoute("group/editBrief", null);
        click(brief, R.id.save_btn);
        waitFor("the brief to be saved", brief::isFinishing);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Resuming the settings screen makes it show the brief that was just saved.
        host.callActivityOnResume(settings);
        assertEquals("风光摄影", text(settings, R.id.brief_txt));

        // CircleActivity.avatar is a static field that the upload updates, so its value before the
        // upload is kept for comparison.
        String oldAvatar = CircleActivity.avatar;
        server.failRoute("group/uploadAvatar", "{\"flag\":1,\"msg\":\"\"}");
        // The refused upload's toast text is not checked, only that a new toast appeared and that
        // it is not the success text, so the count is taken first.
        int toasts = ShadowToast.shownToastCount();
        pickAndCropAvatar(settings);
        waitFor("the refused upload", () -> ShadowToast.shownToastCount() > toasts);
        assertNotEquals("上传头像成功", ShadowToast.getTextOfLatestToast());
        // A refused upload leaves the static avatar unchanged.
        assertEquals(oldAvatar, CircleActivity.avatar);
        server.failRoute("group/uploadAvatar", null);
        pickAndCropAvatar(settings);
        waitFor("the avatar upload", () -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));
        String newAvatar = CircleActivity.avatar;
        assertNotEquals(oldAvatar, newAvatar);

        // Resuming the circle screen updates its brief from the edit made in settings.
        host.callActivityOnResume(circle);
        assertEquals("风光摄影", text(circle, R.id.brief_txt));
        openCircle("摄影社");
        // Opening the circle again leaves the static avatar at the uploaded value.
        assertEquals(newAvatar, CircleActivity.avatar);
    }

    @Test
    public void aMemberQuitsACircleAndTheOwnerDeletesIt() {
        main("1301001");
        makeCircle("读书会", false);
        makeCircle("篮球队", false);
        main("1301002");
        CircleActivity circle = openCircle("篮球队");
        click(circle, R.id.apply_btn);
        waitFor("membership", () -> shown(circle, R.id.post_btn));
        CircleSettingActivity settings = settings(circle);
        // Quitting asks for confirmation in a dialog before any request is sent.
        click(settings, R.id.exit_btn);
        confirm();
        waitFor("the quit", settings::isFinishing);
        assertEquals("退出圈子成功", ShadowToast.getTextOfLatestToast());
        returnResult(circle, settings);
        // Handing back the settings result also finishes the circle screen the member had open.
        assertTrue(circle.isFinishing());
        assertTrue(shown(openCircle("篮球队"), R.id.apply_btn));

        main("1301001");
        CircleActivity own = openCircle("篮球队");
        CircleSettingActivity ownSettings = settings(own);
        click(ownSettings, R.id.exit_btn);
        confirm();
        // The owner's quit is refused with a toast, and the settings screen stays open.
        waitFor("the refusal", () -> "圈主不能退出圈子".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ownSettings.isFinishing());
        click(ownSettings, R.id.delete_btn);
        confirm();
        waitFor("the deletion", ownSettings::isFinishing);
        assertEquals("删除圈子成功", ShadowToast.getTextOfLatestToast());
        returnResult(own, ownSettings);
        assertTrue(own.isFinishing());

        JoinCircleActivity join = launch(JoinCircleActivity.class, new Intent());
        ListView list = join.findViewById(R.id.circle_list);
        waitFor("all circles", () -> rowOf(list, "读书会") == 1);
        // Only one circle remains after the deletion, and with the two non-circle rows that makes
        // 3.
        assertEquals(3, list.getCount());
    }

    @Test
    public void ownerManagesApplicationsAndMembers() {
        main("1301001");
        makeCircle("摄影社", true);
        // Three users apply to the approval circle, so the owner's list has pending applicants to
        // act on.
        for (String applicant : new String[] {"1301002", "1302001", "1401001"}) {
            main(applicant);
            CircleActivity circle = openCircle("摄影社");
            click(circle, R.id.apply_btn);
            waitFor("the application", () -> shown(circle, R.id.verifying_txt));
        }

        main("1301001");
        click(settings(openCircle("摄影社")), R.id.member_manage_panel);
        MemberManageActivity manage = follow(MemberManageActivity.class);
        ListView list = manage.findViewById(R.id.member_list);
        // Six rows for the owner and the three applicants; the rows at positions 1 and 2 have
        // relation 1.
        waitFor("the members", () -> list.getCount() == 6);
        assertEquals(1, ((MemberItem) list.getItemAtPosition(1)).relation);
        assertEquals(1, ((MemberItem) list.getItemAtPosition(2)).relation);
        assertEquals("张伟", ((MemberItem) list.getItemAtPosition(5)).name);

        // The allow and refuse buttons are taken from a view the adapter builds for that row, and
        // clicking them runs the adapter's handlers.
        button(list, memberRow(list, "王芳"), R.id.allow_btn).performClick();
        waitFor("the allowance", () -> "加入组员成功".equals(ShadowToast.getTextOfLatestToast()));
        button(list, memberRow(list, "刘洋"), R.id.refuse_btn).performClick();
        waitFor("the refusal", () -> "您已拒绝刘洋加入".equals(ShadowToast.getTextOfLatestToast()));
        // memberRow returns -1 once the refused applicant is no longer in the list.
        assertEquals(-1, memberRow(list, "刘洋"));

        tap(list, memberRow(list, "王芳"));
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping a member opens that user's profile, with the user's id as an extra.
        assertEquals("102", profile.getStringExtra("user_id"));
        tap(list, memberRow(list, "张伟"));
        // Tapping the row at the position of the circle's owner starts no activity.
        assertNull(nextStarted());

        View delete = button(list, memberRow(list, "王芳"), R.id.delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        confirm();
        waitFor("the removal", () -> "删除成员成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, memberRow(list, "王芳"));

        // The next three steps each fail in a different way, and the applicant has to stay pending
        // through all of them.
        server.failRoute("group/allowjoin", "<html>服务器错误</html>");
        button(list, memberRow(list, "孙敏"), R.id.allow_btn).performClick();
        waitFor("the allowance's failure", () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        // A JSON refusal with a message shows that message as the toast, while an HTML reply shows
        // the generic failure text.
        server.failRoute("group/refusejoin", "{\"flag\":1,\"msg\":\"圈子不存在\"}");
        button(list, memberRow(list, "孙敏"), R.id.refuse_btn).performClick();
        waitFor("the server's refusal", () -> "圈子不存在".equals(ShadowToast.getTextOfLatestToast()));
        server.failRoute("group/refusejoin", "<html>服务器错误</html>");
        button(list, memberRow(list, "孙敏"), R.id.refuse_btn).performClick();
        waitFor("the refusal's failure", () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        // After these failures the applicant's relation is still 1, the same value the pending
        // applicants showed at the start.
        assertEquals(1, ((MemberItem) list.getItemAtPosition(memberRow(list, "孙敏"))).relation);
    }

    @Test
    public void postTopicsWithoutAndWithPicturesPickedFromTheGallery() {
        // Registers Gallery under the media store's authority, so the app's queries for media
        // images reach it.
        Gallery media = Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get();
        main("1301001");
        CircleActivity circle = openCircle(makeCircle("摄影社", false));
        ListView posts = circle.findViewById(R.id.post_list);
        click(circle, R.id.post_btn);
        PostTopicActivity topic = follow(PostTopicActivity.class);
        // As with circles, an empty title is refused before an empty body, and neither check sends
        // a request.
        click(topic, R.id.post_btn);
        assertEquals(topic.getString(R.string.title_is_null), ShadowToast.getTextOfLatestToast());
        type(topic, R.id.title_txt, "无图");
        click(topic, R.id.post_btn);
        assertEquals(topic.getString(R.string.body_is_null), ShadowToast.getTextOfLatestToast());
        type(topic, R.id.content_txt, "正文");
        // A reply with flag 0 counts as a failed post; the screen stays open.
        server.failRoute("post/create", "{\"flag\":0}");
        click(topic, R.id.post_btn);
        waitFor("the failure", () -> topic.getString(R.string.post_topic_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(topic.isFinishing());
        server.failRoute("post/create", null);
        click(topic, R.id.post_btn);
        waitFor("the post", topic::isFinishing);
        assertEquals(topic.getString(R.string.post_success), ShadowToast.getTextOfLatestToast());
        returnResult(circle, topic);
        // One post plus the circle list's three non-post rows makes 4.
        waitFor("the reloaded posts", () -> posts.getCount() == 4);

        click(circle, R.id.post_btn);
        PostTopicActivity pictures = follow(PostTopicActivity.class);
        AbsListView grid = pictures.findViewById(R.id.picture_grid);
        // Tapping the first grid cell opens the image panel.
        tap(grid, 0);
        assertTrue(shown(pictures, R.id.image_panel));
        click(pictures, R.id.gallery_btn);
        FileImportActivity gallery = follow(FileImportActivity.class);
        AbsListView files = gallery.findViewById(R.id.file_grid);
        // The gallery's eleven images sit in two folders, so the folder grid shows 2 cells.
        waitFor("the scanned folders", () -> files.getCount() == 2);
        // The file screen must close the cursor it got from the scan.
        assertTrue(media.scanned.isClosed());
        tap(files, folderOf(files, "Camera"));
        // The camera folder holds 10 images.
        assertEquals(10, files.getCount());
        for (int i = 0; i < 9; i++) {
            tap(files, i);
        }
        // Nine pictures are selected first, and trying a tenth gives the add-file error toast, so
        // at most nine are kept.
        tap(files, 9);
        assertEquals(gallery.getString(R.string.add_file_error), ShadowToast.getTextOfLatestToast());
        click(gallery, R.id.done_btn);
        returnResult(pictures, gallery);
        // The post screen's grid shows the nine chosen pictures after the file screen returns.
        assertEquals(9, grid.getCount());

        type(pictures, R.id.title_txt, "九图");
        type(pictures, R.id.content_txt, "正文");
        click(pictures, R.id.post_btn);
        waitFor("the post with pictures", pictures::isFinishing);
        returnResult(circle, pictures);
        // The second post makes five rows, and position 2 is the newest post, the one with nine
        // pictures.
        waitFor("the reloaded posts", () -> posts.getCount() == 5);
        tap(posts, 2);
        TopicActivity shown = follow(TopicActivity.class);
        waitFor("the topic's pictures", () -> {
            ViewPager pager = shown.findViewById(R.id.image_pager);
            // The pager may not exist until the topic has loaded, so both its presence and its
            // nine pages are waited for.
            return pager != null && pager.getAdapter().getCount() == 9;
        });
        assertEquals("九图", text(shown, R.id.title_txt));
    }

    /** The phone's media store stand-in: image files it made, in two folders. */
    public static class Gallery extends ContentProvider {
        private final List<File> images = new ArrayList<File>();
        /**
         * The last cursor returned, kept so the test can check that the app closed it.
         */
        private Cursor scanned;

        @Override
        public boolean onCreate() {
            // The files go under the external storage directory, so paths from the query point to
            // real files on disk.
            File root = Environment.getExternalStorageDirectory();
            try {
                for (int i = 1; i <= 10; i++) {
                    images.add(png(new File(root, "DCIM/Camera/IMG_" + i + ".png")));
                }
                images.add(png(new File(root, "Pictures/Screenshots/shot.png")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // Rows come back only when the selection arguments include the PNG MIME type;
            // otherwise the cursor is empty.
            if (Arrays.asList(args).contains("image/png")) {
                for (File image : images) {
                    cursor.addRow(new Object[] {image.getPath()});
                }
            }
            scanned = cursor;
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    /**
     * Writes a 16 by 16 PNG, creating missing parent folders first.
     */
    private static File png(File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private MainActivity main(String rolenum) {
        // Each sign-in opens a new main screen as that user; it is recorded so it can be closed
        // after the test.
        MainActivity main = signIn(rolenum);
        mains.add(main);
        return main;
    }

    /** Makes a circle (brief "简介") through CreateCircleActivity; returns its name. */
    private static String makeCircle(String name, boolean approval) {
        CreateCircleActivity create = launch(CreateCircleActivity.class, new Intent());
        type(create, R.id.name_edt, name);
        type(create, R.id.brief_edt, "简介");
        ((CheckBox) create.findViewById(R.id.permission_btn)).setChecked(approval);
        click(create, R.id.create_btn);
        // Waits until the screen finishes, which happens only after the backend has created the
        // circle.
        waitFor("the circle to be made", create::isFinishing);
        return name;
    }

    /** Opens a circle by name from all circles (JoinCircleActivity). */
    private static CircleActivity openCircle(String name) {
        JoinCircleActivity join = launch(JoinCircleActivity.class, new Intent());
        ListView list = join.findViewById(R.id.circle_list);
        // The waitFor condition uses > 0 because a circle is never at row 0, and -1 means it has
        // not loaded yet.
        waitFor("all circles", () -> rowOf(list, name) > 0);
        tap(list, rowOf(list, name));
        CircleActivity circle = follow(CircleActivity.class);
        // The name check makes sure the circle screen has loaded the circle that was tapped.
        waitFor("the circle", () -> text(circle, R.id.name_txt).equals(name));
        return circle;
    }

    /** Picks a picture from the gallery for the circle's avatar and crops it; the crop is uploaded. */
    private static void pickAndCropAvatar(CircleSettingActivity settings) throws IOException {
        click(settings, R.id.figure_panel);
        // Clicking the avatar panel must open the image panel first, since pickAndCrop clicks its
        // gallery button.
        assertTrue(shown(settings, R.id.image_panel));
        pickAndCrop(settings);
    }

    private static CircleSettingActivity settings(CircleActivity circle) {
        click(circle, R.id.setting_btn);
        return follow(CircleSettingActivity.class);
    }

    private static Intent postIntent(CircleActivity circle) {
        click(circle, R.id.post_btn);
        // Returns the post screen's intent without running it, so postTopic can launch one post
        // screen per topic from that intent.
        return nextStarted();
    }

    private static void postTopic(Intent post, String title) {
        PostTopicActivity topic = launch(PostTopicActivity.class, post);
        type(topic, R.id.title_txt, title);
        type(topic, R.id.content_txt, title + "的内容");
        click(topic, R.id.post_btn);
        // Each topic is posted fully before the next, so topics are created in title order.
        waitFor("the topic to be posted", topic::isFinishing);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean shown(Activity activity, int id) {
        // The view must exist on that screen, or this throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only CircleItem rows are compared, so the rows around the circles are skipped.
            if (item instanceof CircleItem && ((CircleItem) item).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static int memberRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // name.equals keeps rows whose item has no name, or that are not member items, from
            // matching.
            if (name.equals(((MemberItem) list.getItemAtPosition(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    private static int folderOf(AbsListView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            // Builds each cell with the adapter instead of reading laid-out children, so the cells
            // need not be on screen.
            View cell = grid.getAdapter().getView(i, null, grid);
            PictureDescriptor folder = ((PictureGridAdapter.ViewHolder) cell.getTag()).descriptor;
            // Matches on the end of the folder's path, for example "Camera" for the DCIM/Camera
            // folder.
            if (folder.getFilePath().endsWith(name)) {
                return i;
            }
        }
        return -1;
    }

    private static View button(ListView list, int position, int id) {
        // Builds a new view for the row each time, so a button's state reflects the adapter's data
        // when this is called.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /** Taps a row (or cell) as a user does, with the view the adapter shows for it. */
    private static void tap(AbsListView list, int position) {
        // Builds the view through the adapter, so rows that are not laid out, such as position 11,
        // can still be tapped.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps the list's footer ("load more"). */
    private static void more(ListView list) {
        // The footer is the last adapter position, so its click loads the next page.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
    }

    /** Pulls the list down from its top and lets go, as a finger does. */
    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Thirty move events, from y 30 to y 610 in steps of 20, drag the list 600 pixels down
        // from the first touch at y 10.
        for (int y = 30; y <= 610; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The finger lifts at y 610 at t + 700, after the last move at t + 610, which lets the
        // list start the refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
    }
}
