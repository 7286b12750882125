/*
 * Lists notices by binding subject, creation time and a plain-text excerpt of the body into row
 * views held in a ViewHolder. setData replaces the backing list wholesale and refreshes the list.
 */
package com.lorredor.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorredor.data.NoticeItem;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

/**
 * 通知列表适配器：标题、时间和正文摘要
 */
public class NoticeAdapter extends BaseAdapter {

	private ArrayList<NoticeItem> datas;
	private Context mContext;

	public NoticeAdapter(Context context) {
		mContext = context;
		datas = new ArrayList<NoticeItem>();
	}

	/**
	 * Replaces the rows with data.
	 */
	public void setData(ArrayList<NoticeItem> data) {
		datas = data;
		// Keeps the caller's list reference rather than copying it, so changes made to it later
		// show after the next notify.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notice, null);
			holder = new ViewHolder();
			// The subject is shown in the view whose id is title_txt.
			holder.subjectTxt = (TextView) convertView.findViewById(R.id.title_txt);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
			holder.bodyTxt = (TextView) convertView.findViewById(R.id.content_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NoticeItem item = datas.get(position);
		holder.subjectTxt.setText(item.subject);
		holder.timeTxt.setText(item.createTime);
		// 正文可能是html，摘要只显示文字
		holder.bodyTxt.setText(Html.fromHtml(item.body).toString().trim());
		return convertView;
	}

	private class ViewHolder {
		public TextView subjectTxt;
		public TextView timeTxt;
		public TextView bodyTxt;
	}
}
