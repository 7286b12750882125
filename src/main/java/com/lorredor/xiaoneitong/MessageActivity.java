/*
 * Lists the user's message conversations. getMessageList fetches them from the server, writes each
 * one into the local cache through CacheOpenHelper, and shows them. If the request fails, the
 * cached list is shown instead. After a successful load with at least one conversation, clear()
 * posts the token to a second endpoint. Tapping a conversation zeroes its unread count locally and
 * opens ChatActivity with its name, id and to value. The contact button opens ContactActivity.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.cache.CacheOpenHelper;
import com.lorredor.data.MessageItem;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {
	private final static String MESSAGE_LIST_URL = "https://api.service.example/app/notice/message";
	private final static String CLEAR_URL = "https://api.service.example/app/message/clear";
	
	private RefreshListView messageList;
	private String lastId = "";
	private MessageListAdapter mAdapter;
	private CacheOpenHelper mCacheHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// The helper must exist before init, because init starts getMessageList and both of its
		// callbacks use the cache.
		mCacheHelper = new CacheOpenHelper(this);
		init();
	}
	
	@Override
	protected void init() {
		initBack();
		initMessage();
	}
	
	private void initMessage() {
		messageList = (RefreshListView)findViewById(R.id.message_list);
		messageList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				messageList.onRefreshFinish();
			}
			
			@Override
			public void onLoadMoring() {
				messageList.onRefreshFinish();
			}
		});
		
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// RefreshListView puts a row before the data, so the data index is position-1.
				// Position 0 is ignored, and so are clicks that isItemClicked does not confirm.
				if (position < 1 || !messageList.isItemClicked()) {
					return ;
				}
				MessageItem message = (MessageItem)mAdapter.getItem(position-1);
				// The unread badge is cleared in memory and redrawn before the chat opens. The
				// cached copy is not changed here.
				message.numOfUnread = 0;
				mAdapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.setClass(MessageActivity.this, ChatActivity.class);
				intent.putExtra("nickname", message.name);
				intent.putExtra("mid", message.id);
				// to is an int, so it is turned into a string extra by appending it to "".
				intent.putExtra("to", message.to+"");
				startActivity(intent);
			}
			
		});
		
		mAdapter = new MessageListAdapter(this);
		messageList.setAdapter(mAdapter);
		TextView contactBtn = (TextView)findViewById(R.id.contact_btn);
		
		contactBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MessageActivity.this, ContactActivity.class);
				startActivity(intent);
			}
		});
		
		getMessageList();
	}
	
	protected void getMessageList() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, MESSAGE_LIST_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					// The progress is hidden first, so it goes away even when parsing later
					// throws.
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONArray messages = data.getJSONArray("messages");
						int size = messages.length();
						// The cache is emptied before the loop, so it ends up holding exactly this
						// reply. If an item throws partway through, the cache keeps only the items
						// before it and the adapter keeps its old rows.
						mCacheHelper.clearMessageCache();
						ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
						for (int i = 0; i < size; i++) {
							JSONObject message = messages.getJSONObject(i);
							MessageItem messageItem = new MessageItem();
							messageItem.id = message.getString("id");
							messageItem.avatar = message.getString("avatar");
							messageItem.passId = message.getString("passids");
							messageItem.name = message.getString("name");
							messageItem.lastUpdate = message.getString("last_update");
							messageItem.numOfUnread = message.getInt("num_of_unread");
							messageItem.to = message.getInt("to");
							messageItems.add(messageItem);
							mCacheHelper.insertMessage(messageItem);
						}
						mAdapter.setData(messageItems);
						// An empty list skips the clear request.
						if (messageItems.size() != 0) {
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
				// Failure falls back to whatever the last successful load cached, which may be
				// empty.
				ArrayList<MessageItem> data = mCacheHelper.getMessageCache();
				mAdapter.setData(data);
			}
		});
	}
	
	private void clear() {
		// Runs without a progress dialog, so it doesn't block the list that was just shown. Its
		// reply changes nothing on screen, and any exception is only logged.
		GalHttpRequest galHttpRequest = GalHttpRequest.requestWithURL(this, CLEAR_URL);
		galHttpRequest.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		galHttpRequest.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
					}
					else {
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
