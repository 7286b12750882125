/*
 * Shows journal titles in a list, binding each row from the current Journal list through a
 * ViewHolder kept in the row's tag. setData swaps in a whole new list and notifies the view, so
 * there is no paging or appending here.
 */
package com.lorredor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorredor.data.Journal;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

/**
 * 院刊列表适配器，每行显示院刊标题
 */
public class JournalAdapter extends BaseAdapter {

	private ArrayList<Journal> datas;
	private Context mContext;

	public JournalAdapter(Context context) {
		mContext = context;
		datas = new ArrayList<Journal>();
	}

	/**
	 * Replaces the rows with data.
	 */
	public void setData(ArrayList<Journal> data) {
		// Keeps the caller's list object itself, so later edits to that list appear only after the
		// next notifyDataSetChanged.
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
		// Row ids are just positions and change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_journal, null);
			holder = new ViewHolder();
			holder.titleTxt = (TextView) convertView.findViewById(R.id.title_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Journal journal = datas.get(position);
		// Only the title is bound, and recycled rows get it overwritten on every call.
		holder.titleTxt.setText(journal.title);
		return convertView;
	}

	private class ViewHolder {
		public TextView titleTxt;
	}
}
