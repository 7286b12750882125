/*
 * Header for a single circle: getView inflates and wires the layout once, setData or update fill
 * it, and the post, apply and verifying widgets are toggled so only one of them shows. Clicking
 * post opens PostTopicActivity for a result, and clicking apply posts a join request with the
 * user's token and the circle id, whose JSON reply decides the new widget state. Both network
 * actions show the activity's progress indicator and dismiss it on every reply or failure.
 * setCircleId must be called before any click and setData before a join, because the join reply
 * reads the stored group.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.Group;
import com.lorredor.util.CircleImageCallback;
import com.lorredor.util.UserManager;
import com.lorredor.xiaoneitong.BaseActivity;
import com.lorredor.xiaoneitong.CircleActivity;
import com.lorredor.xiaoneitong.PostTopicActivity;
import com.lorredor.xiaoneitong.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brief header view of a circle, with post and join actions.
 */
public class CircleBriefView implements View.OnClickListener {
    
    /**
     * Both endpoints receive the form fields _token and gid and answer with JSON carrying flag
     * and, on error, msg.
     */
    private static final String QUIT_URL = "https://api.campus.example/campus/group/quit";

    private static final String JOIN_URL = "https://api.campus.example/campus/group/join";

    private UserManager mUserManager;
    
    private BaseActivity mActivity;
    
    private TextView nameTxt;
    
    private TextView briefTxt;
    
    private TextView postBtn;
    
    private TextView applyBtn;
    
    private TextView verifyingTxt;
    
    /**
     * Null until the first getView; update checks briefTxt for this reason, while setData and
     * changeAvatar use the widgets directly.
     */
    private View contentView;
    
    private ImageView figureImg;
    
    /**
     * Sent as gid and handed to PostTopicActivity as circle_id; it is set only through setCircleId
     * and is separate from mGroup.
     */
    private String circleId;
    
    /**
     * Kept from setData so the join reply can read the group's access value.
     */
    private Group mGroup;
    
    public CircleBriefView(BaseActivity activity,UserManager manager){
        mUserManager = manager;
        mActivity = activity;
    }
    
    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    /**
     * Inflates only once, so repeated calls return the same view and listeners are attached a
     * single time.
     */
    public View getView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(
                    R.layout.view_circle_brief, null);
            init();
        }
        return contentView;
    }

    private void init() {
        nameTxt = (TextView) contentView.findViewById(R.id.name_txt);
        postBtn = (TextView) contentView.findViewById(R.id.post_btn);
        applyBtn = (TextView) contentView.findViewById(R.id.apply_btn);
        verifyingTxt = (TextView) contentView.findViewById(R.id.verifying_txt);
        briefTxt = (TextView) contentView.findViewById(R.id.brief_txt);
        applyBtn.setOnClickListener(this);
        postBtn.setOnClickListener(this);
        figureImg = (ImageView) contentView.findViewById(R.id.figure_img);
    }
    
    /**
     * Does nothing before getView because briefTxt is still null; the avatar bitmap loads
     * asynchronously into figureImg through CircleImageCallback.
     */
    public void update(String brief, String avatar) {
        if (briefTxt != null) {
            briefTxt.setText(brief);
            GalHttpRequest reqeust = GalHttpRequest
                    .requestWithURL(mActivity, avatar);
            reqeust.startAsynRequestBitmap(new CircleImageCallback(figureImg,
                    avatar));
        }
    }

    public void changeAvatar(String avatar) {
        GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mActivity,
                avatar);
        reqeust.startAsynRequestBitmap(new CircleImageCallback(figureImg,
                avatar));
    }
    
    /**
     * Requires getView to have run first, since every widget is dereferenced without a null check.
     */
    public void setData(Group group) {
        mGroup = group;
        GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mActivity,
                group.avatar);
        reqeust.startAsynRequestBitmap(new CircleImageCallback(figureImg,
                group.avatar));
        nameTxt.setText(group.name);
        briefTxt.setText(group.brief);
        // The relation value picks the single visible action: 1 shows the verifying text, 0 shows
        // post, 9 shows apply, and any other value falls back to the same state as 0.
        if (group.relation == 1) {
            postBtn.setVisibility(View.GONE);
            verifyingTxt.setVisibility(View.VISIBLE);
            applyBtn.setVisibility(View.GONE);
        } else if (group.relation == 0) {
            postBtn.setVisibility(View.VISIBLE);
            verifyingTxt.setVisibility(View.GONE);
            applyBtn.setVisibility(View.GONE);
        } else if (group.relation == 9) {
            postBtn.setVisibility(View.GONE);
            verifyingTxt.setVisibility(View.GONE);
            applyBtn.setVisibility(View.VISIBLE);
        } else {
            postBtn.setVisibility(View.VISIBLE);
            verifyingTxt.setVisibility(View.GONE);
            applyBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * On a reply with flag 0 the header switches to the apply state; any other flag shows the
     * server's msg as a toast and leaves the widgets as they are.
     */
    private void quitGroup() {
        GalHttpRequest request = GalHttpRequest
                .requestWithURL(mActivity, QUIT_URL);
        request.setPostValueForKey("_token", mUserManager
                .getUserInfo().token);
        request.setPostValueForKey("gid", circleId);
        mActivity.showProgress();
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                try {
                    // Progress is dismissed before parsing so an unparsable reply still clears it
                    // and then ends in the operation_failed toast.
                    mActivity.dismissProgress();
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("flag");
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        postBtn.setVisibility(View.GONE);
                        verifyingTxt.setVisibility(View.GONE);
                        applyBtn.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, R.string.operation_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failed(String error) {
                mActivity.dismissProgress();
                Toast.makeText(mActivity, R.string.operation_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Same request shape as quitGroup against the join endpoint; the widgets change only when the
     * reply's flag is 0.
     */
    private void joinGroup() {

        GalHttpRequest request = GalHttpRequest
                .requestWithURL(mActivity, JOIN_URL);
        request.setPostValueForKey("_token", mUserManager
                .getUserInfo().token);
        request.setPostValueForKey("gid", circleId);
        mActivity.showProgress();
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                try {
                    mActivity.dismissProgress();
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("flag");
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else if (mGroup.access == 0) {
                        postBtn.setVisibility(View.VISIBLE);
                        verifyingTxt.setVisibility(View.GONE);
                        applyBtn.setVisibility(View.GONE);
                        Toast.makeText(mActivity, R.string.join_success,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        postBtn.setVisibility(View.GONE);
                        verifyingTxt.setVisibility(View.VISIBLE);
                        applyBtn.setVisibility(View.GONE);
                        Toast.makeText(mActivity, R.string.apply_success,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, R.string.operation_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failed(String error) {
                mActivity.dismissProgress();
                Toast.makeText(mActivity, R.string.operation_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.exit_btn:
            quitGroup();
            break;
        case R.id.post_btn:
            Intent intent = new Intent();
            intent.setClass(mActivity, PostTopicActivity.class);
            intent.putExtra("circle_id", circleId);
            // The result is delivered to the hosting activity under
            // CircleActivity.REQUEST_CODE_POST, so that activity handles what happens after a
            // post.
            mActivity.startActivityForResult(intent, CircleActivity.REQUEST_CODE_POST);
            break;
        case R.id.apply_btn:
            joinGroup();
            break;

        default:
            break;
        }

    }

}
