/*
 * Feeds a RefreshListView with a header row followed by one row per PostItem. Row 0 is always the
 * view from the CircleBriefView given to setCircleView, so that must be set before the list draws.
 * Rows 1..n inflate item_post and bind datas[position-1] through a ViewHolder kept in the row's
 * tag. Tapping a creator avatar opens ProfileActivity, and tapping the like icon posts to LIKE_URL
 * and updates the shown count in place. computeListSize sets the bound list's height to the summed
 * height of every row.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.PostItem;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.UserManager;
import com.lorredor.view.RefreshListView;
import com.lorredor.xiaoneitong.ProfileActivity;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostAdapter extends BaseAdapter {
	private ArrayList<PostItem> datas;
	private Context mContext;
	private UserManager mUserManager;
	/**
	 * When true, getView hides the creator name, time, avatar and attachment marker on every post
	 * row; hideUser sets it and nothing here clears it.
	 */
	private boolean isHideUser = false;
	/**
	 * List whose height computeListSize overwrites; while it is null (setBindedList never called)
	 * computeListSize does nothing.
	 */
	private RefreshListView bindedList;
	private CircleBriefView mCircleBriefView;
	
	private static final String LIKE_URL = "https://api.campus.example/app/post/like";
	public PostAdapter(Context context){
		this.mContext = context;
		datas = new ArrayList<PostItem>();
		mUserManager= UserManager.getInstance(context);
	}
	
	public void setCircleView(CircleBriefView circleView){
		mCircleBriefView = circleView;
	}
	
	public void setBindedList(RefreshListView bindedList){
		this.bindedList = bindedList;
	}
	
	public void hideUser(){
		isHideUser = true;
	}
	
	/**
	 * Appends rather than replaces, so successive pages keep earlier posts; a null list is ignored
	 * and triggers no refresh.
	 */
	public void addData(ArrayList<PostItem> datas){
		if(datas!=null){
			this.datas.addAll(datas);
			this.notifyDataSetChanged();
		}
	}
	
	public void clear(){
		this.datas.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Measures every row, header included, by building it fresh with no recycled view and
	 * unconstrained specs, then sets the height to the sum plus 30 plus one divider per gap.
	 * Example: 3 posts give 4 rows; heights 100, 80, 80, 80 with a divider of 2 give 340 + 30 +
	 * 2*3 = 376.
	 */
	public void computeListSize(){
		if(bindedList!=null){
			int totalHeight = 0;  
	        for (int i = 0; i < this.getCount(); i++) {  
	            View listItem = this.getView(i, null, bindedList);  
	            listItem.measure(0, 0);  
	            totalHeight += listItem.getMeasuredHeight();  
	        }  
	        totalHeight += 30;
	  
	        ViewGroup.LayoutParams params = bindedList.getLayoutParams();  
	        params.height = totalHeight  + (bindedList.getDividerHeight() * (this.getCount() - 1));  
	        bindedList.setLayoutParams(params); 
		}
	}
	
	@Override
	public int getCount() {
		// One extra for the header at position 0, so an empty data list still yields one row.
		return this.datas.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return this.datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position 0 returns the header view as it is and ignores convertView.
		View record = null;
		if(position == 0){
			record = mCircleBriefView.getView();
		}else{
			ViewHolder holder = null;
			// A recycled view with no holder tag, such as the header, cannot be rebound, so a
			// fresh row is inflated.
			if(convertView==null||convertView.getTag()==null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_post, null);
				holder = new ViewHolder();
				holder.attachmentImg = (ImageView)convertView.findViewById(R.id.attachment_img);
				holder.titleTxt = (TextView)convertView.findViewById(R.id.title_txt);
				holder.commentTxt = (TextView)convertView.findViewById(R.id.comment_num_txt);
				holder.likeTxt = (TextView)convertView.findViewById(R.id.like_num_txt);
				holder.createTimeTxt = (TextView)convertView.findViewById(R.id.create_time_txt);
				holder.creatorTxt = (TextView)convertView.findViewById(R.id.creator_txt);
				holder.creatorAvatarImg = (ImageView)convertView.findViewById(R.id.creator_img);
				holder.likeImg = (ImageView)convertView.findViewById(R.id.like_img);
				holder.commentImg = (ImageView)convertView.findViewById(R.id.comment_img);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Shifted by one because row 0 is the header.
			final PostItem item = datas.get(position-1);
			holder.titleTxt.setText(item.title);
			holder.commentTxt.setText(item.commentNum+"");
			holder.likeTxt.setText(item.likeNum+"");
			if(isHideUser){
				holder.creatorTxt.setVisibility(View.GONE);
				holder.createTimeTxt.setVisibility(View.GONE);
				holder.creatorAvatarImg.setVisibility(View.GONE);
				holder.attachmentImg.setVisibility(View.GONE);
			}else{
				holder.creatorTxt.setText(item.creatorName);
				holder.createTimeTxt.setText(item.createTime);
				holder.creatorAvatarImg.setBackgroundColor(Color.WHITE);
				holder.creatorAvatarImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Creator id "0" opens nothing; any other id starts ProfileActivity with
						// it as the user_id extra. The cast requires mContext to be an Activity.
						if(!item.creatorId.equals("0")){
							Intent intent = new Intent();
							intent.setClass(mContext, ProfileActivity.class);
							intent.putExtra("user_id", item.creatorId);
							Activity activity = (Activity)mContext;
							activity.startActivity(intent);
						}
					}
				});
				
				// The avatar request is started on every bind; MyImageCallBack receives the URL
				// together with the target view.
				GalHttpRequest reqeust = GalHttpRequest.requestWithURL(
						mContext, item.creatorAvatar);
				reqeust.startAsynRequestBitmap(new MyImageCallBack(
						holder.creatorAvatarImg, item.creatorAvatar));
				
				if(item.attachment!=null&&!item.attachment.equals("")){
					holder.attachmentImg.setVisibility(View.VISIBLE);
				}else{
					holder.attachmentImg.setVisibility(View.GONE);
				}
			}
			
			
			// A new listener on each bind captures the holder and item of this bind, so the like
			// goes to the post currently bound.
			holder.likeImg.setOnClickListener(new PostClickListener(holder,item));
			
			// Set for both new and recycled rows so the next recycle finds the holder.
			convertView.setTag(holder);
			record = convertView;
		}
		return record;
	}
	
	private class PostClickListener implements View.OnClickListener{
		private ViewHolder holder;
		private PostItem item;
		public PostClickListener(ViewHolder holder,PostItem item){
			this.holder = holder;
			this.item = item;
		}
		@Override
		public void onClick(View v) {
			// Only the like icon is wired to this listener; any other id does nothing.
			switch (v.getId()) {
			case R.id.like_img:
				like(holder,item);
				break;
			default:
				break;
			}
		}
		
	}
	
	private class ViewHolder{
		public ImageView attachmentImg;
		public ImageView creatorAvatarImg;
		public ImageView likeImg;
		public ImageView commentImg;
		public TextView titleTxt;
		public TextView commentTxt;
		public TextView likeTxt;
		public TextView creatorTxt;
		public TextView createTimeTxt;
	}
	
	/**
	 * Sends the like for item.postId with the user's token. Only flag 0 bumps the local count and
	 * its text. Any other flag shows the server's msg. A network failure or malformed JSON changes
	 * nothing and shows "点赞失败".
	 */
	private void like(final ViewHolder holder,final PostItem item){
		GalHttpRequest request = GalHttpRequest.requestWithURL(
				mContext, LIKE_URL);
		request.setPostValueForKey("_token",
				mUserManager.getUserInfo().token);
		request.setPostValueForKey("pid", item.postId);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
						item.likeNum ++;
						holder.likeTxt.setText(item.likeNum+"");
					} else {
						String msg = jsonObject.getString("msg");
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "点赞失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String error) {
				Toast.makeText(mContext, "点赞失败", Toast.LENGTH_SHORT).show();
			}

		});
	}
}
