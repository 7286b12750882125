/*
 * Shows one post's comments in a pull-to-refresh list that pages with a lastid cursor. Refresh
 * resets the cursor to "0". Load-more fetches only while the server last reported more. A flag-0
 * reply replaces the rows when the cursor was "0" and appends them otherwise, then stores the new
 * cursor and hasMore.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CommentItem;
import com.lorredor.ui.CommentAdapter;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {
	public static final String PID_KEY = "pid";
	public static final String COMMENT_URL = "https://api.example/xidian/post/getComments";

	private RefreshListView commentList;
	private CommentAdapter mAdapter;
	private String pid = "";

	/**
	 * A cursor of "0" requests the first page and also tells textLoaded to clear the adapter.
	 */
	private String lastId = "0";
	/**
	 * Set from each reply's hasMore. False stops load-more but not refresh.
	 */
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		init();
	}

	@Override
	protected void init() {
		pid = getIntent().getStringExtra(PID_KEY);
		commentList = (RefreshListView) findViewById(R.id.comment_list);
		commentList.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The refresh indicator ends at once, not when the request returns.
				commentList.onRefreshFinish();
				lastId = "0";
				getComments();
			}

			@Override
			public void onLoadMoring() {
				commentList.onRefreshFinish();
				if (hasMore) {
					getComments();
				}
			}
		});
		mAdapter = new CommentAdapter(this);
		commentList.setAdapter(mAdapter);

		initBack();
		// The first page loads as soon as the screen starts.
		getComments();
	}

	private void getComments() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				COMMENT_URL);
		request.setPostValueForKey("_token",
				mUserManager.getUserInfo().token);
		request.setPostValueForKey(PID_KEY, pid);
		request.setPostValueForKey("lastid", lastId);

		showProgress();

		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String result) {
				try {
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
						// Checked before lastId is overwritten below, so only a first-page reply
						// clears old rows. For example, refresh sends "0", the reply clears the
						// list and stores "42", and the next load-more sends 42 and appends.
						if (lastId.equals("0")) {
							mAdapter.clear();
						}
						JSONObject dataObject = jsonObject.getJSONObject("data");
						hasMore = dataObject.getInt("hasMore") != 0;
						lastId = dataObject.getString("lastid");
						JSONArray postArray = dataObject.getJSONArray("comments");
						int length = postArray.length();
						ArrayList<CommentItem> posts = new ArrayList<CommentItem>();
						for (int i = 0; i < length; i++) {
							CommentItem item = new CommentItem();
							JSONObject postJson = postArray.getJSONObject(i);
							item.id = postJson.getString("id");
							item.pid = postJson.getString("pid");
							item.time = postJson.getString("create_time");
							item.comment = postJson.getString("comment");
							posts.add(item);
						}
						mAdapter.addData(posts);

					} else {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
				// Only the progress is dismissed; the cursor and list stay unchanged.
				dismissProgress();
			}
		});
	}
}
