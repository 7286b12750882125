/*
 * Backs a comment list that may begin with a NoticeDetailView header: once setView supplies one,
 * row 0 is that view and comment rows move down by one. Comments can be appended, inserted at the
 * top, removed by id or cleared, each followed by a redraw. computeListSize measures every row to
 * give the bound RefreshListView a fixed height, so setBindedList must be called before it.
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

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CommentItem;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.SmileUtils;
import com.lorredor.view.RefreshListView;
import com.lorredor.xiaoneitong.ProfileActivity;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

    private ArrayList<CommentItem> datas;

    /**
     * When non-null it adds one to getCount and takes position 0.
     */
    private NoticeDetailView mNoticeDetailView;

    private Context mContext;
    
    private RefreshListView bindedList;

    public CommentAdapter(Context context) {
        mContext = context;
        datas = new ArrayList<CommentItem>();
    }
    
    public void setView(NoticeDetailView view) {
        mNoticeDetailView = view;
    }
    
    public void setBindedList(RefreshListView list) {
        bindedList = list;
    }

    public void addData(ArrayList<CommentItem> data) {
        if (data != null) {
            datas.addAll(data);
            notifyDataSetChanged();
        }
    }
    
    /**
     * With a header present the new comment appears at row 1, just below the header.
     */
    public void addTop(CommentItem item) {
        if (item != null) {
            datas.add(0, item);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Removes only the first comment with a matching id and stops iterating at once, so the list
     * is not changed during further iteration; a redraw happens even when nothing matched.
     */
    public void remove(String id) {
        for (CommentItem item:datas) {
            if (item.id.equals(id)) {
                datas.remove(item);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a fresh view for every row, header included, measures it unconstrained and adds a
     * divider between rows, e.g. three rows of 100 px with 2 px dividers give 304.
     */
    public void computeListSize() {
        int totalHeight = 0;
        for (int i = 0; i < getCount(); i++) {
            View listItem = getView(i, null, bindedList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = bindedList.getLayoutParams();
        params.height = totalHeight + (bindedList.getDividerHeight() * (getCount() - 1));
        bindedList.setLayoutParams(params);
    }

    public void add(CommentItem item) {
        if (item != null) {
            datas.add(item);
            notifyDataSetChanged();
        }
    }
    
    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The header counts as one extra row, e.g. five comments with a header give 6.
        return datas.size() + (mNoticeDetailView == null ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        View data;
        // The header view is returned as supplied and is never bound to a ViewHolder.
        if (position == 0 && mNoticeDetailView != null) {
            // first item,drawing detail view
            data = mNoticeDetailView.getView();
        } else {
            // comment view
            ViewHolder holder;
            // A view without a tag, like the header view, is not reused as a comment row; a new
            // row is inflated instead.
            if (contentView == null || contentView.getTag() == null) {
                // new
                holder = new ViewHolder();
                contentView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_comment, null);
                holder.avatarImg = (ImageView) contentView
                        .findViewById(R.id.avatar_img);
                holder.nameTxt = (TextView) contentView
                        .findViewById(R.id.name_txt);
                holder.briefTxt = (TextView) contentView
                        .findViewById(R.id.brief_txt);
                holder.timeTxt = (TextView) contentView
                        .findViewById(R.id.time_txt);
                holder.commentTxt = (TextView) contentView
                        .findViewById(R.id.comment_txt);
            } else {
                // reuse
                holder = (ViewHolder) contentView.getTag();
            }
            // Shifts the index down by one when a header exists, e.g. position 3 with a header
            // reads comment index 2.
            final CommentItem item = datas.get(mNoticeDetailView == null ? position : position - 1);
            holder.nameTxt.setText(item.name);
            holder.briefTxt.setText(item.brief);
            holder.timeTxt.setText(item.time);
            holder.commentTxt.setText(
                    SmileUtils.getSmiledText(mContext, item.comment),
                    TextView.BufferType.SPANNABLE);
            // The background and click listener are reset on every bind so a recycled row does not
            // keep the previous comment's avatar or target.
            holder.avatarImg.setBackgroundColor(Color.WHITE);
            // click avatar image
            holder.avatarImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String id = item.creatorId;
                    // A creator id of "0" makes the tap do nothing.
                    if (id.equals("0")) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(mContext, ProfileActivity.class);
                    intent.putExtra("user_id", id);
                    Activity activity = ((Activity) mContext);
                    activity.startActivity(intent);
                }
            });

            GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mContext,
                    item.avatar);
            reqeust.startAsynRequestBitmap(new MyImageCallBack(
                    holder.avatarImg, item.avatar));
            // The holder is stored after binding so the next reuse of this row finds it.
            contentView.setTag(holder);
            data = contentView;
        }
        return data;
    }

    private class ViewHolder {
        public ImageView avatarImg;

        public TextView nameTxt;

        public TextView commentTxt;

        public TextView briefTxt;

        public TextView timeTxt;
    }

}
