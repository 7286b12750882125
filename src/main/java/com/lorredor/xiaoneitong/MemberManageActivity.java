/*
 * Shows a group's members. init reads the group id and the owner flag from the intent, builds a
 * MemberAdapter with both, and getMembers fetches the list and fills the adapter. The list mixes
 * section header rows, which are MemberItems with only a relation set, and person rows with id and
 * name. Tapping anyone other than the current user opens their profile.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.MemberItem;
import com.lorredor.ui.MemberAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberManageActivity extends BaseActivity {
	private static final String GET_MEMBER_URL = "https://api.service.example/app/group/members";
	
	private String groupId = "";
	private MemberAdapter mAdapter;
	/**
	 * Read from the "group_relation" extra and false when it is absent. It controls both the
	 * adapter's behaviour and whether pending checks are listed at all.
	 */
	private boolean isOwner = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_manage);
		init();
	}
	
	@Override
	protected void init() {
		initBack();
		groupId = getIntent().getStringExtra("group_id");
		isOwner = getIntent().getBooleanExtra("group_relation", false);
		ListView memberList = (ListView)findViewById(R.id.member_list);
		mAdapter = new MemberAdapter(this, isOwner, groupId);
		memberList.setAdapter(mAdapter);
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This is a plain ListView with no header row, so position indexes the adapter
				// directly, unlike the RefreshListView screens that subtract 1.
				MemberItem item = (MemberItem)mAdapter.getItem(position);
				// The current user's own row opens nothing.
				if (!item.id.equals(mUserManager.getUserInfo().id)) {
					Intent intent = new Intent();
					intent.putExtra("user_id", item.id);
					intent.setClass(MemberManageActivity.this, ProfileActivity.class);
					startActivity(intent);
				}
			}
			
		});
		
		getMembers();
	}
	
	private void getMembers() {
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_MEMBER_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", groupId);
		// Caching is turned off so every visit shows current membership rather than an earlier
		// reply.
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					// A nonzero flag or a parse error leaves the adapter as it was and shows
					// nothing.
					if (retCode == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						ArrayList<MemberItem> memberList = new ArrayList<MemberItem>();
						JSONArray checks = data.getJSONArray("checks");
						JSONArray members = data.getJSONArray("members");
						// Rows are built in this order: check header, checks, member header,
						// members. An owner with 2 checks and 3 members gets 7 rows. A non-owner
						// with the same data gets 4 rows: the member header and 3 members.
						int size = checks.length();
						// pending checks are only listed for the group owner
						if (isOwner) {
							// A header is added only when its section has at least one entry, so
							// an empty section gets no title.
							if (size != 0) {
								MemberItem memberItem = new MemberItem();
								memberItem.relation = MemberItem.RELATION_TYPE_CHECK;
								memberList.add(memberItem);
							}
							for (int i = 0; i < size; i++) {
								JSONObject check = checks.getJSONObject(i);
								MemberItem memberItem = new MemberItem();
								memberItem.relation = MemberItem.RELATION_CHECK;
								memberItem.id = check.getString("id");
								memberItem.name = check.getString("name");
								memberList.add(memberItem);
							}
						}

						size = members.length();
						if (size != 0) {
							MemberItem memberItem = new MemberItem();
							memberItem.relation = MemberItem.RELATION_TYPE_MEMBER;
							memberList.add(memberItem);
						}
						for (int i = 0; i < size; i++) {
							JSONObject member = members.getJSONObject(i);
							MemberItem memberItem = new MemberItem();
							// rel_type 10 maps to RELATION_MANAGE. Every other value maps to
							// RELATION_MEMBER.
							if (member.getInt("rel_type") == 10) {
								memberItem.relation = MemberItem.RELATION_MANAGE;
							}
							else {
								memberItem.relation = MemberItem.RELATION_MEMBER;
							}
							// A member missing id or name is skipped instead of aborting the whole
							// list. The add comes after both reads, so no half-filled row gets in.
							try {
								memberItem.id = member.getString("id");
								memberItem.name = member.getString("name");
								memberList.add(memberItem);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// setData replaces the adapter contents with this full list instead of
						// appending to it.
						mAdapter.setData(memberList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				// Network failure shows a toast and keeps whatever list was already shown.
				Toast.makeText(getApplicationContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
