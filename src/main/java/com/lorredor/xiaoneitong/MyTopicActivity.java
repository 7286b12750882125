/*
 * Shows the signed-in user's posts in a pull-to-refresh list, loading them from the server one
 * page at a time and letting the user open a post or delete it after a confirmation dialog. Paging
 * state lives in currentPageId and isHasMore. A refresh resets both, so the next response sees
 * page 0 and clears the adapter before adding rows, while load-more asks for the page after the
 * last one the server reported. isShowDelete is set while the delete dialog is up, and
 * getPost(int) sends nothing during that time. Every request carries the user's token, and every
 * response reports its outcome in the JSON flag field, where 0 means success.
 */
package com.lorredor.xiaoneitong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.PostItem;
import com.lorredor.ui.MyPostAdapter;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的帖子
 *
 */
public class MyTopicActivity extends BaseActivity {
    private static final String GET_POST_URL = "https://api.campus.example/app/passport/post";
    private static final String DELETE_URL = "https://api.campus.example/app/post/delete";
    /**
     * Last page number the server returned in its pn field; 0 means nothing is loaded yet, so the
     * next successful response replaces the list instead of appending to it.
     */
    private int currentPageId = 0;
    /**
     * Copied from the server's hasMore value; once it is false, getPost() stops requesting until a
     * refresh sets it back to true.
     */
    private boolean isHasMore = true;
    private RefreshListView postList;
    private MyPostAdapter mAdapter;
    /**
     * True while the delete confirmation is showing; getPost(int) does nothing while it is set.
     */
    private boolean isShowDelete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topic);
        init();
    }

    @Override
    protected void init() {
        initBack();
        postList = (RefreshListView)findViewById(R.id.topic_list);
        mAdapter = new MyPostAdapter(this);
        mAdapter.hideUser();
        postList.setAdapter(mAdapter);
        postList.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The list's refresh state is ended right away, before the request is sent, not
                // when the response arrives.
                postList.onRefreshFinish();
                // Resetting to page 0 makes getPost() ask for page 1 and makes the response
                // handler clear the adapter before it adds rows.
                currentPageId = 0;
                isHasMore = true;
                getPost();
            }

            @Override
            public void onLoadMoring() {
                postList.onRefreshFinish();
                getPost();
            }
        });
        postList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (postList.isItemClicked()) {
                    // Adapter indices are one less than list positions, the same offset the click
                    // handler below applies.
                    final PostItem item = (PostItem)mAdapter.getItem(position - 1);
                    showDeleteConfirm(item);
                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }

        });

        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position 0 is skipped, and other positions are shifted down by one to reach the
                // adapter item.
                if (position >= 1 && postList.isItemClicked()) {
                    final PostItem item = (PostItem)mAdapter.getItem(position - 1);
                    Intent intent = new Intent();
                    intent.setClass(MyTopicActivity.this, TopicActivity.class);
                    intent.putExtra("post_id", item.postId);
                    startActivity(intent);
                }

            }

        });
        // Loads the first page on start, because currentPageId starts at 0.
        getPost();
    }

    /**
     * Requests the page after currentPageId; for example, 3 after page 2 has loaded. It does
     * nothing once the server has said there are no more pages.
     */
    private void getPost() {
        if (isHasMore) {
            getPost(currentPageId + 1);
        }
    }

    @Override
    public void onBackPressed() {
        isShowDelete = false;
        super.onBackPressed();
    }

    private void showDeleteConfirm(final PostItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您确定要删除帖子" + item.title + "吗？");
        isShowDelete = true;
        // Delete is on the negative button and Cancel on the positive one. Each of the three ways
        // out of the dialog clears isShowDelete, so paging can resume.
        builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete(item.postId);
                isShowDelete = false;
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isShowDelete = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                isShowDelete = false;
            }
        });
        builder.show();
    }

    /**
     * Sends the delete for one post. Only when flag is 0 is that post dropped from the adapter by
     * id; otherwise the server's msg is toasted and the list is left as it is.
     */
    private void delete(final String topicId) {
        GalHttpRequest request = GalHttpRequest.requestWithURL(this,
                        DELETE_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("id", topicId);
        showProgress();
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                try {
                    // Progress is dismissed before parsing, so a malformed reply, which only
                    // prints a stack trace, does not leave it showing.
                    dismissProgress();
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("flag");
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(getApplicationContext(), msg,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mAdapter.remove(topicId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String error) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), "操作失败",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the token and page number. On success, the reply's pn and hasMore update the paging
     * state before the rows are added.
     */
    private void getPost(int pageId) {
        if (!isShowDelete) {
            GalHttpRequest request = GalHttpRequest.requestWithURL(this,
                    GET_POST_URL);
            request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
            request.setPostValueForKey("pn", "" + pageId);
            showProgress();
            request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

                @Override
                public void textLoaded(String result) {
                    try {
                        dismissProgress();
                        JSONObject jsonObject = new JSONObject(result);
                        int retCode = jsonObject.getInt("flag");
                        if (retCode == 0) {
                            // currentPageId is still 0 only for the first response after start or
                            // after a refresh, so this is the point where old rows are dropped.
                            if (currentPageId == 0) {
                                mAdapter.clear();
                            }
                            JSONObject data = jsonObject.getJSONObject("data");
                            isHasMore = (data.getInt("hasMore") != 0);
                            // The counter follows the server's pn rather than the number that was
                            // requested, so the next load-more asks for pn + 1.
                            currentPageId = data.getInt("pn");
                            JSONArray postsArr = data.getJSONArray("posts");
                            ArrayList<PostItem> posts = new ArrayList<PostItem>();
                            int size = postsArr.length();
                            for (int index = 0; index < size; index++) {
                                JSONObject postJson = postsArr.getJSONObject(index);
                                PostItem post = new PostItem();
                                post.commentNum = postJson.getInt("num_of_comments");
                                post.createTime = postJson.getString("create_time");
                                post.likeNum = postJson.getInt("num_of_likes");
                                post.creatorId = postJson.getString("creator");
                                post.title = postJson.getString("title");
                                post.postId = postJson.getString("id");
                                posts.add(post);
                            }
                            mAdapter.addData(posts);
                        } else {
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(getApplicationContext(), msg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(String error) {
                    // On a network failure the paging state is untouched, so the next load-more
                    // retries the same page.
                    dismissProgress();
                }
            });
        }
    }

}
