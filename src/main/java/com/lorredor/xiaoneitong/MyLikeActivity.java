/*
 * Pages through the posts the user liked. getPost() asks for page currentPageId+1 while isHasMore
 * holds. Each successful reply appends rows to MyPostAdapter and takes currentPageId and isHasMore
 * from the server's data. Pull-to-refresh resets the page to 0, so the next successful reply
 * clears old rows before adding. Load-more just fetches the next page. Tapping a row opens
 * TopicActivity for that post.
 */
package com.lorredor.xiaoneitong;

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

public class MyLikeActivity extends BaseActivity {
	
	private final static String GET_POST_URL = "https://api.service.example/app/passport/like";
	/**
	 * 0 means nothing has loaded yet, or a refresh is pending. After each success it holds the pn
	 * the server returned.
	 */
	private int currentPageId = 0;
	private RefreshListView postList;
	private MyPostAdapter mAdapter;
	/**
	 * When false, getPost() sends nothing, so load-more past the last page is a no-op until a
	 * refresh sets it back to true.
	 */
	private boolean isHasMore = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_like);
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
				// The pull animation ends at once, and the progress dialog from getPost(int)
				// covers the wait.
				postList.onRefreshFinish();
				// Both resets must happen before getPost(), so the request asks for page 1 and the
				// reply sees currentPageId 0 and clears the old rows.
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
		
		postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the list's own leading row, so data starts at position 1.
				if (position < 1 || !postList.isItemClicked()) {
					return ;
				}
				PostItem item = (PostItem)mAdapter.getItem(position-1);
				Intent intent = new Intent();
				intent.setClass(MyLikeActivity.this, TopicActivity.class);
				intent.putExtra("post_id", item.postId);
				startActivity(intent);
			}
			
		});
		
		getPost();
	}
	
	private void getPost() {
		if (isHasMore) {
			// For example, after page 2 has loaded currentPageId is 2 and this requests pn 3.
			getPost(currentPageId + 1);
		}
	}
	
	private void getPost(final int pageId) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_POST_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("pn", pageId + "");
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
						// Clearing waits for a successful reply, so a failed refresh keeps the old
						// rows visible.
						if (currentPageId == 0) {
							mAdapter.clear();
						}
						JSONObject data = jsonObject.getJSONObject("data");
						// Any nonzero hasMore counts as more pages.
						isHasMore = data.getInt("hasMore")==0?false:true;
						// The page number comes from the server's pn rather than the requested
						// pageId, so the next request follows the server's numbering.
						currentPageId = data.getInt("pn");
						JSONArray postsArr = data.getJSONArray("posts");
						ArrayList<PostItem> posts = new ArrayList<PostItem>();
						int size = postsArr.length();
						for (int i = 0; i < size; i++) {
							JSONObject postJson = postsArr.getJSONObject(i);
							PostItem post = new PostItem();
							post.commentNum = postJson.getInt("num_of_comments");
							post.createTime = postJson.getString("create_time");
							post.likeNum = postJson.getInt("num_of_likes");
							post.creatorId = postJson.getString("creator");
							post.title = postJson.getString("title");
							post.postId = postJson.getString("id");

							posts.add(post);
						}
						// addData appends, so rows from earlier pages stay above the new ones.
						mAdapter.addData(posts);
					}
					else {
						// A nonzero flag shows the server's msg and leaves the paging state
						// unchanged.
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				// The paging state is untouched, so the next load-more asks for the same page
				// again.
				dismissProgress();
			}
		});
	}
}
