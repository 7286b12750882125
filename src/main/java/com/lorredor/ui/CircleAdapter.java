/*
 * Backs a circle list whose rows are bound from CircleItem records through a ViewHolder cached in
 * each row's tag, so recycled rows skip findViewById. Rows only grow through setData, which
 * appends a page, and shrink only through clear, so paging callers must clear before loading page
 * 1 or pages pile up. Each bind shows the default avatar first and then starts an asynchronous
 * bitmap request for the item's avatar URL, handing the image view and that URL to
 * CircleImageCallback.
 */
package com.lorredor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CircleItem;
import com.lorredor.util.CircleImageCallback;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

/**
 * 圈子列表适配器：头像、名称、简介、成员数和话题数
 */
public class CircleAdapter extends BaseAdapter {

	private ArrayList<CircleItem> datas;
	private Context mContext;

	public CircleAdapter(Context context) {
		mContext = context;
		datas = new ArrayList<CircleItem>();
	}

	/**
	 * Appends a page of circles. Callers clear() before page 1.
	 */
	public void setData(ArrayList<CircleItem> data) {
		// Appends rather than replaces, so calling this twice with the same page shows every row
		// twice.
		datas.addAll(data);
		notifyDataSetChanged();
	}

	public void clear() {
		datas.clear();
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
		// The row position doubles as the id, so ids are not stable when pages are cleared and
		// reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_circle, null);
			holder = new ViewHolder();
			holder.avatarImg = (ImageView) convertView.findViewById(R.id.circle_img);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
			holder.briefTxt = (TextView) convertView.findViewById(R.id.brief_txt);
			holder.memberNumTxt = (TextView) convertView.findViewById(R.id.member_num_txt);
			holder.postNumTxt = (TextView) convertView.findViewById(R.id.post_num_txt);
			// The holder is stored in the tag so the else branch can reuse the looked-up views
			// when the list recycles this row.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CircleItem item = datas.get(position);
		holder.nameTxt.setText(item.name);
		holder.briefTxt.setText(item.brief);
		// The counts are concatenated after a label, for example memberNumber 12 shows "成员 12".
		holder.memberNumTxt.setText("成员 " + item.memberNumber);
		holder.postNumTxt.setText("话题 " + item.postNumber);
		// 先显示默认头像，避免复用的行显示上一行的头像
		holder.avatarImg.setBackgroundResource(R.drawable.ic_default);
		// A new request is started on every bind, including when a recycled row is bound again.
		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, item.avatar);
		request.startAsynRequestBitmap(new CircleImageCallback(holder.avatarImg, item.avatar));
		return convertView;
	}

	private class ViewHolder {
		public ImageView avatarImg;
		public TextView nameTxt;
		public TextView briefTxt;
		public TextView memberNumTxt;
		public TextView postNumTxt;
	}
}
