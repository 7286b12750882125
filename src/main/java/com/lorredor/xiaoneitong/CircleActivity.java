/*
 * Shows one group's paged post list under a header view of the group's details, and opens its
 * settings screen. init wires the list listeners and starts two independent requests: getPost for
 * posts and getGroup for the group record. getPost(pageId) keeps currentPageId and isHasMore in
 * step with the server's replies, and a reply for a list whose currentPageId is 0 first empties
 * the adapter. The static brief and avatar are cleared in onCreate, then filled by getGroup and by
 * CircleBriefActivity, and pushed into the header on every onResume.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.Group;
import com.lorredor.data.PostItem;
import com.lorredor.ui.CircleBriefView;
import com.lorredor.ui.PostAdapter;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleActivity extends BaseActivity implements View.OnClickListener
{
	private static final String GET_POST_URL = "https://api.campus.example/xidian/group/getPosts";
	/**
	 * Intent extra keys; of these, only CIRCLE_ID_KEY is read in this class.
	 */
	public static final String CIRCLE_NAME_KEY = "circle_name";
	public static final String CIRCLE_ID_KEY = "circle_id";
	public static final String BRIEF_KEY = "brief";
	public static final String CREATOR_KEY = "creator";
	public static final String AVATAR_KEY = "avatar";
	public static final String CREATE_TIME_KEY = "create_time";
	public static final String MEMBER_NUM_KEY = "member_num";
	private static final String GET_GROUP_URL = "https://api.campus.example/xidian/group/get";

	/**
	 * Request codes matched in onActivityResult to tell a returning post screen from a returning
	 * settings screen.
	 */
	public static final int REQUEST_CODE_POST = 1;
	public static final int REQUEST_CODE_SETTING = 16;

	@SuppressWarnings("unused")
	private String createTime;
	/**
	 * Read from the CIRCLE_ID_KEY extra in init and sent as "gid" in both server requests.
	 */
	private String circleId = "";

	private RefreshListView postList;
	private PostAdapter mAdapter;
	private Group mGroup;
	private TextView settingBtn;

	/**
	 * Static so other activities can write it; CircleBriefActivity sets it after a successful
	 * edit, and onResume copies it into the header view.
	 */
	public static String brief;
	public static String avatar;
	private CircleBriefView mCircleBriefView;
	/**
	 * Last page number the server reported; 0 means nothing is loaded yet or a full reload was
	 * asked for, and then the next successful reply clears the adapter before adding posts.
	 */
	private int currentPageId = 0;

	/**
	 * When false, getPost() sends no request; only pull-to-refresh sets it back to true.
	 */
	private boolean isHasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cleared on creation so that values left by a previously opened circle are not shown
		// before getGroup answers.
		avatar = "";
		brief = "";
		setContentView(R.layout.activity_circle);
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Also runs on return from the brief editor, so a changed brief shows without reloading
		// the group.
		mCircleBriefView.update(brief, avatar);
	}

	@Override
	protected void init()
	{
		initBack();
		// Built before the adapter, because the adapter receives it through setCircleView.
		mCircleBriefView = new CircleBriefView(this, mUserManager);
		circleId = getIntent().getStringExtra(CIRCLE_ID_KEY);

		mCircleBriefView.setCircleId(circleId);

		settingBtn = (TextView) findViewById(R.id.setting_btn);
		settingBtn.setOnClickListener(this);

		postList = (RefreshListView) findViewById(R.id.post_list);
		mAdapter = new PostAdapter(this);
		mAdapter.setCircleView(mCircleBriefView);
		mAdapter.setBindedList(postList);
		postList.setAdapter(mAdapter);
		postList.setOnRefreshListener(new OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				// The list's refresh state is ended at once, before the request finishes; the
				// progress dialog stands in for it while loading.
				postList.onRefreshFinish();
				// Resetting to page 0 makes getPost() ask for page 1 and makes the reply replace
				// the old items instead of appending to them.
				currentPageId = 0;
				isHasMore = true;
				getPost();

			}

			@Override
			public void onLoadMoring()
			{
				postList.onRefreshFinish();
				// Asks for page currentPageId + 1, or does nothing once the server has reported no
				// more pages.
				getPost();
			}
		});
		postList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// the first two rows of the list are headers, not posts
				if (position < 2 || postList.isItemClicked() == false)
				{
					return;
				}

				// The row position minus the two header rows gives the adapter index, e.g.
				// position 2 maps to the first post.
				PostItem item = (PostItem) mAdapter.getItem(position - 2);
				Intent intent = new Intent();
				intent.setClass(CircleActivity.this, TopicActivity.class);
				intent.putExtra("post_id", item.postId);
				startActivity(intent);
			}
		});

		mGroup = new Group();

		// Both requests run at the same time, and their callbacks can arrive in either order.
		getPost();
		getGroup();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_POST)
		{
			// After a new post, page 1 is fetched directly, skipping the isHasMore check, and the
			// 0 makes its reply clear the list.
			currentPageId = 0;
			getPost(1);
		}
		
		// Both quit and close from the settings screen end this screen.
		if(requestCode == REQUEST_CODE_SETTING && resultCode == CircleSettingActivity.RESULT_CODE_QUIT)
		{
			finish();
		}
		
		if(requestCode == REQUEST_CODE_SETTING && resultCode == CircleSettingActivity.RESULT_CODE_CLOSE)
		{
			finish();
		}
		
		if(requestCode == REQUEST_CODE_SETTING && resultCode == CircleSettingActivity.RESULT_CODE_CHANGE_AVATAR)
		{
			// If no result Intent came back, the exception thrown when data is read is caught and
			// printed, and the avatar stays unchanged.
			try
			{
				String avatar = data.getStringExtra("group_avatar");
				mCircleBriefView.changeAvatar(avatar);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.setting_btn:
			Intent settingIntent = new Intent();
			settingIntent.setClass(CircleActivity.this, CircleSettingActivity.class);
			// Passes whatever mGroup holds; if getGroup has not answered yet, these fields are
			// still unset.
			settingIntent.putExtra("group_access", mGroup.access);
			settingIntent.putExtra("group_avatar", mGroup.avatar);
			settingIntent.putExtra("group_brief", mGroup.brief);
			settingIntent.putExtra("group_id", mGroup.id);
			settingIntent.putExtra("group_name", mGroup.name);
			settingIntent.putExtra("group_relation", mGroup.relation);
			startActivityForResult(settingIntent, REQUEST_CODE_SETTING);
			break;
		default:
			break;
		}
	}

	private void getPost()
	{
		if (isHasMore)
		{
			// For example, with currentPageId 2 this requests page 3.
			int pageId = currentPageId + 1;
			getPost(pageId);
		}
	}

	private void getPost(int pageId)
	{

		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_POST_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", circleId);
		request.setPostValueForKey("pn", pageId + "");
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack()
		{

			@Override
			public void textLoaded(String result)
			{
				try
				{
					// Hidden first, so the dialog also closes when the reply cannot be parsed.
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0)
					{
						if (currentPageId == 0)
						{
							mAdapter.clear();
						}
						JSONObject data = jsonObject.getJSONObject("data");
						// A "hasMore" of 0 stops paging; any other value allows it.
						isHasMore = data.getInt("hasMore") == 0 ? false : true;
						// Takes the page number the server returns, not the one that was
						// requested.
						currentPageId = data.getInt("pn");
						JSONArray postsArr = data.getJSONArray("posts");
						ArrayList<PostItem> posts = new ArrayList<PostItem>();
						int size = postsArr.length();
						for (int index = 0; index < size; index++)
						{
							// A post missing any of these fields throws JSONException, which drops
							// the whole page: no posts from it are added, though the adapter may
							// already have been cleared.
							JSONObject postJson = postsArr.getJSONObject(index);
							PostItem post = new PostItem();
							post.commentNum = postJson.getInt("num_of_comments");
							post.createTime = postJson.getString("create_time");
							post.creatorAvatar = postJson.getString("creatorAvatar");
							post.likeNum = postJson.getInt("num_of_likes");
							post.creatorId = postJson.getString("creator");
							post.title = postJson.getString("title");
							post.creatorName = postJson.getString("creatorName");
							post.postId = postJson.getString("id");
							posts.add(post);
						}
						mAdapter.addData(posts);
					}
					else
					{
						String msg = jsonObject.getString("msg");
						Toast.makeText(CircleActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT)
								.show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

			@Override
			public void failed(String error)
			{
				// Only hides the dialog; currentPageId stays as it was, so the next load asks for
				// the same page again.
				dismissProgress();
			}
		});

	}

	private void getGroup()
	{
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_GROUP_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", circleId);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack()
		{

			@Override
			public void textLoaded(String result)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0)
					{
						JSONObject data = jsonObject.getJSONObject("data");
						// "relation" comes from "data" itself, while the other fields come from
						// the nested "group" object.
						mGroup.relation = data.getInt("relation");
						JSONObject group = data.getJSONObject("group");
						mGroup.access = group.getInt("access");
						mGroup.status = group.getInt("status");
						mGroup.name = group.getString("name");
						mGroup.avatar = group.getString("avatar");
						mGroup.brief = group.getString("brief");
						mGroup.id = group.getString("id");
						// Copied into the statics so that later onResume calls show them again.
						brief = mGroup.brief;
						avatar = mGroup.avatar;
						mCircleBriefView.setData(mGroup);
						// The label is set only for relation values 1, 0 and 9; any other value
						// leaves the button's layout text.
						if (mGroup.relation == 1)
						{
							settingBtn.setText("查看");
						}
						else if (mGroup.relation == 0)
						{
							settingBtn.setText("查看");
						}
						else if (mGroup.relation == 9)
						{
							settingBtn.setText("查看");
						}
					}
					else
					{
						String msg = jsonObject.getString("msg");
						Toast.makeText(CircleActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT)
								.show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

			@Override
			public void failed(String error)
			{
				// Reports the failure only; no progress dialog is shown for this request.
				Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();

			}
		});
	}
}
