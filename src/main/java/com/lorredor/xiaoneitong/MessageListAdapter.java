/*
 * Binds a list of MessageItem rows to item_message views and recycles each row through a
 * ViewHolder kept in the view's tag. setData swaps in the caller's list and asks the list widget
 * to redraw. getView then fills in the name and last-update time, shows the unread count only when
 * it is above zero, and starts an asynchronous avatar request on every bind.
 */
package com.lorredor.xiaoneitong;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.MessageItem;
import com.lorredor.util.MyImageCallBack;

import java.util.ArrayList;

/**
 * 私信会话列表适配器：对方头像、名字、最后更新时间和未读数
 */
public class MessageListAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount is 0 before setData is called. After setData this is the caller's
	 * own list rather than a copy.
	 */
	private ArrayList<MessageItem> datas;
	private Context mContext;

	public MessageListAdapter(Context context) {
		mContext = context;
		datas = new ArrayList<MessageItem>();
	}

	/**
	 * Replaces the rows with data. The items are shared, so MessageActivity can reset
	 * numOfUnread on a clicked item and call notifyDataSetChanged().
	 */
	public void setData(ArrayList<MessageItem> data) {
		datas = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it names a different item once setData changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no recycled row. The code inflates one and caches its
		// four child lookups in the tag, so later binds skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message, null);
			holder = new ViewHolder();
			holder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
			holder.numTxt = (TextView) convertView.findViewById(R.id.num_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageItem item = datas.get(position);
		holder.nameTxt.setText(item.name);
		holder.timeTxt.setText(item.lastUpdate);
		// 没有未读消息时隐藏未读数
		if (item.numOfUnread > 0) {
			holder.numTxt.setVisibility(View.VISIBLE);
			// The int is concatenated into a String because setText(int) would treat the count as
			// a string resource id.
			holder.numTxt.setText("" + item.numOfUnread);
		} else {
			holder.numTxt.setVisibility(View.GONE);
		}
		// The default drawable is set as the background on every bind, and a new request is
		// started even for a recycled row. The callback receives both the target view and the
		// item's avatar URL.
		holder.avatarImg.setBackgroundResource(R.drawable.ic_default);
		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, item.avatar);
		request.startAsynRequestBitmap(new MyImageCallBack(holder.avatarImg, item.avatar));
		return convertView;
	}

	private class ViewHolder {
		public ImageView avatarImg;
		public TextView nameTxt;
		public TextView timeTxt;
		public TextView numTxt;
	}
}
