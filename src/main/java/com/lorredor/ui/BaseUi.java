/*
 * Base for screens hosted by MainActivity: the constructor keeps the activity and its UserManager,
 * subclasses inflate content in getView and wire widgets in init, and the title-bar helpers search
 * inside content, so content must be inflated before they run.
 */
package com.lorredor.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorredor.util.UserManager;
import com.lorredor.xiaoneitong.MainActivity;
import com.lorredor.xiaoneitong.R;

public abstract class BaseUi {
    
    private ImageView leftImg;
    
    private ImageView rightImg;
    
    private TextView titleTxt;
    
    protected View content;
    
    protected UserManager mUserManager;
    
    protected MainActivity mActivity;
    
    public BaseUi(MainActivity activity) {
        mActivity = activity;
        mUserManager = UserManager.getInstance(mActivity);
    }
    
    abstract public View getView();
    
    abstract protected void init();
    
    /**
     * Looks the widgets up again on every call, so it works after content is replaced; a null
     * content here throws.
     */
    protected void initTitleBar() {
        titleTxt = (TextView) content.findViewById(R.id.title_txt);
        leftImg = (ImageView) content.findViewById(R.id.left_img);
        rightImg = (ImageView) content.findViewById(R.id.right_img);
    }
    
    protected void setTitleText(String titleText) {
        initTitleBar();
        titleTxt.setText(titleText);
    }

}
