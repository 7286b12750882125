/*
 * Shows the newest topics in a pull-to-refresh list with paging. getView inflates the layout once
 * and calls init. init wires refresh and load-more to getData, opens TopicActivity with the post
 * id on item click, attaches a HomeMsgAdapter and loads the first page. currentPageId and hasMore
 * hold the paging state. getData asks for the page after currentPageId, and the response stores
 * the server's page number and hasMore flag. The adapter is cleared first when the list had been
 * reset to page 0.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.HomeMsgItem;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;
import com.lorredor.xiaoneitong.MainActivity;
import com.lorredor.xiaoneitong.R;
import com.lorredor.xiaoneitong.TopicActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeView extends BaseUi {

	private RefreshListView topicList;
	private HomeMsgAdapter mAdapter;
	/**
	 * 0 means nothing has loaded yet or a refresh is pending. After a successful response it holds
	 * the server's "pn".
	 */
	private int currentPageId = 0;

	private boolean hasMore = true;
	private static final String HOME_TOPIC_URL = "https://api.example/school/group/home";

	public HomeView(MainActivity activity) {
		super(activity);
	}
	
	@Override
	public View getView(){
		// The layout is inflated and init runs only once. Later calls return the same view.
		if(content == null){
			content = LayoutInflater.from(mActivity).inflate(R.layout.view_home, null);
			setTitleText(mActivity.getString(R.string.newest_topic));

			init();
		}
		return content;
	}

	@Override
	protected void init() {
		topicList = (RefreshListView)content.findViewById(R.id.new_topic_list);
		topicList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Resetting to 0 makes the request ask for page 1. It also makes the response
				// clear the adapter before adding rows.
				currentPageId = 0;
				getData();
			}
			
			@Override
			public void onLoadMoring() {
				getData();
			}
		});
		topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				if(position >= 1 && topicList.isItemClicked()){
					// The header takes list position 0, so list position 3 maps to adapter item 2.
					HomeMsgItem item = (HomeMsgItem) mAdapter.getItem(position - 1);
					Intent intent = new Intent();
					intent.setClass(mActivity, TopicActivity.class);
					intent.putExtra("post_id", item.id);
					mActivity.startActivity(intent);
				}
			}
			
		});
		mAdapter = new HomeMsgAdapter(mActivity);
		topicList.setAdapter(mAdapter);
		getData();
	}
	
	private void getData(){
		// With no more pages and no reset pending, only the refresh indicator is stopped. Example:
		// currentPageId 3 with hasMore false sends no request. After a refresh, currentPageId 0
		// requests page 1 whatever hasMore says.
		if(!hasMore && currentPageId != 0)
			topicList.onRefreshFinish();
		else
			getData(currentPageId+1);
	}

	private void getData(int pageId) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, HOME_TOPIC_URL);
		// Each request sends the user's token and the 1-based page number.
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("pn", Integer.toString(pageId));
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The indicator stops as soon as the body parses as JSON, before the flag is
					// checked, so a non-zero flag also ends it.
					topicList.onRefreshFinish();
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
						// This check has to run before currentPageId is overwritten by the
						// response's "pn" below.
						if (currentPageId == 0)
							mAdapter.clear();

						// data部分
						JSONObject data = jsonObject.getJSONObject("data");
						// Any non-zero value counts as more pages.
						hasMore = (data.getInt("hasMore") != 0);
						currentPageId = data.getInt("pn");

						JSONArray posts = data.getJSONArray("posts");
						ArrayList<HomeMsgItem> homeMsgs = new ArrayList<HomeMsgItem>();
						int size = posts.length();
						for (int index = 0; index < size; index++) {
							JSONObject post = posts.getJSONObject(index);
							HomeMsgItem homeMsg = new HomeMsgItem();

							homeMsg.title = post.getString("title");
							homeMsg.content = post.getString("body");
							homeMsg.id = post.getString("id");
							homeMsg.picture = post.getString("shortcut");
							homeMsg.creatorName = post.getString("creatorName");
							homeMsg.creatorBrief = post.getString("creatorBrief");
							homeMsg.creatorImg = post.getString("creatorAvatar");
							homeMsg.commentNum = post.getInt("num_of_comments");
							homeMsgs.add(homeMsg);
						}
						// Rows are added only after the whole array parses. A missing key
						// therefore adds no rows from this page.
						mAdapter.addData(homeMsgs);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed body or missing key still stops the indicator. Any paging state
					// set before the failing key stays as set.
					topicList.onRefreshFinish();
				}
			}

			@Override
			public void failed(String error) {
				// On a network failure the paging state is unchanged, so the next load-more asks
				// for the same page again.
				topicList.onRefreshFinish();
			}
		});
	}
}
