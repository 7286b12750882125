/*
 * Backs a chat list with an in-memory list of ShortMessage rows that callers only append to, one
 * at a time or in batches, each append triggering a redraw. getView reuses one row layout holding
 * three panels and shows one of them: the time panel for non-message rows, otherwise the own or
 * the other party's bubble as chosen by isMe. Bubbles get text with emoticons rendered and an
 * avatar loaded asynchronously. Tapping the avatar opens ProfileActivity for the sender's passId,
 * which requires the context to be an Activity.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.ShortMessage;
import com.lorredor.util.LogUtility;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.SmileUtils;
import com.lorredor.xiaoneitong.ProfileActivity;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

/**
 * aggregation of ShortMessage
 * @see ShortMessage
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Starts empty and is never replaced, so getCount is zero until addData is called.
     */
    private ArrayList<ShortMessage> datas;

    private String mePhone;

    private Context mContext;

    public ChatAdapter(Context context) {
        mContext = context;
        datas = new ArrayList<ShortMessage>();
    }

    public int getDataSize() {
        return datas.size();
    }

    /**
     * Returns the most recently appended message, or null when nothing has been added.
     */
    public ShortMessage getLastMessage() {
        if (datas == null || datas.size() == 0) {
            return null;
        }

        return datas.get(datas.size() - 1);
    }

    /**
     * A null list is ignored with no redraw; otherwise all elements are appended in order behind
     * the existing ones.
     */
    public void addData(ArrayList<ShortMessage> data) {
        if (data != null) {
            datas.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void addData(ShortMessage data) {
        if (data != null) {
            datas.add(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        LogUtility.LOGI("devtrace", " the data size is " + datas.size());
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated and its child views cached in a ViewHolder tag only when the list
        // offers no recycled view; a recycled view already carries its holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.msg_item, null);
            holder = new ViewHolder();
            holder.friendMsgTxt = (TextView) convertView
                    .findViewById(R.id.frined_msg_txt);
            holder.friendPanel = (LinearLayout) convertView
                    .findViewById(R.id.friend_panel);
            holder.meMsgTxt = (TextView) convertView
                    .findViewById(R.id.me_msg_txt);
            holder.mePanel = (LinearLayout) convertView
                    .findViewById(R.id.me_panel);
            holder.meImg = (ImageView) convertView.findViewById(R.id.me_img);
            holder.friendImg = (ImageView) convertView
                    .findViewById(R.id.friend_img);
            holder.meTimeTxt = (TextView) convertView
                    .findViewById(R.id.me_time_txt);
            holder.friendTimeTxt = (TextView) convertView
                    .findViewById(R.id.friend_time_txt);
            holder.timeTxt = (TextView) convertView
                    .findViewById(R.id.time_txt);
            holder.timePanel = (RelativeLayout) convertView
                    .findViewById(R.id.time_panel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LogUtility.LOGI("devtrace", "the position is " + position);
        ShortMessage messageItem = datas.get(position);
        // Each branch sets the visibility of every panel because a recycled row may still show the
        // panels of the message it held before.
        if (messageItem.type == ShortMessage.TYPE_MESSAGE) {
            // text chat
            holder.timePanel.setVisibility(View.GONE);
            if (messageItem.isMe) {
                // me
                holder.friendPanel.setVisibility(View.GONE);
                holder.mePanel.setVisibility(View.VISIBLE);
                // me message
                holder.meMsgTxt.setText(SmileUtils.getSmiledText(mContext,
                        messageItem.msgContent), TextView.BufferType.SPANNABLE);
                // me time
                holder.meTimeTxt.setText(messageItem.time);
                String url = messageItem.figureImg;
                // The default drawable is set before the async load so a recycled row does not
                // keep the previous message's avatar while the bitmap arrives; the click listener
                // is replaced each time for the same reason.
                holder.meImg.setBackgroundResource(R.drawable.ic_default);
                GalHttpRequest reqeust = GalHttpRequest.requestWithURL(
                        mContext, url);
                reqeust.startAsynRequestBitmap(new MyImageCallBack(holder.meImg,
                        messageItem.figureImg));
                holder.meImg.setOnClickListener(new MessageClickListener(messageItem));
            } else {
                // friend
                holder.mePanel.setVisibility(View.GONE);
                holder.friendPanel.setVisibility(View.VISIBLE);
                // friend time
                holder.friendTimeTxt.setText(messageItem.time);
                // friend message

                holder.friendMsgTxt.setText(SmileUtils.getSmiledText(mContext,
                        messageItem.msgContent), TextView.BufferType.SPANNABLE);
                String url = messageItem.figureImg;
                holder.friendImg.setBackgroundResource(R.drawable.ic_default);
                GalHttpRequest reqeust = GalHttpRequest.requestWithURL(
                        mContext, url);
                reqeust.startAsynRequestBitmap(new MyImageCallBack(
                        holder.friendImg, messageItem.figureImg));
                holder.friendImg.setOnClickListener(new MessageClickListener(messageItem));

            }
        } else {
            // time
            holder.mePanel.setVisibility(View.GONE);
            holder.friendPanel.setVisibility(View.GONE);
            holder.timePanel.setVisibility(View.VISIBLE);
            holder.timeTxt.setText(messageItem.time);
        }
        // friend time
        holder.friendTimeTxt.setVisibility(View.GONE);
        // me time
        holder.meTimeTxt.setVisibility(View.GONE);

        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder {
        public TextView friendMsgTxt;

        public LinearLayout friendPanel;

        public TextView meMsgTxt;

        public TextView meTimeTxt;

        public TextView friendTimeTxt;

        public LinearLayout mePanel;

        public ImageView meImg;

        public ImageView friendImg;

        public TextView timeTxt;

        public RelativeLayout timePanel;
        
    }

    /**
     * Holds the message that was bound to the row, so each binding of a recycled row gets a new
     * listener for its current message.
     */
    private class MessageClickListener implements View.OnClickListener {
        private ShortMessage message;

        public MessageClickListener(ShortMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("user_id", this.message.passId);
            intent.setClass(mContext, ProfileActivity.class);
            // The cast throws ClassCastException if the adapter was built with a context that is
            // not an Activity.
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
        }

    }

}
