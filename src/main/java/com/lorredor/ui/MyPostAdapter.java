/*
 * Shows a list of posts with title, comment and like counts, and optionally the creator's name,
 * date, avatar and an attachment marker. Data is only appended, removed by post id or cleared, and
 * each change notifies the list. getView binds one post per recycled row, starts an async avatar
 * load and gives the like icon a PostClickListener. That listener calls like, which on a success
 * flag raises the item's count and updates the row it was bound to. Clicking the avatar casts the
 * context to an Activity, so the adapter must be built with one.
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
import com.lorredor.xiaoneitong.ProfileActivity;
import com.lorredor.xiaoneitong.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPostAdapter extends BaseAdapter {

private static final String LIKE_URL = "https://service.example/app/post/like";

    private Context mContext;
    private ArrayList<PostItem> datas;
    /**
     * Adapter-wide switch with no way back to false; once set, every row hides creator name, date,
     * avatar and attachment marker.
     */
    private boolean isHideUser = false;

    private UserManager mUserManager;
    
    public MyPostAdapter(Context context) {
        super();
        mContext = context;
        datas = new ArrayList<PostItem>();
        
        mUserManager = UserManager.getInstance(context);
    }
    
    public void hideUser() {
        isHideUser = true;
    }

    /**
     * Appends rather than replaces, so paging in more posts keeps the earlier ones; use clear
     * first to reload from scratch; null is ignored.
     */
    public void addData(ArrayList<PostItem> data) {
        if (data != null) {
            datas.addAll(data);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Drops only the first post whose postId equals id, then leaves the loop at once, before the
     * iterator can be used again; when nothing matches, the list is still notified with no change.
     */
    public void remove(String id) {
        for (PostItem item : datas) {
            if (item.postId.equals(id)) {
                datas.remove(item);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }
    
    public int getCount() {
        return datas.size();
    }

    public Object getItem(int position) {
        return datas.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Views are looked up once per inflated row; recycled rows get their holder back from
            // the tag set at the end of this method.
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
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        final PostItem item = datas.get(position);
        holder.titleTxt.setText(item.title);
        // Counts are ints, so an empty string is appended to turn them into text instead of being
        // read as a resource id.
        holder.commentTxt.setText(item.commentNum + "");
        holder.likeTxt.setText(item.likeNum + "");
        if (isHideUser) {
            holder.creatorTxt.setVisibility(View.GONE);
            holder.createTimeTxt.setVisibility(View.GONE);
            holder.creatorAvatarImg.setVisibility(View.GONE);
            holder.attachmentImg.setVisibility(View.GONE);
        }
        else {
            holder.creatorTxt.setText(item.creatorName);
            
            // createTime must hold a whole number of milliseconds since the epoch; it is shown as
            // year-month-day only.
            Date date = new Date(Long.parseLong(item.createTime));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            holder.createTimeTxt.setText(format.format(date));
            // White background while the avatar downloads; MyImageCallBack is given the view and
            // the same URL the request uses.
            holder.creatorAvatarImg.setBackgroundColor(Color.WHITE);
            holder.creatorAvatarImg.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ProfileActivity.class);
                    intent.putExtra("user_id", item.creatorId);
                    // Needs mContext to be an Activity, because the profile screen is started
                    // through it.
                    Activity activity = (Activity)mContext;
                    activity.startActivity(intent);
                }
            });
            GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mContext, item.creatorAvatar);
            reqeust.startAsynRequestBitmap(new MyImageCallBack(holder.creatorAvatarImg, item.creatorAvatar));
            
            // Null and empty both count as no attachment, so the marker is only shown when some
            // attachment value is present.
            if (item.attachment != null && !item.attachment.equals("")){
                holder.attachmentImg.setVisibility(View.VISIBLE);
            }
            else {
                holder.attachmentImg.setVisibility(View.GONE);
            }
        }
        
        // A new listener per bind ties the like icon to this row's post and holder, since recycled
        // views would otherwise keep an older post.
        holder.likeImg.setOnClickListener(new PostClickListener(holder, item));
        
        convertView.setTag(holder);
        return convertView;
    }
    
    /**
     * Handles only the like icon; a click on any other view id does nothing.
     */
    private class PostClickListener implements View.OnClickListener {

        private PostItem item = null;
        private ViewHolder holder = null;
        
        public PostClickListener(ViewHolder holder, PostItem item) {
            this.holder = holder;
            this.item = item;
        }
        
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.like_img: {
                    like(holder, item);
                    break;
                }
            }
        }
        
    }
    
    private class ViewHolder {
        public TextView titleTxt;
        public TextView commentTxt;
        public TextView likeTxt;
        public TextView createTimeTxt;
        public TextView creatorTxt;
        public ImageView creatorAvatarImg;
        public ImageView attachmentImg;
        public ImageView likeImg;
        public ImageView commentImg;
    }
    
    /**
     * Posts the token and post id, with no guard against repeated taps; each successful response
     * adds one to the count.
     */
    private void like(final ViewHolder holder, final PostItem item) {
        GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, LIKE_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("pid", item.postId);
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            
            public void textLoaded(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("flag");
                    // A nonzero flag shows the server's msg and leaves the count as it was.
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Stored on the item too, so the higher count stays when the row is bound
                        // again; only the holder captured at bind time is updated now, e.g. a
                        // count of 4 becomes 5 in that row.
                        item.likeNum ++;
                        holder.likeTxt.setText(item.likeNum + "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "点赞失败", Toast.LENGTH_SHORT).show();
                }
            }
            
            public void failed(String error) {
                Toast.makeText(mContext, "点赞失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
