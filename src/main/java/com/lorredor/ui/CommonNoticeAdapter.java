/*
 * Backs a list of notices. Each row shows a notice's body text followed by a bracketed label
 * chosen by its numeric type: comment, like or review. setData appends rows and clear empties
 * them, and both refresh the list. getView inflates a row or reuses one, then fills its single
 * text view through a holder kept in the view's tag.
 */
package com.lorredor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorredor.data.CommonNoticeItem;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

public class CommonNoticeAdapter extends BaseAdapter {
	
	/**
	 * These codes are compared with CommonNoticeItem.type in getView. Any other value matches no
	 * case, so the row gets no label.
	 */
	private static final int TYPE_COMMENT = 1;//评论通知
	private static final int TYPE_LIKE = 2;//赞通知
	private static final int TYPE_VERIFY = 3;//审核通知
	
	private ArrayList<CommonNoticeItem> datas;
	private Context mContext;

	public CommonNoticeAdapter(Context context){
		mContext = context;
		datas = new ArrayList<CommonNoticeItem>();
	}
	
	/**
	 * Appends to the rows already held rather than replacing them. A null list is ignored and
	 * triggers no refresh.
	 */
	public void setData(ArrayList<CommonNoticeItem> data){
		if(data != null){
			datas.addAll(data);
			notifyDataSetChanged();
		}
	}
	
	public void clear(){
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// On a recycled view this holder is replaced by the one read from the tag. That tag is set
		// on every call further down.
		ViewHolder holder = new ViewHolder();
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_common_notice, null);
			holder.noticeTxt = (TextView)convertView.findViewById(R.id.notice_txt);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		CommonNoticeItem item = datas.get(position);
		String notice = item.body;
		// Example: body "X" with type 2 shows "X【赞】". The same body with type 0 shows just "X".
		switch(item.type){
		case TYPE_COMMENT:
			notice += "【评论】";
			break;
		case TYPE_LIKE:
			notice += "【赞】";
			break;
		case TYPE_VERIFY:
			notice += "【审核通知】";
			break;
		}
		holder.noticeTxt.setText(notice);
		// Storing the holder here lets a later call that recycles this view read it back through
		// getTag.
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder{
		public TextView noticeTxt;
	}
}
