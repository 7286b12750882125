/*
 * Builds the header view of a post's detail screen: title, body, counts, creator, origin group, an
 * image pager and like and reply controls. getView inflates the layout only once and wires up the
 * listeners; update and showPicture write into the views found then, so getView must run before
 * them. setData supplies the post and creator ids used by the like request and the avatar click,
 * and setUserManager supplies the token source like needs. Reply taps, picture taps and profile
 * opening go back to the TopicActivity, while likes are posted here and counted locally.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.NoticeDetail;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.UserManager;
import com.lorredor.view.MyViewPager;
import com.lorredor.xiaoneitong.ProfileActivity;
import com.lorredor.xiaoneitong.R;
import com.lorredor.xiaoneitong.TopicActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailView {
    
    /**
     * Same like endpoint as the post list adapter, sent the token and the post id.
     */
    private static final String LIKE_URL = "https://service.example/app/post/like";

    private TopicActivity mActivity = null;
    private TextView titleTxt;
    private TextView groupTxt;
    private TextView timeTxt;
    private TextView briefTxt;
    private TextView createNameTxt;
    private ImageView creatorImg;
    private ImageView likeImg;
    private TextView contentTxt;
    private TextView likeTxt;
    private TextView commentTxt;
    private MyViewPager picturePager;
    private TopicImageAdapter mAdapter;
    
    private View contentView = null;
    private String postId;
    /**
     * Local copy of the like count so a successful like can add one without a new NoticeDetail.
     */
    private int likeNum = 0;
    /**
     * Once true, further taps send nothing; it never goes back to false.
     */
    private boolean isLiked = false;
    /**
     * Set while a like request is in flight so extra taps are ignored until a callback clears it.
     */
    private boolean isLiking = false;
    private String creatorId;
    
    private UserManager mUserManager;
    
    public NoticeDetailView(TopicActivity activity) {
        mActivity = activity;
    }

    /**
     * Lazy: the first call inflates and initialises, later calls return the same view.
     */
    public View getView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.view_notice_detail, null);
            init();
        }
        return contentView;
    }
    
    public void setUserManager(UserManager userManager) {
        mUserManager = userManager;
    }
    
    public void setData(String postId, String creatorId) {
        this.postId = postId;
        this.creatorId = creatorId;
    }
    
    /**
     * Marks the post liked when the server says so, but never clears an earlier liked state.
     */
    public void update(final NoticeDetail noticeDetail) {
        titleTxt.setText(noticeDetail.title);
        contentTxt.setText(noticeDetail.body);
        likeTxt.setText(noticeDetail.likeNum + "");
        likeNum = noticeDetail.likeNum;
        // Passed as it is, not appended to a string as likeNum is above; commentNum's type decides
        // which setText overload runs.
        commentTxt.setText(noticeDetail.commentNum);
        createNameTxt.setText(noticeDetail.creatorName);
        timeTxt.setText(noticeDetail.createTime);
        groupTxt.setText("来自于圈子" + noticeDetail.fromGroup);
        GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mActivity, noticeDetail.creatorAvatar);
        reqeust.startAsynRequestBitmap(new MyImageCallBack(creatorImg, noticeDetail.creatorAvatar));
        if (noticeDetail.isLiked) {
            isLiked = true;
            likeImg.setBackgroundResource(R.drawable.ic_liked);
        }
    }
    
    /**
     * Page 0 is loaded directly because setting data does not select a page, so onPageSelected
     * would not fire for it.
     */
    public void showPicture(ArrayList<String> urls) {
        mAdapter.setData(urls);
        mAdapter.loadPicture(0);
    }
    
    private void init() {
        titleTxt = (TextView)contentView.findViewById(R.id.title_txt);
        groupTxt = (TextView)contentView.findViewById(R.id.group_txt);
        timeTxt = (TextView)contentView.findViewById(R.id.time_txt);
        briefTxt = (TextView)contentView.findViewById(R.id.brief_txt);
        createNameTxt = (TextView)contentView.findViewById(R.id.creator_txt);
        creatorImg = (ImageView)contentView.findViewById(R.id.creator_img);
        likeImg = (ImageView)contentView.findViewById(R.id.like_img);
        LinearLayout likePanel = (LinearLayout)contentView.findViewById(R.id.like_panel);
        LinearLayout replyPanel = (LinearLayout)contentView.findViewById(R.id.reply_panel);
        likePanel.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                like();
            }
        });
        replyPanel.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                mActivity.replyTopic();
            }
        });
        creatorImg.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // Any creatorId other than the string "0" opens the profile; creatorId must have
                // been set through setData before a tap.
                if (!creatorId.equals("0")) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, ProfileActivity.class);
                    intent.putExtra("user_id", creatorId);
                    mActivity.startActivity(intent);
                }
            }
        });
        
        contentTxt = (TextView)contentView.findViewById(R.id.content_txt);
        likeTxt = (TextView)contentView.findViewById(R.id.like_num_txt);
        commentTxt = (TextView)contentView.findViewById(R.id.comment_num_txt);
        picturePager = (MyViewPager)contentView.findViewById(R.id.image_pager);
        picturePager.setOnChildClickListener(new MyViewPager.OnChildClickListener() {
            
            public void onChildClick(int position) {
                mActivity.showPictures(position);
            }
        });
        // Pictures load one page at a time: onPageSelected asks the adapter to load only the page
        // that came into view.
        mAdapter = new TopicImageAdapter(mActivity);
        picturePager.setAdapter(mAdapter);
        picturePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            public void onPageSelected(int position) {
                mAdapter.loadPicture(position);
            }
            
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }
            
            public void onPageScrollStateChanged(int state) {
            }
        });
        picturePager.setOnTouchListener(new View.OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While a finger moves across the pager, parent containers are told not to
                        // take the gesture, so horizontal swipes reach the pager.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lets parents intercept again once the gesture ends or is cancelled.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // let the event keep propagating
                return false;
            }
        });
    }
    
    /**
     * Needs setUserManager and setData to have been called first, since the token and postId are
     * read here.
     */
    private void like() {
        if (isLiked){
            return;
        }
        if (isLiking) {
            return;
        }
        isLiking = true;
        GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, LIKE_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("pid", postId);
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            
            public void textLoaded(String result) {
                try {
                    // Cleared before parsing so a malformed response still allows another try.
                    isLiking = false;
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("flag");
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Success switches the icon and adds one to the local count, e.g. 7
                        // becomes 8, and isLiked then blocks any further like.
                        isLiked = true;
                        likeImg.setBackgroundResource(R.drawable.ic_liked);
                        likeNum ++;
                        likeTxt.setText(likeNum + "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, "点赞失败", Toast.LENGTH_SHORT).show();
                }
            }
            
            public void failed(String error) {
                // Cleared on network failure as well, so the user can tap again.
                isLiking = false;
                Toast.makeText(mActivity, "点赞失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
