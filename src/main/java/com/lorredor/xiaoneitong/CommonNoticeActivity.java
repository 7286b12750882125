/*
 * Shows the signed-in user's notices in a pull-to-refresh list and opens the related post or
 * circle when one is tapped. onCreate wires the list, its adapter and the listeners, then calls
 * getNoticeList once. getNoticeList posts the user's token, fills the adapter from the response
 * and stores the returned lastid. When at least one notice arrived, clear() posts that lastid to a
 * second endpoint. lastId is the only state shared by the two requests, so clear() must run after
 * a successful load has set it.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CommonNoticeItem;
import com.lorredor.ui.CommonNoticeAdapter;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonNoticeActivity extends BaseActivity {
	private static final String NOTICE_LIST_URL = "https://campus.example/app/notice/mine";
	private static final String CLEAR_URL = "https://campus.example/app/notice/clearNotice";
	
	private RefreshListView noticeList;
	
	private CommonNoticeAdapter mAdapter;
	
	/**
	 * Overwritten from the response's lastid on each successful load and sent by clear(); stays
	 * empty until the first load succeeds.
	 */
	private String lastId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		init();
	}

	protected void init() {
		initBack();
		initNotice();
	}

	private void initNotice() {
		noticeList = (RefreshListView) findViewById(R.id.notice_list);
		mAdapter = new CommonNoticeAdapter(this);
		noticeList.setAdapter(mAdapter);
		// Both the refresh and the load-more gesture only end the list's refresh indicator;
		// neither sends a request, so the list keeps what getNoticeList loaded at startup.
		noticeList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				noticeList.onRefreshFinish();
			}

			@Override
			public void onLoadMoring() {
				noticeList.onRefreshFinish();
			}
		});
		noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				if (position < 1) {
					return;
				}
				if (noticeList.isItemClicked() == true) {
					// The adapter holds no header row, so list position 1 maps to adapter index 0.
					CommonNoticeItem item = (CommonNoticeItem) mAdapter.getItem(position - 1);
					// Any info type other than "post" is treated as a circle, so an unknown type
					// still opens CircleActivity with infoId passed as circle_id.
					if (item.infoName.equals("post") == true) {
						Intent intent = new Intent();
						intent.setClass(CommonNoticeActivity.this, TopicActivity.class);
						intent.putExtra("post_id", item.infoId);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent();
						intent.setClass(CommonNoticeActivity.this, CircleActivity.class);
						intent.putExtra("circle_id", item.infoId);
						startActivity(intent);
					}
					
				}
			}
		});
		getNoticeList();
	}
	
	protected void getNoticeList() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, NOTICE_LIST_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		// The progress indicator is dismissed in both textLoaded and failed, so every outcome
		// closes it.
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					// Dismissed before parsing so the indicator also closes when the response is
					// not valid JSON.
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					// A flag of 0 means success; any other value shows the server's msg as a toast
					// and leaves the list unchanged.
					if (retCode == 0) {
						ArrayList<CommonNoticeItem> notices = new ArrayList<CommonNoticeItem>();
						JSONObject data = jsonObject.getJSONObject("data");
						JSONArray announces = data.getJSONArray("notice");
						lastId = data.getString("lastid");
						int size = announces.length();
						for (int index = 0; index < size; index++) {
							JSONObject announce = announces.getJSONObject(index);
							JSONObject info = announce.getJSONObject("info");
							CommonNoticeItem notice = new CommonNoticeItem();
							notice.body = announce.getString("body");
							notice.id = announce.getString("id");
							notice.type = announce.getInt("type");
							notice.infoId = info.getString("id");
							notice.infoName = info.getString("type");
							notices.add(notice);
						}
						// Replaces the adapter's whole data set, even when the array is empty.
						mAdapter.setData(notices);
						// An empty notice array skips clear(), so no lastid is posted for an empty
						// page.
						if (notices.size() != 0) {
							clear();
						}
					}
					else {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
			}
		});
	}
	
	private void clear() {
		// Posts the token and the lastId stored by getNoticeList. The reply is parsed only to read
		// flag, and nothing is shown to the user on any outcome, including network failure.
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, CLEAR_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("lastid", lastId);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode != 0) {
						jsonObject.getString("msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
			}
		});
	}

}
