/*
 * Shows classes as the groups of an expandable list, with each class's members as its children,
 * and opens a chat with an active member when tapped. getData loads the class list once at startup
 * into classItems, and the inline adapter reads that list for every count and view. Members load
 * lazily: a group click calls getUser, which appends to that ClassItem's members and expands the
 * group on success. Each ClassItem's isGettingData and isDataGetted flags prevent duplicate loads.
 * isGettingData is cleared on failure, so a later click can retry.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.ClassItem;
import com.lorredor.data.MemberItem;
import com.lorredor.util.MyImageCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity {
	private static final String GET_CLASS_URL = "https://campus.example/app/category/classlist";
	private static final String GET_USER_URL = "https://campus.example/app/passport/listbycid";
	
	private ExpandableListView contactList;
	
	/**
	 * The adapter's only data source. getData appends to it in place, so group positions index
	 * directly into it.
	 */
	private ArrayList<ClassItem> classItems = new ArrayList<ClassItem>();
	
	/**
	 * Reads classItems on every call, so notifyDataSetChanged after a load is enough to show new
	 * classes or members.
	 */
	private BaseExpandableListAdapter mAdapter = new BaseExpandableListAdapter() {
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ClassHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ContactActivity.this);
				holder = new ClassHolder();
				convertView = inflater.inflate(R.layout.item_class, null);
				holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
				holder.numTxt = (TextView) convertView.findViewById(R.id.num_txt);
				holder.arrowImg = (ImageView) convertView.findViewById(R.id.arrow_img);
			}
			else {
				// A recycled view carries the holder stored by setTag below. The tag is set again
				// on every call, so new and recycled views both end up tagged.
				holder = (ClassHolder) convertView.getTag();
			}
			
			ClassItem item = classItems.get(groupPosition);
			holder.nameTxt.setText(item.name);
			// Shown as active over total; for example, 12 active members out of 40 displays
			// "12/40".
			holder.numTxt.setText(item.activedNum + "/" + item.totalNum);
			
			// The arrow follows the expanded state the list passes in, so it flips on every expand
			// or collapse without extra bookkeeping.
			if (isExpanded == true) {
				holder.arrowImg.setImageResource(R.drawable.ic_arrow_up);
			}
			else {
				holder.arrowImg.setImageResource(R.drawable.ic_arrow_down);
			}
			convertView.setTag(holder);
			return convertView;
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public int getGroupCount() {
			return classItems.size();
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return classItems.get(groupPosition);
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Zero until getUser has loaded this class, so an unloaded group has no children.
			return classItems.get(groupPosition).members.size();
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			UserHolder holder;
			if (convertView == null) {
				holder = new UserHolder();
				convertView = LayoutInflater.from(ContactActivity.this).inflate(R.layout.item_class_user, null);
				holder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
				holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
				holder.statusTxt = (TextView) convertView.findViewById(R.id.status_txt);
				holder.briefTxt = (TextView) convertView.findViewById(R.id.brief_txt);
			}
			else {
				holder = (UserHolder) convertView.getTag();
			}
			
			MemberItem item = classItems.get(groupPosition).members.get(childPosition);
			// Each bind starts a new download for the member's avatar URL. MyImageCallBack
			// receives both the target view and the URL.
			GalHttpRequest request = GalHttpRequest.requestWithURL(ContactActivity.this, item.avatar);
			request.startAsynRequestBitmap(new MyImageCallBack(holder.avatarImg, item.avatar));
			holder.nameTxt.setText(item.name);
			holder.briefTxt.setText(item.brief);
			// Only statuses 0, 1 and 9 get a label here; other values set no text on statusTxt.
			if (item.status == 0) {
				holder.statusTxt.setText("[未激活]");
			}
			else if (item.status == 1) {
				holder.statusTxt.setText("[已激活]");
			}
			else if (item.status == 9) {
				holder.statusTxt.setText("[禁封]");
			}
			convertView.setTag(holder);
			return convertView;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Positions serve as ids, matching hasStableIds returning false.
			return childPosition;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return classItems.get(groupPosition).members.get(childPosition);
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		init();
	}
	
	protected void init() {
		initBack();
		contactList = (ExpandableListView) findViewById(R.id.contact_list);
		contactList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				ClassItem classItem = classItems.get(groupPosition);
				getUser(classItem, groupPosition);
				// Returning false keeps the default expand and collapse. An unloaded class
				// therefore opens with no children until getUser expands it again after loading.
				return false;
			}
		});
		contactList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				MemberItem item = classItems.get(groupPosition).members.get(childPosition);
				// Only members with status 1 can be chatted with. Any other status, including 0
				// and 9, shows a toast instead.
				if (item.status != 1) {
					Toast.makeText(getApplicationContext(), "该用户未激活", Toast.LENGTH_SHORT).show();
				}
				else {
					Intent intent = new Intent();
					intent.putExtra("nickname", item.name);
					// ChatActivity receives the member's display name as nickname and the member's
					// id as to.
					intent.putExtra("to", item.id);
					intent.setClass(ContactActivity.this, ChatActivity.class);
					startActivity(intent);
				}
				return false;
			}
		});
		contactList.setAdapter(mAdapter);
		getData();
	}
	
	private void getData() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_CLASS_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		// The class-list request always sends id "1".
		request.setPostValueForKey("id", "1");
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("flag");
					if (retCode == 0) {
						JSONArray dataArr = dataJson.getJSONArray("data");
						int size = dataArr.length();
						for (int index = 0; index < size; index++) {
							JSONObject classJson = dataArr.getJSONObject(index);
							ClassItem item = new ClassItem();
							item.name = classJson.getString("name");
							item.id = classJson.getString("id");
							item.totalNum = classJson.getInt("count");
							item.activedNum = classJson.getInt("active");
							// Appended rather than replaced; getData is called only once, from
							// init.
							classItems.add(item);
						}
						mAdapter.notifyDataSetChanged();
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
	
	private void getUser(final ClassItem classItem, final int groupPosition) {
		// members are loaded once per class; skip while a request is running
		if (classItem.isDataGetted == true || classItem.isGettingData == true) {
			return;
		}
		classItem.isGettingData = true;
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_USER_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("id", classItem.id);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					// Cleared before parsing, so a malformed reply or a non-zero flag still lets
					// the next click try again.
					classItem.isGettingData = false;
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("flag");
					if (retCode == 0) {
						JSONArray dataArr = dataJson.getJSONArray("data");
						int size = dataArr.length();
						for (int index = 0; index < size; index++) {
							JSONObject memberJson = dataArr.getJSONObject(index);
							MemberItem item = new MemberItem();
							item.name = memberJson.getString("realname");
							item.id = memberJson.getString("id");
							item.avatar = memberJson.getString("avatar");
							item.status = memberJson.getInt("status");
							item.brief = memberJson.getString("brief");
							classItem.members.add(item);
						}
						// Set only after every member has parsed. A JSON error part-way through
						// leaves the class open to another load.
						classItem.isDataGetted = true;
						mAdapter.notifyDataSetChanged();
						// Expanded explicitly because the default click handling already ran
						// before the data arrived. If that click collapsed the group, this reopens
						// it.
						contactList.expandGroup(groupPosition);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				classItem.isGettingData = false;
			}
		});
	}
	
	/**
	 * Caches the group row's views between getGroupView calls.
	 */
	private class ClassHolder {
		public TextView nameTxt;
		public TextView numTxt;
		public ImageView arrowImg;
	}
	
	/**
	 * Caches the member row's views between getChildView calls.
	 */
	private class UserHolder {
		public ImageView avatarImg;
		public TextView nameTxt;
		public TextView briefTxt;
		public TextView statusTxt;
	}
	
}
